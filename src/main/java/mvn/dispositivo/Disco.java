/*
 * Exposes a file as a byte device on the Bus. The constructor turns the mode letter into a number,
 * then opens a reading stream from the start of the file, an appending writing stream, or both.
 * The read and write methods then move one byte at a time through those streams and refuse any
 * operation the mode does not allow.
 */
package mvn.dispositivo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.Bus;
import app.Byte8;
import app.console.ConsoleException;

/**
 * Dispositivo que funciona como um disco, mantendo os dados em um arquivo.
 */
public class Disco implements Bus {

  /** Lista de modos de acesso possiveis */
  private final String[] modeLabels = { "desconhecido", "l", "e", "l/e" };

  /** Leitor do arquivo */
  private FileInputStream input;
  /** Modo de acesso deste dispositivo */
  private int mode;

  /** Escritor do arquivo */
  private FileOutputStream output;
  /** Arquivo que mantém os dados do dispositivo */
  private File file;

  /**
   * Mode 'l' gives 1 (read), 'e' gives 2 (write), 'b' gives 3 (both), and any other letter gives
   * 0, which allows neither; the number also indexes modeLabels, so 'b' prints as "l/e".
   */
  public Disco(final String path, final char mode) throws ConsoleException {
    switch (mode) {
    case 'l':
      this.mode = 1;
      break;
    case 'e':
      this.mode = 2;
      break;
    case 'b':
      this.mode = 3;
      break;
    default:
      this.mode = 0;
      break;
    }

    this.file = new File(path);
    this.output = null;
    this.input = null;

    try {
      // A missing file is created only when the mode allows writing; in read-only or unknown mode
      // it raises the not-found error instead.
      if (!this.file.exists()) {
        if (!this.canWrite()) {
          throw new ConsoleException("Arquivo não encontrado. Arquivo: %s.",
              this.file.getName());
        } else {
          this.file.createNewFile();
        }
      }

      this.input = this.canRead() ? new FileInputStream(this.file) : null;
      // Opening in append mode keeps the existing content, so writes land after it while the
      // reader still starts at byte 0.
      this.output = this.canWrite() ? new FileOutputStream(this.file, true)
          : null;

    } catch (IOException e) {
      throw new ConsoleException("Erro ao ler do disco. Arquivo: %s.",
          this.file.getName());
    }
  }

  private boolean canRead() {
    return this.mode == 1 || this.mode == 3;
  }

  private boolean canWrite() {
    return this.mode == 2 || this.mode == 3;
  }

  @Override
  public final void write(final Byte8 data) throws ConsoleException {
    try {
      if (this.canWrite()) {
        this.output.write(data.getValue());
        // Only the low 8 bits of the value are written, and flushing after each byte puts it in
        // the file at once.
        this.output.flush();
      } else {
        throw new ConsoleException("Dispositivo \"%s\" disponível somente para leitura.",
            this);
      }
    } catch (IOException e) {
      throw new ConsoleException("Erro ao escrever no disco. Arquivo: %s.",
          this.file.getName());
    }

  }

  @Override
  public final Byte8 read() throws ConsoleException {
    try {
      if (this.canRead()) {
        // At end of file this yields -1, which is passed to Byte8 as is.
        int value = this.input.read();
        return new Byte8(value);
      }
    } catch (IOException e) {
      throw new ConsoleException("Erro ao ler do disco. Arquivo: %s.",
          this.file.getName());
    }
    throw new ConsoleException("Dispositivo \"%s\" disponível somente para escrita.",
        this);
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      try {
        // Closes only the streams the mode opened, since the others stay null.
        if (this.canRead()) {
          this.input.close();
        }
        if (this.canWrite()) {
          this.output.close();
        }
      } catch (IOException e) {
        throw new ConsoleException("Erro ao ler do disco. Arquivo: %s.",
            this.file.getName());
      }
    } finally {
      super.finalize();
    }
  }

  @Override
  public final String toString() {
    String mode = this.modeLabels[this.mode];
    String path = this.file.getAbsolutePath();
    // For mode 3 this gives " (l/e - " plus the absolute path and ")", with a leading space.
    return String.format(" (%s - %s)", mode, path);
  }

}
