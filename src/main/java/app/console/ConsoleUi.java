/*
 * Runs the simulator's command loop: each line read from the console is trimmed, lowercased and
 * dispatched to one Machine operation, so "R" and " r " both run the program. A ConsoleException
 * from any command is printed and the loop goes on. Only the x command or the end of input stops
 * it. Prompts take a default, so an empty answer keeps the shown value where one exists.
 */
package app.console;

import app.Machine;

/**
 * Interface de linha de comando do simulador: lê comandos de uma letra e os executa na máquina.
 */
public final class ConsoleUi
{
    private final Machine machine;
    private final Console console;

    public ConsoleUi( Machine machine ) {
        this( machine, (byte) 0 );
    }

    public ConsoleUi( Machine machine, byte mode ) {
        this.machine = machine;
        this.console = new StandardConsole( mode );
    }

    public final void run() {
        console.printCentered( "Simulador da MVN" );
        printHelp();
        boolean running = true;
        while ( running ) {
            String command = console.readRequiredLine();
            // A null line means the input has ended, which stops the loop just as x does.
            if ( command == null )
                break;
            try {
                running = execute( command.trim().toLowerCase() );
            } catch ( ConsoleException e ) {
                console.printException( e );
            }
        }
    }

    private boolean execute( String command ) throws ConsoleException {
        switch ( command ) {
            case "h":
                printHelp();
                break;
            case "i":
                machine.reset( System.out );
                break;
            case "p":
                machine.loadProgram( console.prompt( "Nome do arquivo: ", "" ) );
                console.println( "Programa carregado. IC = %s", machine.getProgramCounter() );
                break;
            case "r": {
                String pc = machine.getProgramCounter();
                // The current program counter is both the shown default and the value used for an
                // empty answer, so pressing Enter starts where the last load left the counter.
                int address = readHex( console.prompt( "Endereço inicial (hexa) [%s]: ", pc, pc ) );
                // Only an answer of s, in either case, turns tracing on; anything else, including
                // an empty answer, runs without it.
                boolean trace = console.prompt( "Mostrar os registradores a cada passo? (s/n) [n]: ", "n" )
                        .equalsIgnoreCase( "s" );
                machine.start( address, trace, System.out );
                // The whole program runs here, and the command loop resumes only once step returns
                // false.
                while ( machine.step() ) {
                }
                break;
            }
            case "g":
                console.print( "%s", machine.getRegisterDump() );
                break;
            case "m": {
                int first = readHex( console.prompt( "Endereço inicial (hexa): ", "" ) );
                int last = readHex( console.prompt( "Endereço final (hexa): ", "" ) );
                console.print( "%s", machine.dumpMemory( first, last ) );
                break;
            }
            case "s":
                attachDevice();
                break;
            case "d":
                console.setDebug( !console.isDebug() );
                console.println( "Depuração %s.", console.isDebug() ? "ligada" : "desligada" );
                break;
            case "x":
                return false;
            default:
                throw new ConsoleException( "Comando desconhecido: %s (h mostra os comandos).", command );
        }
        return true;
    }

    private void attachDevice() throws ConsoleException {
        console.print( "%s", machine.getOutput() );
        console.print( "%s", Machine.listDeviceTypes() );
        String typeText = console.prompt( "Tipo (vazio para sair): ", "" );
        if ( typeText.length() == 0 )
            return;
        int type = readHex( typeText );
        // The type indexes a row of Machine.deviceTypes, so it must lie within that array.
        if ( type < 0 || type >= Machine.deviceTypes.length )
            throw new ConsoleException( "Tipo de dispositivo inválido: %s.", typeText );
        int id = readHex( console.prompt( "Id (hexa): ", "" ) );
        // Each row's first entry is skipped and the remaining entries name the properties to ask
        // for, so a row of length 3 prompts for two values.
        String[] properties = new String[ Machine.deviceTypes[type].length - 1 ];
        for ( int idx = 0; idx < properties.length; ++idx )
            properties[idx] = console.prompt( "%s: ", "", Machine.deviceTypes[type][idx + 1] );
        machine.attachDevice( type, id, properties );
        console.println( "Dispositivo conectado." );
    }

    private static int readHex( String text ) throws ConsoleException {
        try {
            // Empty text fails here too, which is how an empty answer to an address prompt becomes
            // an error.
            return Integer.parseInt( text.trim(), 16 );
        } catch ( NumberFormatException e ) {
            throw new ConsoleException( "Número hexadecimal inválido: %s.", text );
        }
    }

    private void printHelp() {
        console.println( "Comandos:" );
        console.println( "   h  mostra esta lista" );
        console.println( "   i  reinicia a máquina (registradores e dispositivos)" );
        console.println( "   p  carrega um programa" );
        console.println( "   r  executa o programa" );
        console.println( "   g  mostra os registradores" );
        console.println( "   m  mostra a memória" );
        console.println( "   s  lista e conecta dispositivos" );
        console.println( "   d  liga/desliga a depuração" );
        console.println( "   x  sai" );
    }
}
