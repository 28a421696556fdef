package mvn.dispositivo;

/**
 * Stand-in for a printer: this machine has none, so, like the monitor, it prints each byte to
 * standard output. Write-only.
 */
public class Impressora extends Monitor {
}
