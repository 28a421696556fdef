/*
 * Keeps the devices the machine reads and writes, with type and id packed into one int key in a
 * sorted map. attach builds a device by reflection from a class name and text properties,
 * replacing any device already under the same key. reset drops everything before putting back the
 * two defaults. getValue, write and setValue all go through get, so a missing device always
 * surfaces as a ConsoleException naming the type and id.
 */
package app;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.TreeMap;

import app.console.ConsoleException;
import mvn.dispositivo.Disco;
import mvn.dispositivo.Monitor;
import mvn.dispositivo.Teclado;

/**
 * Dispositivos conectados, por tipo e identificador. Por padrão, o teclado (tipo 0) e o monitor
 * (tipo 1), ambos com identificador 0.
 */
public final class Devices
{
    /**
     * Sorted by key, so listings go by type and then by id.
     */
    private final Map<Integer, Bus> devices = new TreeMap<Integer, Bus>();

    public Devices() {
        attachDefaults();
    }

    /**
     * Desconecta os dispositivos conectados depois dos padrões e, se output não for nulo, lista os
     * dispositivos nele.
     */
    public final void reset( Appendable output ) throws ConsoleException {
        // Clearing first is what removes devices attached later, such as a disk; the defaults come
        // back as new instances.
        devices.clear();
        attachDefaults();
        if ( output != null ) {
            try {
                output.append( toString() );
            } catch ( IOException e ) {
                throw new ConsoleException( e );
            }
        }
    }

    private void attachDefaults() {
        devices.put( key( 0, 0 ), new Teclado() );
        devices.put( key( 1, 0 ), new Monitor() );
    }

    /**
     * Cria o dispositivo pelo construtor que recebe uma String (ou, para um char, o primeiro
     * caractere) por propriedade.
     */
    public final void attach( int type, int id, String className, String[] properties ) throws ConsoleException {
        // The id must fit the key's low byte, or it would spill into the type bits.
        if ( id < 0 || id > 0xFF )
            throw new ConsoleException( "Id de dispositivo inválido: %X.", id );
        try {
            // The first public constructor whose parameter count equals the number of properties
            // is used. An unknown class, or a result that is not a Bus, ends in the generic catch
            // below.
            for ( Constructor<?> constructor : Class.forName( className ).getConstructors() ) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if ( parameters.length != properties.length )
                    continue;
                Object[] args = new Object[ properties.length ];
                // A char parameter takes its property's first character; an empty property throws
                // from charAt and is reported as a creation error.
                for ( int idx = 0; idx < args.length; ++idx )
                    args[idx] = parameters[idx] == char.class ? properties[idx].charAt( 0 ) : properties[idx];
                devices.put( key( type, id ), (Bus) constructor.newInstance( args ) );
                return;
            }
        } catch ( InvocationTargetException e ) {
            // A ConsoleException from the device's own constructor is rethrown as is, so its
            // message reaches the user instead of the generic one.
            if ( e.getCause() instanceof ConsoleException )
                throw (ConsoleException) e.getCause();
            throw new ConsoleException( "Erro ao criar o dispositivo %s.", e.getCause(), className );
        } catch ( Exception e ) {
            throw new ConsoleException( "Erro ao criar o dispositivo %s.", e, className );
        }
        // Reached only when no constructor had a matching parameter count.
        throw new ConsoleException( "Dispositivo %s não aceita %d propriedade(s).", className, properties.length );
    }

    public final Byte8 getValue( int type, int id ) throws ConsoleException {
        return get( type, id ).read();
    }

    public final void write( int type, int id, Byte8 value ) throws ConsoleException {
        get( type, id ).write( value );
    }

    /**
     * Escreve o byte menos significativo de value no dispositivo de identificador 0 do tipo.
     */
    public final void setValue( int type, int value ) throws ConsoleException {
        write( type, 0, new Byte8( value ) );
    }

    private Bus get( int type, int id ) throws ConsoleException {
        Bus device = devices.get( key( type, id ) );
        if ( device == null )
            throw new ConsoleException( "Nenhum dispositivo no tipo %X, id %02X.", type, id );
        return device;
    }

    private static int key( int type, int id ) {
        // Type 3 with id 0 gives 0x300; toString splits keys back apart with >> 8 and & 0xFF.
        return ( type << 8 ) | id;
    }

    @Override
    public final String toString() {
        StringBuilder list = new StringBuilder( "Dispositivos conectados:" );
        list.append( System.getProperty( "line.separator" ) );
        for ( Map.Entry<Integer, Bus> entry : devices.entrySet() ) {
            Bus device = entry.getValue();
            // Only a Disco has its own text appended after the class name; other devices show just
            // the name, e.g. "Tipo 1, id 00: Monitor".
            list.append( String.format( "   Tipo %X, id %02X: %s%s", entry.getKey() >> 8, entry.getKey() & 0xFF,
                    device.getClass().getSimpleName(), device instanceof Disco ? device : "" ) );
            list.append( System.getProperty( "line.separator" ) );
        }
        return list.toString();
    }
}
