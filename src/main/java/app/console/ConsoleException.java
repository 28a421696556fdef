/*
 * A checked throwable, since it extends Throwable directly. Its format constructors build the
 * message with String.format from fmt and args, and can also keep a cause.
 */
package app.console;

@SuppressWarnings("serial")
public final class ConsoleException extends Throwable {

    public ConsoleException() {
        super();
    }

    public ConsoleException(String msg) {
        super(msg);
    }

    public ConsoleException(Throwable t) {
        super(t);
    }

    public ConsoleException(String fmt, Object... args) {
        super(String.format(fmt, args));
    }

    public ConsoleException(String fmt, Throwable t, Object... args) {
        super(String.format(fmt, args), t);
    }
}
