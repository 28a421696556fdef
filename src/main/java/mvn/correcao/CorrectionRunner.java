/*
 * Reads a whitespace-separated correction script, collects input and output variables, test sets,
 * constants, devices and file pairs, then runs the program named by sourceName once per test set
 * and prints a pass/fail summary. The constructor parses first and runs second, because runTests
 * indexes each test set by the variable counts gathered while parsing. Each test resets the shared
 * Machine, reloads the program, attaches devices, loads a generated file of input values and feeds
 * keyboard bytes through System.in. It then captures System.out and runs the machine on a
 * RunnerThread with a 20000 ms limit. Results are checked against expected display text, memory
 * dumps and file contents.
 */
package mvn.correcao;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.StringTokenizer;

import app.Machine;
import app.console.ConsoleException;

public final class CorrectionRunner
{
    /**
     * Each entry is "keyboard" or a name written with its value into a temporary program file;
     * their order fixes which leading values of a test set they take.
     */
    private ArrayList inputVars;
    /**
     * Each entry is "display" or a hex address read back after the run; entry i is checked against
     * value inputVars.size()+i of the test set.
     */
    private ArrayList outputVars;
    /**
     * Each element is an ArrayList of strings holding the input values first, then the expected
     * outputs.
     */
    private ArrayList testSets;
    /**
     * Parallel to testSets: entry i is shown when test i fails and stays null unless a "d" token
     * followed that set.
     */
    private ArrayList failureMessages;
    /**
     * Referenced by expected outputs written as "cN", with N counted from 1.
     */
    private ArrayList constants;
    private ArrayList devices;
    /**
     * Paired by index with actualFiles and compared byte by byte after each test.
     */
    private ArrayList expectedFiles;
    private ArrayList actualFiles;
    private Machine machine;
    private String sourceName;
    /**
     * Saved so runTests can restore the console streams after redirecting them.
     */
    private InputStream originalIn;
    private PrintStream originalOut;
    
    /**
     * Constructing the object is the whole correction run; nothing is left to call afterwards.
     */
    private CorrectionRunner(StringBuffer testData, String sourceName, Machine machine) {
        this.machine = machine;
        this.sourceName = sourceName;
        this.originalIn = System.in;
        this.originalOut = System.out;
        System.out.println("M\u00d3DULO DE CORRE\u00c7\u00c3O DE MVNs");
        System.out.println("-----------------------------------------");
        this.parseData(testData.toString());
        this.runTests();
    }
    
    public CorrectionRunner(String testDataFileName, String sourceName, Machine machine) {
        this(readFile(testDataFileName), sourceName, machine);
    }
    
    /**
     * Joins lines with a space so line breaks act as token separators. On a read error it prints a
     * message and returns whatever was read, possibly nothing.
     */
    private static StringBuffer readFile(String filename) {
		final StringBuffer data = new StringBuffer();
		try {
			final BufferedReader input = new BufferedReader(new FileReader(filename));
			try {
				String line;
				while ((line = input.readLine()) != null) {
					data.append(line);
					data.append(' ');
				}
			}
			finally {
				input.close();
			}
		}
		catch (IOException ex) {
			System.err.println("Erro ao carregar arquivo com dados de corre\u00e7\u00e3o.");
		}
		return data;
	}
    
    /**
     * Sections are numbered 1 inputvars, 2 outputvars, 3 testset, 4 constants, 5 devices, 6
     * filecomparation. Tokens seen in section 0 are ignored, and keywords match
     * case-insensitively, so no value can equal a keyword.
     */
    private void parseData(final String testData) {
		this.inputVars = new ArrayList();
		this.outputVars = new ArrayList();
		this.testSets = new ArrayList();
		this.failureMessages = new ArrayList();
		this.constants = new ArrayList();
		this.devices = new ArrayList();
		this.expectedFiles = new ArrayList();
		this.actualFiles = new ArrayList();
		System.out.println("Interpretando dados de corre\u00e7\u00e3o");
		final StringTokenizer tokens = new StringTokenizer(testData);
		int section = 0;
		int lastSection = 0;
		boolean newTestSet = true;
		int deviceParam = 0;
		// One scanner for every "ask", so typed input that it buffered is not lost
		final Scanner scanner = new Scanner(System.in);
		while (tokens.hasMoreElements()) {
			String token = tokens.nextToken();
			// A ';' suspends the current section, the next ';' resumes it
			if (token.equalsIgnoreCase(";")) {
				// Text between two semicolons is skipped, since section 0 ignores tokens; for
				// example, "inputvars A ; note ; B" stores A and B only.
				if (lastSection == 0) {
					lastSection = section;
					section = 0;
				}
				else {
					section = lastSection;
					lastSection = 0;
				}
			}
			else if (token.equalsIgnoreCase("inputvars")) {
				section = 1;
			}
			else if (token.equalsIgnoreCase("outputvars")) {
				section = 2;
			}
			else if (token.equalsIgnoreCase("testset")) {
				section = 3;
			}
			else if (token.equalsIgnoreCase("constants")) {
				section = 4;
			}
			else if (token.equalsIgnoreCase("devices")) {
				section = 5;
			}
			else if (token.equalsIgnoreCase("filecomparation")) {
				section = 6;
			}
			else if (section > 0) {
				// "ask" takes the value from the keyboard instead. In sections 5 and 6 the prompt
				// stays empty but a token is still read.
				if (section != 3 && token.equalsIgnoreCase("ask")) {
					String prompt = "";
					switch (section) {
                        case 1: {
                            prompt = String.format("Digite o conteúdo do %do elemento %s: ", this.inputVars.size() + 1, "de entrada");
                            break;
                        }
                        case 2: {
                            prompt = String.format("Digite o conteúdo do %do elemento %s: ", this.outputVars.size() + 1, "de saída");
                            break;
                        }
                        case 4: {
                            prompt = String.format("Digite o conteúdo do %do elemento %s: ", this.constants.size() + 1, "constante");
                            break;
                        }
                    }
					System.out.print(prompt);
					token = scanner.next();
				}
				switch (section) {
                    case 1: {
                        this.inputVars.add(token);
                        break;
                    }
                    case 2: {
                        this.outputVars.add(token);
                        break;
                    }
                    case 3: {
                        // A token starting with 'd' is the failure message of the latest test set,
                        // minus the 'd', and never counts as a value, so a value starting with 'd'
                        // is taken as a message too.
                        if (token.charAt(0) == 'd') {
                            if (this.failureMessages.size() > 0) {
                                this.failureMessages.set(this.failureMessages.size() - 1, token.substring(1));
                            }
                            break;
                        }
                        // The list and its null message slot are added together so both lists keep
                        // the same indices.
                        if (newTestSet) {
                            this.testSets.add(new ArrayList());
                            newTestSet = false;
                            this.failureMessages.add(null);
                        }
                        ((ArrayList)this.testSets.get(this.testSets.size() - 1)).add(token);
                        // The count is taken at this moment, so inputvars and outputvars must come
                        // before testset; with 2 inputs and 1 output, every 3 values form one set.
                        if (((ArrayList)this.testSets.get(this.testSets.size() - 1)).size() >= this.inputVars.size() + this.outputVars.size()) {
                            newTestSet = true;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.constants.add(token);
                        break;
                    }
                    case 5: {
                        DeviceSpec spec;
                        // A device is read as type, id, then any number of properties up to "***".
                        if (deviceParam == 0) {
                            spec = new DeviceSpec();
                            this.devices.add(spec);
                        }
                        else {
                            spec = (DeviceSpec)this.devices.get(this.devices.size() - 1);
                        }
                        switch (deviceParam) {
                            case 0: {
                                spec.type = token;
                                break;
                            }
                            case 1: {
                                spec.id = token;
                                break;
                            }
                            default: {
                                if (!token.equalsIgnoreCase("***")) {
                                    // The properties array grows by one per token through a copy.
                                    final String[] temp = new String[spec.properties.length + 1];
                                    System.arraycopy(spec.properties, 0, temp, 0, spec.properties.length);
                                    temp[temp.length - 1] = token;
                                    spec.properties = temp;
                                    break;
                                }
                                // "***" ends the device; the increment below starts the next one at 0
                                deviceParam = -1;
                                break;
                            }
                        }
                        ++deviceParam;
                        break;
                    }
                    case 6: {
                        // Equal sizes mean the token is an expected file, otherwise it pairs with
                        // the last one; "e1 a1 e2 a2" gives pairs (e1,a1) and (e2,a2).
                        if (this.expectedFiles.size() == this.actualFiles.size()) {
                            this.expectedFiles.add(token);
                            break;
                        }
                        this.actualFiles.add(token);
                        break;
                    }
                }
			}
		}
		System.out.println("-----------------------------------------");
	}
    
    private void runTests() {
		final StringBuilder results = new StringBuilder();
		int testAmount;
		// With no test sets one run still happens. The passed count starts at the total and drops
		// once per failed test.
		int passedTestsAmount = testAmount = ((this.testSets.size() > 0) ? this.testSets.size() : 1);
		final long testStartTime = System.currentTimeMillis();
		System.out.println("In\u00edcio dos testes");
		// Hides the first test's setup output; later setups print into the previous test's buffer,
		// which is no longer read.
		redirectOutput();
		for (int testIndex = 0; testIndex < testAmount; ++testIndex) {
			try {
				// Every test starts from a reset machine with the program freshly loaded, so no
				// memory carries over from the previous test, and with no actual files, so a disk
				// written in append mode holds only this test's bytes.
				for (final Object actualFile : this.actualFiles) {
					new File((String)actualFile).delete();
				}
				this.machine.reset(null);
				this.machine.loadProgram(this.sourceName);
				for (final Object obj : this.devices) {
					final DeviceSpec spec = (DeviceSpec)obj;
					try {
						// Device type and id are decimal. A bad device is reported and skipped, and
						// the other devices are still attached.
						final int type = Integer.parseInt(spec.type, 10);
						final int id = Integer.parseInt(spec.id, 10);
						this.machine.attachDevice(type, id, spec.properties);
					}
					catch (Exception ex) {
						System.err.println("Dispositivo inv\u00e1lido");
					}
				}
			}
			catch (ConsoleException ex) {
				System.err.println(ex.getMessage());
			}
			final ArrayList input = new ArrayList();
			try {
				// Non-keyboard inputs become "name value" lines of a temporary file loaded after
				// the program. Keyboard inputs have their escapes decoded and are appended in
				// order to one byte list.
				final File tempFile = File.createTempFile("MvnPcs", ".tmp");
				final PrintWriter sourceCode = new PrintWriter(tempFile);
				for (int inputIndex = 0; inputIndex < this.inputVars.size(); ++inputIndex) {
					if (!((String)this.inputVars.get(inputIndex)).equalsIgnoreCase("keyboard")) {
						sourceCode.println(String.valueOf(this.inputVars.get(inputIndex)) + " " + (String)((ArrayList)this.testSets.get(testIndex)).get(inputIndex));
					}
					else {
						final StringBuffer line = decodeEscapes((String)((ArrayList)this.testSets.get(testIndex)).get(inputIndex));
						for (int charIndex = 0; charIndex < line.length(); ++charIndex) {
							// The cast keeps only the low 8 bits of each character.
							input.add((byte)line.charAt(charIndex));
						}
					}
				}
				sourceCode.close();
				try {
					this.machine.loadProgram(tempFile.getAbsolutePath());
				}
				catch (ConsoleException ex) {
					System.err.println(ex.getMessage());
				}
				tempFile.delete();
			}
			catch (IOException ex) {
				System.err.println(String.format("Erro ao carregar o %d conjunto de teste.", testIndex));
			}
			// Fed before the run so the program reads these bytes; with no keyboard inputs the
			// stream is empty.
			feedInput(input);
			// A fresh buffer per test, so the display check sees only this run's output.
			final OutputStream testOutput = redirectOutput();
			final long begin = System.currentTimeMillis();
			final RunnerThread t = new RunnerThread(this.machine);
			t.start();
			boolean timedOut = false;
			// Polls until the thread ends; after 20000 ms it is stopped and the test counts as a
			// timeout, leaving result false.
			while (t.isAlive()) {
				if (System.currentTimeMillis() - begin >= 20000L) {
					t.stop();
					timedOut = true;
				}
			}
			// Display outputs consume this copy from the front.
			final StringBuilder outputPerVar = new StringBuilder(testOutput.toString());
			boolean result = false;
			if (!timedOut) {
				result = true;
				for (int i = 0; i < this.outputVars.size(); ++i) {
					StringBuffer expected = new StringBuffer((String)((ArrayList)this.testSets.get(testIndex)).get(i + this.inputVars.size()));
					// "cN" refers to the N-th constant
					if (expected.charAt(0) == 'c') {
						// "c2" gives index 1, the second constant; an index past the list makes
						// the expectation empty.
						final int varIndex = Integer.parseInt(expected.substring(1), 10) - 1;
						if (varIndex < this.constants.size()) {
							expected = new StringBuffer((String)this.constants.get(varIndex));
						}
						else {
							expected.delete(0, expected.length());
						}
					}
					expected = decodeEscapes(expected.toString());
					String obtained;
					if (((String)this.outputVars.get(i)).equalsIgnoreCase("display")) {
						// Takes as many characters as expected from the front and removes them, so
						// consecutive display outputs read successive pieces: captured "OK42" with
						// expectations "OK" then "42" matches both, ignoring case.
						obtained = outputPerVar.substring(0, Math.min(expected.length(), outputPerVar.length()));
						outputPerVar.delete(0, expected.length());
					}
					else {
						obtained = readOutputLines((String)this.outputVars.get(i));
					}
					if (!obtained.equalsIgnoreCase(expected.toString())) {
						result = false;
						break;
					}
				}
				// Runs even after an output mismatch; a missing file, a read error or any
				// differing byte fails the test.
				for (int j = 0; j < this.expectedFiles.size() && j < this.actualFiles.size(); ++j) {
					try {
						final FileInputStream expectedFile = new FileInputStream((String)this.expectedFiles.get(j));
						final FileInputStream actualFile = new FileInputStream((String)this.actualFiles.get(j));
						int k;
						do {
							k = expectedFile.read();
							if (k != actualFile.read()) {
								result = false;
								break;
							}
						} while (k >= 0);
						expectedFile.close();
						actualFile.close();
					}
					catch (FileNotFoundException ex) {
						result = false;
					}
					catch (IOException ex) {
						result = false;
					}
					if (!result) {
						break;
					}
				}
			}
			if (!result) {
				--passedTestsAmount;
			}
			System.setIn(this.originalIn);
			// Formats lines such as "Teste 007 ........ (FALHOU) -> message", with %03d padding
			// the number to three digits.
			results.append(String.format("Teste %03d ........ (%s)%s\n", testIndex + 1, timedOut ? "TIMEOUT" : (result ? "PASSOU" : "FALHOU"), result ? "" : (" -> " + (String)this.failureMessages.get(testIndex))));
		}
		// Restored before the summary so it reaches the console instead of the last test's buffer.
		System.setOut(this.originalOut);
		final long testEndTime = System.currentTimeMillis();
		final long duration = testEndTime - testStartTime;
		System.out.println(String.format("Fim dos testes (%d ms)", duration));
		System.out.println("-----------------------------------------");
		System.out.println("Resultados\n");
		System.out.println(results.toString());
		// For example, 3 passed of 4 prints 75.00%.
		System.out.println(String.format("Passou em %d dos %d testes (%.2f%%)", passedTestsAmount, testAmount, 100.0f * passedTestsAmount / testAmount));
		System.out.println("-----------------------------------------");
	}
    
    /**
     * The returned buffer lets the caller read everything printed afterwards.
     */
    private static OutputStream redirectOutput() {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		System.setOut(new PrintStream(os));
		return os;
	}
    
    private static void feedInput(final ArrayList input) {
		final byte[] invector = new byte[input.size()];
		for (int i = 0; i < input.size(); ++i) {
			invector[i] = (byte)input.get(i);
		}
		System.setIn(new ByteArrayInputStream(invector));
	}
    
    // Takes the last two characters of the first dump line for the given address and the next one
    private String readOutputLines(final String outputVarHex) {
		final StringBuilder lines = new StringBuilder();
		final String lineSeparator = System.getProperty("line.separator");
		// The address is hex, so "100" reads addresses 256 and 257 and yields four characters.
		final int address = Integer.parseInt(outputVarHex, 16);
		try {
			String dump = this.machine.dumpMemory(address, address).trim();
			lines.append(dump.substring(dump.indexOf(lineSeparator) - 2, dump.indexOf(lineSeparator)));
			dump = this.machine.dumpMemory(address + 1, address + 1).trim();
			lines.append(dump.substring(dump.indexOf(lineSeparator) - 2, dump.indexOf(lineSeparator)));
		}
		catch (ConsoleException ex) {}
		return lines.toString();
	}
	
	// Replaces each "\XX" with the character of hex code XX
	private static StringBuffer decodeEscapes(final String testString) {
		final StringBuffer str = new StringBuffer(testString);
		int index;
		// Each pass replaces three characters with one; "a\0Ab" becomes 'a', a newline, then 'b'.
		while ((index = str.indexOf("\\")) >= 0) {
			final char c = (char)Integer.parseInt(str.substring(index + 1, index + 3), 16);
			str.delete(index, index + 3);
			str.insert(index, c);
		}
		return str;
	}
}
