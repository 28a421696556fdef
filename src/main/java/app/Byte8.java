/*
 * Holds an 8-bit value in a BitSet where bit i is bit i of the number, converting to and from int
 * and printing it as binary and two-digit uppercase hex.
 */
package app;

import java.util.BitSet;

public final class Byte8 extends BitSet implements Comparable
{

    public Byte8()
    {
        super( 8 );
    }

    /**
     * Only the low 8 bits survive the cast, so 0x1FF stores 0xFF.
     */
    public Byte8( int value )
    {
        this();
        this.setValue( (byte) value );
    }

    public Byte8( Byte8 b )
    {
        this();
        this.setValue( (byte) b.getValue() );
    }

    private void setValue( byte b )
    {
        int idx = 0;
        // Shifts run from 0 to 7 only, so a negative byte keeps its two's-complement bits.
        while ( idx < 8 ) {
            set( idx, (1 & b >> idx) != 0 );
            ++ idx;
        }
    }

    /**
     * Reads bits 0 to 7 only, so the result lies in 0 to 255 even when a negative byte was stored.
     */
    public final int getValue()
    {
        int value = 0;
        int idx = 0;
        while ( idx < 8 ) {
            value |= (get( idx ) ? 1 : 0) << idx;
            ++ idx;
        }
        return value;
    }

    public final String toHex()
    {
        // Hexadecimal
        StringBuilder s = new StringBuilder( Integer.toHexString( this.getValue() ) );

        // Se o byte eh menor que 0x10 retorna apenas um caracter hexa. Deve ter dois, por isso
        // o tratamento abaixo.
        while ( s.length() < 2 ) {
            s.insert( 0, '0' );
        }

        return s.toString().toUpperCase();
    }

    @Override
    public final String toString()
    {
        // Binario com tamanho fixo de 8 caracteres
        StringBuilder b = new StringBuilder( Integer.toBinaryString( this.getValue() ) );

        // Left-pads with zeros, e.g. 5 gives 00000101 (Hex: 05).
        while ( b.length() < 8 ) {
            b.insert( 0, '0' );
        }
        return String.format( "%s (Hex: %s)", b.toString(), toHex() );
    }

    @Override
    public final int compareTo( final Object o )
    {
        // A non-Byte8 argument throws ClassCastException.
        Byte8 b = (Byte8) o;
        return Integer.compare( this.getValue(), b.getValue() );
    }
}
