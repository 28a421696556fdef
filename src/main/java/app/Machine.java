/*
 * Builds one Memory, one Devices and a Cpu sharing both, and drives them for the console.
 * loadProgram fills memory line by line and sets the program counter to the address returned for
 * the first line. start fixes the counter, trace flag and output, then each step runs one
 * instruction and, when tracing, appends the register row to that output.
 */
package app;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import app.console.ConsoleException;

public final class Machine
{
  private Cpu cpu = null;
  private Memory memory = null;
  private Devices devices = null;
  private boolean trace;
  private Appendable output;

  public Machine()
  {
    memory = new Memory();
    devices = new Devices();
    cpu = new Cpu( devices, memory ) ;
  }



  public final void reset( Appendable output ) throws ConsoleException
  {
    // Zero program counter, acumulador, etc.
    cpu.reset();
    // Devices gets the new output; memory is not cleared here.
    devices.reset( output );
  }


  public final String getRegisterDump()
  {
    StringBuilder regDump = new StringBuilder( Cpu.getRegisterHeader() );
    regDump.append( cpu.getRegisters().toString() );
    return regDump.toString();
  }

  /**
   * Retorna o estado da memória.
   * @param index1 Endereço do primeiro byte.
   * @param index2 Endereço do byte limite.
   */
  public final String dumpMemory( final int index1, final int index2 ) throws ConsoleException
  {
    return memory.dump( index1, index2 );
  }

  public final void loadProgram( String filename ) throws ConsoleException
  {
    try
    {
      // Closed in the finally block even when a line fails to load.
      BufferedReader inputFile = new BufferedReader( new FileReader( filename ) );
      String line = null;
      int lineNum = 1;
      // -1 means no line has loaded yet, so only the first loadLine result becomes the start
      // address.
      int pc = -1;

      try
      {
        while( (line = inputFile.readLine()) != null )
        {
          int index = memory.loadLine( line );
          // Ao ler a primeira linha, armazena o index.
          if( pc == -1 )
          {
            pc = index;
          }
          ++lineNum;
        }
      }
      catch (ConsoleException ex) {
        // lineNum counts from 1 and advances only after a successful load, so it names the failing
        // line.
        throw new ConsoleException( "Linha %d: Erro na instrução.", lineNum );
      }
      finally
      {
        inputFile.close();
      }

      // Ok, programa carregado em memória. Nossa PC é o primeiro índice.
      if( pc >= 0 ) {
        cpu.getRegisters().get( Cpu.PROGRAM_COUNTER ).setValue( pc );
      }
    }
    catch ( IOException e )
    {
      throw new ConsoleException( "Erro ao ler o arquivo (%s).", filename );    
    }
  }

    public final String getOutput() {
        return devices.toString();
    }

    /**
     * Call before step, since step relies on the trace flag and output set here.
     */
    public final void start( int address, boolean showSteps, Appendable output ) {
        trace = showSteps;
        this.output = output;

        cpu.setProgramCounter( address );

        if ( trace )
            writeOutput( Cpu.getRegisterHeader() );
    }

    public final boolean step() throws ConsoleException {
        // execute returns false after a HALT instruction.
        boolean keepRunning = cpu.execute();
        if ( trace )
            writeOutput( cpu.getRegisters().toString() + System.getProperty( "line.separator" ) );
        return keepRunning;
    }

  public final void setDeviceValue( int type, int value ) throws ConsoleException
  {
    devices.setValue( type, value );
  }

  public final void attachDevice( int type, int deviceId, String[] properties ) throws ConsoleException
  {
    // type indexes deviceTypes, so a value outside 0 to 3 throws ArrayIndexOutOfBoundsException;
    // type 1, for example, yields the name mvn.dispositivo.Monitor.
    devices.attach( type, deviceId, "mvn.dispositivo."+deviceTypes[type][0], properties );
  }

  /**
   * Quantidade e nomes dos tipos de dispositivos.
   */
  public static final String[][] deviceTypes = new String[][]
      {
              { "Teclado" },
              { "Monitor" },
              { "Impressora" },
              { "Disco", "nome do arquivo", "modo de operação -> Leitura(l), Escrita(e) ou Leitura e Escrita(b)" }
      };

  /**
   * Lista os tipos de dispositivos disponíveis de acordo com o simulador.
   */
  public static String listDeviceTypes()
  {
    // ID <TAB> -> Tipo
    StringBuilder types = new StringBuilder( "Tipos de dispositivos disponíveis:" );
    types.append( System.getProperty( "line.separator" ) );
    for ( int idx = 0; idx < deviceTypes.length; ++idx )
    {
      // Prints each name padded to ten columns with its index, which is the type number
      // attachDevice takes.
      types.append( String.format( "   %-10s -> %d", deviceTypes[idx][0], idx ) );
      types.append( System.getProperty( "line.separator" ) );
    }
    return types.toString();
  }

  public final String getProgramCounter()
  {
    return cpu.getRegisters().get( Cpu.PROGRAM_COUNTER ).toHex();
  }



  private void writeOutput( String msg )
  {
    // When output is null or append fails, the text is dropped without error.
    if ( output != null )
      try
      {
        output.append( msg );
      }
      catch (IOException e)
      {
      }
  }
}
