/*
 * Declares a byte-at-a-time write and read, either of which may throw ConsoleException.
 */
package app;

import app.console.ConsoleException;

/**
 * Interface de barramento
 */
public interface Bus
{
    public abstract void write( Byte8 value )
            throws ConsoleException;

    public abstract Byte8 read()
            throws ConsoleException;
}
