/*
 * Feeds ConsoleUi a scripted session through System.in and checks what lands on standard output
 * and standard error, restoring all three streams after the test. One session loads a program,
 * runs it, shows registers and memory, and tries bad commands. Errors are expected on the error
 * stream while the loop keeps going.
 */
package app.console;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

import app.Machine;
import app.MachineTest;

public class ConsoleUiTest
{
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    @After
    public void restore() {
        System.setIn( in );
        System.setOut( out );
        System.setErr( err );
    }

    @Test
    public void runsCommandsUntilExit() throws Throwable {
        String program = MachineTest.program( "000 3041", "002 9100", "004 C000" );
        // R is uppercase to show that commands are lowercased. The empty line after it accepts the
        // program counter as the start address, and z and type 9 each produce an error without
        // ending the session.
        String commands = "p\n" + program + "\nR\n\nn\ng\nm\n100\n101\nz\ns\n9\ns\n2\n0\nx\n";
        System.setIn( new ByteArrayInputStream( commands.getBytes() ) );
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setOut( new PrintStream( printed, true ) );
        System.setErr( new PrintStream( errors, true ) );

        new ConsoleUi( new Machine() ).run();

        String nl = System.lineSeparator();
        assertTrue( printed.toString().contains( "Programa carregado. IC = 0000" ) );
        assertTrue( printed.toString().contains( "0004 C000 0000 C000 000C 0000 0041" ) );
        assertTrue( printed.toString().contains( "100  00" + nl + "101  41" ) );
        assertTrue( printed.toString().contains( "Dispositivo conectado." ) );
        assertTrue( errors.toString().contains( "Comando desconhecido: z" ) );
        assertTrue( errors.toString().contains( "Tipo de dispositivo inválido: 9." ) );

        // the input ends inside a command, with no x: the console ends without an exception
        System.setIn( new ByteArrayInputStream( "m\n".getBytes() ) );
        // Input that ends after m leaves the address prompt with empty text, so readHex fails; the
        // loop then ends on the null line.
        new ConsoleUi( new Machine() ).run();
        assertTrue( errors.toString().contains( "Número hexadecimal inválido: ." ) );
    }
}
