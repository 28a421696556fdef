package app.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

public abstract class Console {

    private BufferedReader input;
    private PrintStream output;
    private PrintStream error;
    private boolean enabled;
    private boolean debug = false;
    private boolean endOfInput = false;

    /**
     * The factory methods run during construction, before subclass fields are initialised.
     * Implementations must not rely on subclass instance state.
     */
    public Console(byte mode) {
        enabled = true;
        input = createInput();
        output = createOutput();
        error = createError();
    }

    public Console() {
        this((byte) 0);
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final boolean isDebug() {
        return debug;
    }

    public final void newLine() {
        if (enabled)
            output.println();
    }

    public final void print(String fmt, Object... args) {
        if (enabled)
            output.print(String.format(fmt, args));
    }

    public final void println(String fmt, Object... args) {
        if (enabled) {
            print(fmt, args);
            newLine();
        }
    }

    public final void printCentered(String fmt, Object... args) {
        if (enabled) {
            final String line = String.format(fmt, args);
            // With 80 columns, a 20-character line gets an indent of 30. Lines of 80 or more
            // characters are printed unpadded.
            final int indent = (80 - line.length()) / 2;
            // A zero width is not a valid format width, so lines that fill the row get no padding
            String formattedFmt = indent > 0 ? "%" + indent + "s%s" : "%s%s";
            println(formattedFmt, "", line);
        }
    }

    private void printError(String msg, Object... args) {
        if (enabled) {
            error.println(String.format(msg, args));
        }
    }

    /**
     * In debug mode the full stack trace is printed instead of only the message.
     */
    public final void printException(Throwable t) {
        if (enabled) {
            if (t != null) {
                if (debug) {
                    t.printStackTrace(error);
                } else {
                    printError("%s", t.getMessage());
                }
            } else {
                printError("Erro não especificado.");
            }
        }
    }

    public final void printException(String fmt, Throwable t, Object... args) {
        if (enabled) {
            printError(fmt, args);
            printException(t);
        }
    }

    /**
     * On an IOException this returns an empty string, so prompt falls back to its default value.
     * At the end of the input it returns null.
     */
    private synchronized String readLine() {
        if (enabled) {
            String line = "";
            try {
                line = input.readLine();
                endOfInput = line == null;
            } catch (IOException ex) {
                printException("Erro na entrada do terminal", ex);
            }
            return line;
        }
        return null;
    }

    /**
     * The message is a format string for args. An empty reply, or the end of the input, is
     * replaced by defaultValue.
     */
    public final String prompt(String message, String defaultValue, Object... args) {
        if (enabled) {
            print(message, args);
            String line;
            if ((line = readLine()) == null || line.length() == 0) {
                line = defaultValue;
            }
            return line;
        }
        return null;
    }

    /**
     * Keeps prompting until a non-empty line is entered. Returns null when the console is
     * disabled or the input has ended.
     */
    public final String readRequiredLine() {
        if (enabled) {
            String line;
            do {
                newLine();
            } while ((line = prompt("> ", "")).length() == 0 && !endOfInput);
            return endOfInput ? null : line;
        }
        return null;
    }

    public final void disable() {
        enabled = false;
    }

    public final void enable() {
        enabled = true;
    }

    protected abstract BufferedReader createInput();

    protected abstract PrintStream createOutput();

    protected abstract PrintStream createError();
}
