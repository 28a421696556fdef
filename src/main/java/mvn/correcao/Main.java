/*
 * Creates a Machine, then runs a correction for exactly three arguments starting with "-c" (test
 * data file, then program file), or opens the console interface otherwise.
 */
package mvn.correcao;

import app.Machine;
import app.console.ConsoleUi;

public class Main
{
    private static Machine machine;
    
    public static void main(String[] args) {
		Main.machine = new Machine();
		boolean openConsoleUI = true;
		switch (args.length) {
            case 3: {
                if (!args[0].equalsIgnoreCase("-c")) {
                    break;
                }
                final String testDataFileName = args[1];
                final String programFileName = args[2];
                new CorrectionRunner(testDataFileName, programFileName, Main.machine);
                openConsoleUI = false;
                break;
            }
        }
		if (openConsoleUI) {
			new ConsoleUi(machine, (byte)0).run();
		}
	}
}
