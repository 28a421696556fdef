/*
 * Runs the shared Machine on its own thread so CorrectionRunner can enforce a time limit, calling
 * start(0, false, null) then step until it returns false.
 */
package mvn.correcao;

import app.Machine;
import app.console.ConsoleException;

public final class RunnerThread extends Thread
{
    private Machine machine;
    
    public RunnerThread(final Machine machine) {
        this.machine = machine;
    }
    
    @Override
    public final void run() {
        super.run();
        try {
            this.machine.start(0, false, null);
            while (this.machine.step()) {}
        }
        catch (ConsoleException ex) {
            System.err.println(ex.getMessage());
        }
    }
}
