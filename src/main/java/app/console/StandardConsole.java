/*
 * Connects the Console reader and print streams to the process's standard input, output and error
 * streams.
 */
package app.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

public final class StandardConsole extends Console {

    public StandardConsole() {
        super((byte) 0);
    }

    public StandardConsole(byte mode) {
        super(mode);
    }

    /**
     * These factories are called from the Console constructor before this class's constructor body
     * runs, so they must not depend on state set up there.
     */
    @Override
    protected final BufferedReader createInput() {
        return new BufferedReader(new InputStreamReader(System.in));
    }

    @Override
    protected final PrintStream createOutput() {
        return new PrintStream(System.out);
    }

    @Override
    protected final PrintStream createError() {
        return new PrintStream(System.err);
    }
}
