/*
 * Keeps a fixed array of Word registers addressed by index, with whole-bank clearing, copying one
 * register into another and a space-separated hex row for display.
 */
package app;

/**
 * Conjunto de registradores (banco de registradores do processador)
 */
public final class RegisterFile {
    private Word[] registers;

    public RegisterFile( final int registerCount ) {
        allocate( registerCount );
    }

    private void allocate( final int registerCount ) {
        registers = new Word[ registerCount ];
        for ( int idx=0; idx < registerCount; ++idx ) {
            registers[idx] = new Word();
        }
    }
    /**
     * Reseta todos os registradores, zerando-os.
     */
    public final void resetAll() {
        // Zera o conteudo de todos os registradores
        for ( int i = 0; i < registers.length; ++i )
            registers[i].clear();
    }


    public final Word get( final int index ) {
        // The Word itself is returned, so callers change the register in place; a bad index throws
        // ArrayIndexOutOfBoundsException.
        return registers[index];
    }


    @Override
    public final String toString() {
        StringBuilder regPrint = new StringBuilder( 5 * registers.length );
        for ( int i=0; i < registers.length; ++i ) {
            regPrint.append( registers[i].toHexString() );
            regPrint.append( ' ' );
        }
        return regPrint.toString();
    }

    /**
     * Arguments are destination first, then source, e.g. copyRegister(2, 5) puts register 5 into
     * register 2.
     */
    public final void copyRegister( int toRegister, int fromRegister )
    {
        registers[toRegister].set( registers[fromRegister] );
    }
}
