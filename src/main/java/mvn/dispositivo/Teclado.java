/*
 * Read-only Bus device that takes bytes from standard input; writing always fails.
 */
package mvn.dispositivo;

import app.Bus;
import app.Byte8;
import app.console.ConsoleException;

/**
 * Um teclado é um dispositivo apenas de leitura
 */
public class Teclado implements Bus {

  @Override
  public final void write(final Byte8 data) throws ConsoleException {
    throw new ConsoleException("Dispositivo \"%s\" disponível somente para leitura.", this);
  }

  @Override
  public final Byte8 read() throws ConsoleException {
    try {
      // Blocks until a byte arrives, giving 0 to 255, or -1 at end of input; any failure is
      // rethrown as a ConsoleException.
      return new Byte8(System.in.read());
    } catch (Exception e) {
      throw new ConsoleException(e);
    }
  }

}
