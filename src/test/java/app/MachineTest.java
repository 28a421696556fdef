/*
 * Drives Machine end to end. Each test writes program lines to a temporary file, loads it, starts
 * at address 0 and steps until step returns false. It then checks the captured output, the
 * register dump, the memory dump or the message of a ConsoleException. Since System.in and
 * System.out are replaced to feed and capture the devices, restore puts the originals back after
 * every test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import app.console.ConsoleException;

public class MachineTest
{
    /**
     * Captured when the instance is built, before a test replaces them.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Machine machine = new Machine();

    @After
    public void restore() {
        System.setIn( in );
        System.setOut( out );
    }

    /**
     * Public and static so ConsoleUiTest can build program files too; lines are joined with \n and
     * the file is deleted when the JVM exits.
     */
    public static String program( String... lines ) throws IOException {
        File file = File.createTempFile( "prog", ".mvn" );
        file.deleteOnExit();
        Files.write( file.toPath(), String.join( "\n", lines ).getBytes() );
        return file.getPath();
    }

    private void run( String... lines ) throws Throwable {
        // Device output goes to printed so tests compare exactly what was written; start gets
        // null, so no trace is produced.
        System.setOut( new PrintStream( printed, true ) );
        machine.loadProgram( program( lines ) );
        machine.start( 0, false, null );
        while ( machine.step() ) {
        }
    }

    @Test
    public void runsEveryInstruction() throws Throwable {
        System.setIn( new ByteArrayInputStream( "AB".getBytes() ) );
        // GD, MM, PD, LV, + - * /, MM, SC to a routine that prints "OK" and RS back, LD, JZ, JN, JP, HM
        run( "000 D000", "002 9100", "004 E100", "006 3005", "008 4102", "00A 5104", "00C 6106",
             "00E 7108", "010 910A", "012 A200", "014 8100", "016 1020", "018 5100", "01A 101E",
             "01C C000", "01E 5102", "020 2024", "022 C000", "024 0028", "026 C000", "028 C000",
             "102 0003", "104 0001", "106 0004", "108 0002", "202 8210", "204 E100", "206 B200",
             "210 4F4B" );
        assertEquals( "ABOK", printed.toString() );
        assertTrue( machine.getRegisterDump().endsWith( "0028 C000 0000 C000 000C 0000 FFFD " ) );
        String nl = System.lineSeparator();
        assertEquals( "10A  00" + nl + "10B  0E" + nl + "--------" + nl, machine.dumpMemory( 0x10A, 0x10B ) );
        assertEquals( "200  00" + nl + "201  14" + nl + "--------" + nl, machine.dumpMemory( 0x200, 0x201 ) );
    }

    @Test
    public void traceWritesOneLinePerStep() throws Throwable {
        machine.loadProgram( program( "000 3001", "002 C000" ) );
        StringBuilder trace = new StringBuilder();
        machine.start( 0, true, trace );
        while ( machine.step() ) {
        }
        String[] lines = trace.toString().split( System.lineSeparator() );
        // Two instructions yield four trace lines in all; the third is compared with a fixed
        // register line.
        assertEquals( 4, lines.length );
        assertEquals( "0000 3001 0002 3001 0003 0001 0001 ", lines[2] );
    }

    @Test
    public void reportsErrors() throws Throwable {
        assertError( "Erro ao ler o arquivo (nada.mvn).", () -> machine.loadProgram( "nada.mvn" ) );
        // Line numbers in the message count from 1, so the bad second line is reported as Linha 2.
        assertError( "Linha 2: Erro na instrução.", () -> machine.loadProgram( program( "000 3001", "xyz" ) ) );
        assertError( "Nenhum dispositivo no tipo 0, id 05.", () -> run( "000 D005" ) );
        assertError( "disponível somente para leitura", () -> run( "000 E000" ) );
        // The expected address is 0x1000, one past the last byte of memory.
        assertError( "Endereço de memória inválido: 1000.", () -> run( "000 0FFE", "FFE 3000" ) );
    }

    @Test
    public void diskIsWrittenAndReadBack() throws Throwable {
        // nanoTime gives a name that no earlier run left behind, so the read-mode attach below
        // finds no file.
        File disk = new File( System.getProperty( "java.io.tmpdir" ), "disco-" + System.nanoTime() );
        disk.deleteOnExit();
        // Opening a missing file for reading must fail with the device's own message.
        assertError( "Arquivo não encontrado", () -> machine.attachDevice( 3, 0, new String[] { disk.getPath(), "l" } ) );

        machine.attachDevice( 3, 0, new String[] { disk.getPath(), "e" } );
        run( "000 8010", "002 E300", "004 C000", "010 4142" );
        assertEquals( "AB", new String( Files.readAllBytes( disk.toPath() ) ) );
        assertError( "disponível somente para escrita", () -> run( "000 D300" ) );

        // Attaching again under type 3, id 0 replaces the writing disk with a reading one on the
        // same file.
        machine.attachDevice( 3, 0, new String[] { disk.getPath(), "l" } );
        run( "000 D300", "002 9020", "004 C000" );
        assertTrue( machine.dumpMemory( 0x20, 0x21 ).contains( "020  41" + System.lineSeparator() + "021  42" ) );

        // reset keeps only the defaults, so the disk under type 3 is gone.
        machine.reset( null );
        assertError( "Nenhum dispositivo no tipo 3, id 00.", () -> run( "000 D300" ) );
    }

    @Test
    public void memoryRejectsBadLinesAndRanges() throws Throwable {
        Memory memory = new Memory();
        assertEquals( 0x10, memory.loadLine( "  010   ABCD " ) );
        assertEquals( "AB", memory.getByte( 0x10 ).toHex() );
        // Each line fails for a different reason: no usable field, one field, three fields, a
        // value above 0xFFFF, a non-hex digit, and a low byte past 0xFFF.
        for ( String line : new String[] { "", "010", "010 1 2", "010 10000", "01G 0001", "FFF 0001" } )
            assertError( "", () -> memory.loadLine( line ) );
        assertError( "", () -> memory.dump( 0x11, 0x10 ) );
        assertError( "", () -> memory.dump( 0, 0x1000 ) );
    }

    interface Action
    {
        void run() throws Throwable;
    }

    /**
     * Any other exception propagates and fails the test as an error rather than as an assertion.
     */
    static void assertError( String message, Action action ) throws Throwable {
        try {
            action.run();
        } catch ( ConsoleException e ) {
            assertTrue( e.getMessage(), e.getMessage().contains( message ) );
            return;
        }
        fail( "esperava ConsoleException: " + message );
    }
}
