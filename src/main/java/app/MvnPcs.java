/*
 * Starts the simulator by handing a new Machine to ConsoleUi and running it.
 */
package app;

import app.console.ConsoleUi;

public class MvnPcs
{
    private static Machine simulator;

    public static void main( String[] args ) {
        simulator = new Machine();
        new ConsoleUi(simulator).run();
    }
}
