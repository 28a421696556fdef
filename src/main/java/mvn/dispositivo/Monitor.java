/*
 * Write-only Bus device that sends each byte to standard output; reading always fails.
 */
package mvn.dispositivo;

import app.Bus;
import app.Byte8;
import app.console.ConsoleException;

/**
 * Um monitor é um dispositivo apenas de escrita
 */
public class Monitor implements Bus {

  @Override
  public final void write(final Byte8 data) {
    byte value = (byte) data.getValue();
    // Only the low 8 bits go out, and each byte is flushed so the character shows at once.
    System.out.write(value);
    System.out.flush();
  }

  @Override
  public final Byte8 read() throws ConsoleException {
    throw new ConsoleException("Dispositivo \"%s\" disponível somente para escrita.", this);
  }

}
