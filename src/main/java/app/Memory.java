/*
 * Holds the machine's byte memory and checks every address against SIZE before any access.
 * loadLine parses one program line and stores its 16-bit value as two bytes, high first. dump
 * reads bytes back for display. Both reach the array only through getByte and setByte, so an
 * out-of-range address always becomes a ConsoleException.
 */
package app;

import app.console.ConsoleException;

/**
 * Memória de 4096 bytes, endereçada por byte (0x000 a 0xFFF, os 12 bits do operando). Cada
 * palavra ocupa dois bytes, o mais significativo no endereço menor.
 */
public final class Memory
{
    public static final int SIZE = 0x1000;

    private final byte[] bytes = new byte[ SIZE ];

    public final Byte8 getByte( int address ) throws ConsoleException {
        checkAddress( address );
        return new Byte8( bytes[address] );
    }

    public final void setByte( Byte8 value, int address ) throws ConsoleException {
        checkAddress( address );
        bytes[address] = (byte) value.getValue();
    }

    /**
     * Carrega uma linha de programa: endereço e palavra de 16 bits, ambos em hexadecimal.
     * Retorna o endereço.
     */
    public final int loadLine( String line ) throws ConsoleException {
        // Trimming first keeps leading spaces from producing an empty first field. "  010   ABCD "
        // splits into "010" and "ABCD", which stores AB at 0x10 and CD at 0x11 and returns 0x10.
        String[] fields = line.trim().split( "\\s+" );
        try {
            if ( fields.length == 2 ) {
                int address = Integer.parseInt( fields[0], 16 );
                int value = Integer.parseInt( fields[1], 16 );
                // A negative value or one above 0xFFFF falls through to the invalid-line error; a
                // negative address is caught later by setByte.
                if ( value >= 0 && value <= 0xFFFF ) {
                    Word word = new Word( value );
                    setByte( word.getHigh(), address );
                    // For address 0xFFF the low byte falls at 0x1000, so setByte throws the
                    // invalid-address error. That error propagates unchanged, because only
                    // NumberFormatException is caught here.
                    setByte( word.getLow(), address + 1 );
                    return address;
                }
            }
        } catch ( NumberFormatException e ) {
        }
        throw new ConsoleException( "Linha inválida: %s", line );
    }

    /**
     * Um byte por linha (endereço e valor em hexadecimal), seguido de uma linha de fechamento.
     */
    public final String dump( int index1, int index2 ) throws ConsoleException {
        checkAddress( index1 );
        checkAddress( index2 );
        // Both ends are inclusive, so equal ends dump one byte.
        if ( index2 < index1 )
            throw new ConsoleException( "Intervalo inválido: %03X a %03X.", index1, index2 );

        String separator = System.getProperty( "line.separator" );
        StringBuilder dump = new StringBuilder();
        for ( int address = index1; address <= index2; ++address ) {
            dump.append( String.format( "%03X  %s", address, getByte( address ).toHex() ) );
            dump.append( separator );
        }
        dump.append( "--------" ).append( separator );
        return dump.toString();
    }

    private void checkAddress( int address ) throws ConsoleException {
        if ( address < 0 || address >= SIZE )
            throw new ConsoleException( "Endereço de memória inválido: %X.", address );
    }
}
