package app;

import app.console.ConsoleException;

public final class Cpu
{
    private RegisterFile registers;
    private Memory memory;
    private Devices devices;

    /**
     * This order defines the register indices and must match the constants below, e.g. "IC" is
     * PROGRAM_COUNTER, index 2.
     */
    private static String[] registerNames =
            {
                    "MAR", "MDR", "IC", "IR", "OP", "OI", "AC"
            };

    public Cpu( Devices devices, Memory memory) {
        registers = new RegisterFile( registerNames.length );
        this.devices = devices;
        this.memory = memory;
    }

    public final void reset() {
        registers.resetAll();
    }

    public final RegisterFile getRegisters() {
        return registers;
    }

    public final void setProgramCounter( int address ) {
        registers.get( PROGRAM_COUNTER ).setValue( address );
    }


    /**
     * Runs one fetch-decode-execute cycle and returns false only when the instruction was HALT.
     */
    public final boolean execute() throws ConsoleException
    {
        // Os passos abaixo simulam o pulso de clock de registradores
        // Memory Address Register -> armazena o endereco para acesso a memoria
        registers.copyRegister( MEMORY_ADDRESS, PROGRAM_COUNTER );


        // Memory Data Register -> recebe 16 bits (dois bytes) da memoria de acordo com o endereco de MAR
        {
            // The byte at MAR becomes hiByte and the next byte loByte, so each instruction spans
            // two addresses.
            Byte8 hiByte = memory.getByte( registers.get( MEMORY_ADDRESS ).getValue() );
            Byte8 loByte = memory.getByte( registers.get( MEMORY_ADDRESS ).getValue() + 1 );
            registers.get( MEMORY_DATA ).setBytes( loByte, hiByte );
        }


        // Instruction Register -> Registrador de Instrucao, le MDR que for indicado pelo endereco em MAR
        registers.copyRegister( INSTRUCTION, MEMORY_DATA );

        {
            // Operation Code (OP) -> conjunto de elementos responsavel por executar a lógica necessária para a instrução.
            // Extrai os 4 bits mais significativos de IR
            int operationCode = (registers.get( INSTRUCTION ).getValue() >> 12) & 0xf;

            // Example: IR 0x4123 gives OP 4 and OI 0x123.
            registers.get( OPERATION_CODE ).setValue( operationCode );

            // Operation Information (OI) -> armazena os 12 bits menos significativos de IR (endereco da memoria para acesso de palavra)
            int operationInfo = registers.get( INSTRUCTION ).getValue() & 0xfff;

            registers.get( OPERATION_INFO ).setValue( operationInfo );
        }


        // Com todos os elementos gerados pelos pulsos anteriores, resolver a operação
        int opcode = registers.get( OPERATION_CODE ).getValue();

        // Every 4-bit value from 0 to 0xF has a case below.
        switch( opcode ) {
            // A taken jump sets PC to OI without adding 2.
            case JUMP:
                registers.copyRegister( PROGRAM_COUNTER, OPERATION_INFO );
                break;

            case JUMP_IF_ZERO:  // Jump Zero
                if ( registers.get( ACCUMULATOR ).getValue() == 0 )
                    registers.copyRegister( PROGRAM_COUNTER, OPERATION_INFO );
                else
                    incrementProgramCounter();
                break;
            case JUMP_IF_NEGATIVE:  // Jump Negative
                // The short cast reads the low 16 bits as signed, so 0x8000 becomes -32768 and the
                // jump is taken.
                if ( (short)(registers.get( ACCUMULATOR ).getValue()) < 0 )
                    registers.copyRegister( PROGRAM_COUNTER, OPERATION_INFO );
                else
                    incrementProgramCounter();
                break;
            case LOAD_VALUE:
            {
                // Puts the value of OI itself into AC, not the word stored at that address.
                registers.copyRegister( ACCUMULATOR, OPERATION_INFO );
                incrementProgramCounter();

            }
            break;
            case ADD:
            {   // Soma ao AC o conteudo da posicao de memoria indicada por OI.
                Byte8 highByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() );
                Byte8 lowByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() + 1 );
                Word memoryValue = new Word( lowByte, highByte );

                int newAccumulator = registers.get( ACCUMULATOR ).getValue() + memoryValue.getValue();
                registers.get( ACCUMULATOR ).setValue( newAccumulator );
                incrementProgramCounter();
            }
            break;
            case SUBTRACT:
            {   // Subtrai do AC o conteudo da posicao de memoria indicada por OI.
                Byte8 highByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() );
                Byte8 lowByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() + 1 );
                Word memoryValue = new Word( lowByte, highByte );
                int newAccumulator = registers.get( ACCUMULATOR ).getValue() - memoryValue.getValue();
                registers.get( ACCUMULATOR ).setValue( newAccumulator );
                incrementProgramCounter();
            }
            break;
            case MULTIPLY:
            {   // Multiplica o AC pelo conteudo da posicao de memoria indicada por OI.
                Byte8 highByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() );
                Byte8 lowByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() + 1 );
                Word memoryValue = new Word( lowByte, highByte );

                int newAccumulator = registers.get( ACCUMULATOR ).getValue() * memoryValue.getValue();
                registers.get( ACCUMULATOR ).setValue( newAccumulator );
                incrementProgramCounter();
            }
            break;

            case DIVIDE: {   // Divide o AC pelo conteudo da posicao de memoria indicada por OI.

                Byte8 highByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() );

                Byte8 lowByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() + 1 );

                Word memoryValue = new Word( lowByte, highByte );

                // Integer division truncates toward zero; a zero word at OI throws
                // ArithmeticException.
                int newAccumulator = registers.get( ACCUMULATOR ).getValue() / memoryValue.getValue();
                registers.get( ACCUMULATOR ).setValue( newAccumulator );
                incrementProgramCounter();
            }
            break;
            case LOAD: // Carrega no AC o conteudo da posicao apontada por OI
            {
                Byte8 highByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() );
                Byte8 lowByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() + 1 );
                registers.get( ACCUMULATOR ).setBytes( lowByte, highByte );
                incrementProgramCounter();
                break;
            }
            case STORE: // Carrega o valor de AC na posicao pontada por OI
            {
                Byte8 acHigh = registers.get( ACCUMULATOR ).getHigh();
                Byte8 acLow = registers.get( ACCUMULATOR ).getLow();
                // The high byte goes to OI and the low byte to OI+1.
                memory.setByte( acHigh, registers.get( OPERATION_INFO ).getValue() );
                memory.setByte( acLow, registers.get( OPERATION_INFO ).getValue() + 1 );
                incrementProgramCounter();
                break;
            }
            case SUBROUTINE_CALL: // Carrega os conteudos em IC na posicao de memória
            {
                // PC is advanced first, so the stored value is the address of the next
                // instruction.
                incrementProgramCounter();

                Byte8 icHigh = registers.get( PROGRAM_COUNTER ).getHigh();
                Byte8 icLow = registers.get( PROGRAM_COUNTER ).getLow();
                memory.setByte( icHigh, registers.get( OPERATION_INFO ).getValue() );
                memory.setByte( icLow, registers.get( OPERATION_INFO ).getValue() + 1 );
                registers.copyRegister( PROGRAM_COUNTER, OPERATION_INFO );

                // Example: at 0x010 with OI 0x100, 0x012 is stored at 0x100 and 0x101, and
                // execution continues at 0x102, just after the saved address.
                incrementProgramCounter();
                break;
            }
            case SUBROUTINE_RETURN: { // Carrega o conteudo da posicao referenciada por OI em IC
                Byte8 highByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() );
                Byte8 lowByte = memory.getByte( registers.get( OPERATION_INFO ).getValue() + 1 );

                // There is no increment, so execution continues exactly at the address read from
                // memory.
                registers.get( PROGRAM_COUNTER ).setBytes( lowByte, highByte );
            }
            break;
            case HALT:
                // HALT also moves PC to OI; the check after the switch then returns false.
                registers.copyRegister( PROGRAM_COUNTER, OPERATION_INFO );
                break;
            case IO_GET: {
                // The high byte of OI is at most 0xF because OI holds 12 bits; both bytes are
                // passed to devices as selectors.
                int deviceType = registers.get( OPERATION_INFO ).getHigh().getValue();
                int deviceId = registers.get( OPERATION_INFO ).getLow().getValue();
                // The order of the two reads matters: the first byte returned becomes the high half
                // of AC and the second the low half.
                Byte8 hiByte = devices.getValue( deviceType, deviceId );
                Byte8 loByte = devices.getValue( deviceType, deviceId );
                registers.get( ACCUMULATOR ).setBytes( loByte, hiByte );
                incrementProgramCounter();
            }
            break;

            case IO_PUT: {
                int deviceType = registers.get( OPERATION_INFO ).getHigh().getValue();
                int deviceId = registers.get( OPERATION_INFO ).getLow().getValue();
                Byte8 acHigh = new Byte8( registers.get( ACCUMULATOR ).getHigh() );
                Byte8 acLow = new Byte8( registers.get( ACCUMULATOR ).getLow() );
                // The high byte is written before the low byte, the same order IO_GET reads them in.
                devices.write( deviceType, deviceId, acHigh );
                devices.write( deviceType, deviceId, acLow );
                incrementProgramCounter();
            }
            break;

            case NOP:
                incrementProgramCounter();
                break;
            default:
                throw new ConsoleException( "Instrução [%h] inválida, verificar o programa.", opcode );
        }

        // OP is tested after the switch, so a HALT still applies its jump to OI before stopping.
        if ( registers.get( OPERATION_CODE ).getValue() == HALT )
            return false;

        return true;
    }


    // Pulso de CPU incrementando o valor do program counter. A memória é endereçada por byte e cada palavra ocupa
    // 2 bytes, portanto este valor somado é 2
    private void incrementProgramCounter() {
        int newPC = registers.get( PROGRAM_COUNTER ).getValue() + 2;
        registers.get( PROGRAM_COUNTER ).setValue( newPC );
    }


    public static String getRegisterHeader()
    {
      // Descricao dos registradores: Tamanho igual ao dos dados abaixo, pois sao 5 caracteres sempre.
      StringBuilder desc = new StringBuilder( 2 * registerNames.length * 5 + 4 );
      StringBuilder divider = new StringBuilder( registerNames.length * 5 );

      for ( int idx = 0; idx < registerNames.length; ++idx )
      {
        // Each name fills five columns, e.g. " MAR ", matching the "---- " divider.
        desc.append( String.format( " %-4s", registerNames[idx] ) );
        divider.append( "---- " );
      }
      desc.append( System.getProperty( "line.separator" ) );
      desc.append( divider ).append( System.getProperty( "line.separator" ) );
      return desc.toString();
    }


    /**
     * These are indices into the RegisterFile and must stay in step with registerNames.
     */
    private static final int MEMORY_ADDRESS = 0; // Endereco
    private static final int MEMORY_DATA = 1;
    /**
     * Package-visible so that Machine can read and set the program counter directly.
     */
    static final int PROGRAM_COUNTER = 2; // CI
    private static final int INSTRUCTION = 3;
    private static final int OPERATION_CODE = 4;
    private static final int OPERATION_INFO = 5; // OI
    private static final int ACCUMULATOR = 6;

    // Especificação MVN: somente 4 bits
    private static final int JUMP = 0;
    private static final int JUMP_IF_ZERO = 1;
    private static final int JUMP_IF_NEGATIVE = 2;
    private static final int LOAD_VALUE = 3;
    private static final int ADD = 4; // Vai para a posição indicada, lê 16 bits e acumula em AC
    private static final int SUBTRACT = 5;

    private static final int MULTIPLY = 6;
    private static final int DIVIDE = 7;

    private static final int LOAD = 8;
    private static final int STORE = 9;
    private static final int SUBROUTINE_CALL = 0xa;
    private static final int SUBROUTINE_RETURN = 0xb;

    // Outros códigos MVN
    private static final int HALT = 0xc;

    /**
     * The IO codes take device selectors from OI, not a memory address.
     */
    private static final int IO_GET = 0xd;
    private static final int IO_PUT = 0xe;

    private static final int NOP = 0xf;



}
