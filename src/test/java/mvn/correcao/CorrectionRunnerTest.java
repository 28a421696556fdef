/*
 * Runs the grading entry point of mvn.correcao with -c, a test-data file and a program, capturing
 * standard output to check each test's verdict and the final score. The expected text is written
 * with \n, so these checks rely on that exact line ending in the output.
 */
package mvn.correcao;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class CorrectionRunnerTest
{
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @After
    public void restore() {
        System.setOut( out );
    }

    private String correct( String testData, String program ) {
        System.setOut( new PrintStream( printed, true ) );
        // printed is never cleared, so each call returns everything this instance has captured so
        // far.
        Main.main( new String[] { "-c", testData, program } );
        return printed.toString();
    }

    @Test
    public void gradesTheExample() {
        String result = correct( "examples/dobro.dados", "examples/dobro.mvn" );
        assertTrue( result, result.contains( "Teste 001 ........ (PASSOU)\nTeste 002 ........ (PASSOU)\n"
                + "Teste 003 ........ (FALHOU) -> Falha_proposital\n" ) );
        // Two of three is 66.6…%, so only the leading "66" is matched and the rounding is left
        // unchecked.
        assertTrue( result, result.contains( "Passou em 2 dos 3 testes (66" ) );
    }

    @Test
    public void comparesFilesAndShortDisplay() throws Throwable {
        // A fresh directory keeps the files named esperado, saida and dados from clashing with
        // other runs.
        File dir = Files.createTempDirectory( "correcao" ).toFile();
        File expected = new File( dir, "esperado" );
        File actual = new File( dir, "saida" );
        File data = new File( dir, "dados" );
        Files.write( expected.toPath(), "AB".getBytes() );
        // The output file starts as "velho", which differs from the expected "AB".
        Files.write( actual.toPath(), "velho".getBytes() );
        Files.write( data.toPath(), ( "inputvars keyboard outputvars display devices 3 0 " + actual + " e *** "
                + "filecomparation " + expected + " " + actual + " testset AB AB XY XY dArquivo AB ABC dCurto" ).getBytes() );

        String result = correct( data.getPath(), "examples/dobro.mvn" );
        assertTrue( result, result.contains( "(PASSOU)\nTeste 002 ........ (FALHOU) -> Arquivo\n"
                + "Teste 003 ........ (FALHOU) -> Curto\n" ) );
        assertTrue( result, result.contains( "Passou em 1 dos 3 testes" ) );
    }
}
