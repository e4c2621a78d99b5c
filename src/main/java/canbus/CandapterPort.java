/*
 * Drives a CAN adapter over a serial link, or replays a recorded text file, by exchanging ASCII
 * commands and frames ended by carriage returns. openCanbus or openFile sets the shared input and
 * output streams, and the setters and the version, serial and scan helpers write single-letter
 * commands on them. startPolling creates fresh receive and transmit lists and starts a reader
 * thread, which parses t and x frames into CanbusMessage objects on the receive list, and a writer
 * thread, which drains the transmit list onto the port. Both lists are guarded by this object's
 * monitor and only exist once startPolling has run, and the stopPolling flag ends both threads.
 */
package canbus;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CandapterPort implements CanbusPort {
    
    private CommPortIdentifier portId;
    private SerialPort               serialPort;
    private OutputStream            outputStream;
    private InputStream             inputStream;
    
    /**
     * Frames parsed by the reader wait here in arrival order until receiveMessage takes them from
     * the front; replaced with an empty list on each startPolling.
     */
    private ArrayList<CanbusMessage>    rxBuffer;
    /**
     * Holds at most 128 messages queued by transmitMessage, drained front first by the writer
     * thread.
     */
    private ArrayList<CanbusMessage>    txBuffer;
    
    private Thread                  readerThread;
    private CanbusReader            canbusReader;
    private Thread                  writerThread;
    private CanbusWriter            canbusWriter;
    
    /**
     * Incremented by the reader for each token starting with e or E.
     */
    private int                     errorCounter = 0;
    /**
     * Loop condition of both worker threads; cleared by startPolling and set by stopPolling,
     * stopReading and closeCanbus.
     */
    private boolean                 stopPolling = false;
    private boolean                 temp = false;

    /**
     * True when input comes from a file (the DEBUG name or openFile) rather than the serial port.
     */
    private boolean                 debugging = false;
	
    public CandapterPort() {
	
    }

    /**
     *
     * @param defaultPort	name of the serial port to open
     *                          Set port to "DEBUG" to read from sampledata.txt
     *                                 or "" to scan for port
     * @return true if the port was opened
     * @throws UnsatisfiedLinkError
     */
    public boolean openCanbus(String defaultPort) throws UnsatisfiedLinkError {
        boolean portFound = false;
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();

        // An empty name triggers a scan that opens every serial port and keeps those answering a
        // version request; the first one answering is used, and if none answers the name stays
        // empty and matches no identifier below.
        if(defaultPort.equals("")) {
            Vector<String> candapterPorts = getPorts();
            //use first Candapter port found if user hasn't specified a port
            if(candapterPorts.size() > 0) {
                defaultPort = candapterPorts.get(0);
            }
        }

        while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			// Check for port name && ignore in-use ports
			if (defaultPort.equals(portId.getName()) && portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				try {
					// The 50 ms timeout bounds how long open waits for another owner to let go; a
					// busy port moves on to the next identifier.
					serialPort = (SerialPort) portId.open("CANdapter API", 50);
				} catch (PortInUseException e) {
					// Port is owned by another program
					continue;
				}
				try {
					// Timeout 100 with threshold 0 makes reads return after about 100 ms even with
					// no data; it is raised once the streams are obtained, and the reader thread
					// sets 100 ms again when it starts.
					serialPort.enableReceiveTimeout(100);
					serialPort.enableReceiveThreshold(0);
				} catch (UnsupportedCommOperationException e) {
					System.err.println(e);
					e.printStackTrace();
				}
				try {
					outputStream = serialPort.getOutputStream();
					inputStream = serialPort.getInputStream();
					try {
						serialPort.enableReceiveTimeout(100000);
					} catch (UnsupportedCommOperationException e) {
						System.err.println(e);
						e.printStackTrace();
					}

					System.out.println("Found port: " + portId.getName());
					portFound = true;
				} catch (IOException e) {
					System.err.println(e);
					portFound = false;
					if (serialPort != null)
						serialPort.close();
					try {
						if (inputStream != null)
							inputStream.close();
						if (outputStream != null)
							outputStream.close();
					} catch (IOException e1) {
					}
					continue;
				}
				try {
					// Line settings are 921600 baud, 8 data bits, 1 stop bit, no parity; an
					// unsupported setting is ignored and the port still counts as found.
					serialPort.setSerialPortParams(921600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					serialPort.notifyOnOutputEmpty(true);
				} catch (UnsupportedCommOperationException e) {
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		}

        // DEBUG swaps the input stream for sampledata.txt in the working directory and leaves any
        // output stream as it was; a missing file prints a trace and the result stays as the port
        // loop left it.
        if(defaultPort.equals("DEBUG")) {
            try {
                System.out.println("DEBUGGING");
                inputStream = new FileInputStream("sampledata.txt");
                portFound = true;
                debugging = true;
            } catch(FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }
		return portFound;
	}
    
    /**
     * Replays a recorded capture by replacing only the input stream, so startPolling then runs a
     * reader, and a writer only if an output stream is still set from an earlier open. Returns
     * false without a trace when the file cannot be opened.
     */
    public boolean openFile(String filePath) {
        boolean fileFound = false;
        try {
            inputStream = new FileInputStream(filePath);
            fileFound = true;
            debugging = true;
        } catch(FileNotFoundException e) {
            
        }
        return fileFound;
    }
    
    /**
     * Stops polling, then waits in 100 ms steps until the reader thread has ended; wait releases
     * this monitor, so the reader can still finish an enqueue meanwhile, and an interrupt ends the
     * wait early. It then sends C between carriage returns and closes input, output and port in
     * that order; an exception from one close skips the closes after it.
     */
    public synchronized void closeCanbus() {
        String messageString = "";
        stopPolling();
        //the reader must be out of the port before it is closed
        while(readerThread != null && readerThread.isAlive()) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        if(outputStream != null) {
            try {
                messageString = "\rC\r";

                outputStream.write(messageString.getBytes());
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
        try {
            if(inputStream != null) {
                inputStream.close();
            }
            if(outputStream != null) {
                outputStream.close();
            }
            if(serialPort != null) {
                serialPort.close();
            }
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

    public boolean isDebugging() {
        return debugging;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
    
    /**
     * Sends V and reads one line per request until a line holds V followed by digits, then reads
     * the first six digits as three two-character hex fields. Example: reply V011203 gives 01, 12
     * and 03, so 1.18.3. Any exception, such as fewer than six digits or end of stream, is printed
     * and the fields parsed so far are returned with 0 for the rest.
     */
    public String getVersionNumber() {
        BufferedReader inputReader = null;
        StreamTokenizer inputTokenizer = null;
        String versionNumber  = "";   
        boolean versionFound = false;
        int major = 0;
        int minor = 0;
        int patch = 0;
        
        try {
            inputReader = new BufferedReader(new InputStreamReader(inputStream));
            inputTokenizer = new StreamTokenizer(inputReader);
            String patternStr = "[V]([0-9]+)"; 
            Pattern pattern = Pattern.compile(patternStr);

            inputTokenizer.parseNumbers();
            inputTokenizer.wordChars('V', 'V');
            inputTokenizer.eolIsSignificant(false);
            
            do {
                outputStream.write("V\r".getBytes());
                String lineIn = inputReader.readLine();
                Matcher matcher = pattern.matcher(lineIn);
                System.out.println("LINE: " + lineIn);
                if(matcher.find()) {
                    versionNumber = matcher.group(1);
                    versionFound = true;
                    major = Integer.parseInt(versionNumber.substring(0, 2), 16);
                    minor = Integer.parseInt(versionNumber.substring(2, 4), 16);
                    patch = Integer.parseInt(versionNumber.substring(4, 6), 16);
                    break;
                }
            } while(versionFound == false);
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        return major + "." + minor + "." + patch;
    }
    
    /**
     * Same request loop as getVersionNumber with N: the result is everything after the first N
     * that is followed by a character in a reply line, so NA1B2 gives A1B2. On end of stream or an
     * I/O error the trace is printed and an empty string is returned.
     */
    public String getSerialNumber() {
        BufferedReader inputReader = null;
        StreamTokenizer inputTokenizer = null;
        String serialNumber  = "";   
        boolean serialFound = false;
        
        try {
            inputReader = new BufferedReader(new InputStreamReader(inputStream));
            inputTokenizer = new StreamTokenizer(inputReader);
            String patternStr = "[N](.+)"; 
            Pattern pattern = Pattern.compile(patternStr);

            inputTokenizer.parseNumbers();
            inputTokenizer.wordChars('N', 'N');
            inputTokenizer.eolIsSignificant(false);
            
            do {
                outputStream.write("N\r".getBytes());
                String lineIn = inputReader.readLine();
                Matcher matcher = pattern.matcher(lineIn);
                System.out.println("LINE: " + lineIn);
                if(matcher.find()) {
                    serialNumber = matcher.group(1);
                    serialFound = true;
                    return serialNumber;
                }
            } while(serialFound == false);
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        return serialNumber;
    }
    
    /**
     * Probes every serial identifier: each is opened, sent V with a 100 ms receive timeout, and
     * its name kept if a reply line holds V and six digits; the port is closed either way. A busy
     * port, failed write or unreadable reply ends that probe in the catch. portFound is not reset
     * per port, so after the first hit each later port gets one line to answer in.
     */
    public static Vector<String> getPorts()
    {
		 Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
		 Vector<String> serialPorts = new Vector<String>();
		 boolean portFound = false;
		 CommPort thePort = null;
		 while (thePorts.hasMoreElements())
		 {
		 	CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();
		 	switch(com.getPortType())
		 	{
		 	case CommPortIdentifier.PORT_SERIAL:
		 		try
		 		{
					 BufferedReader inputReader = null;
					 StreamTokenizer inputTokenizer = null;
					 thePort = com.open("CANdapter API",50);
					 String command = "V\r";
				     thePort.enableReceiveTimeout(100);
				     thePort.enableReceiveThreshold(0);
				     thePort.getOutputStream().write(command.getBytes());
					 inputReader = new BufferedReader(new InputStreamReader(thePort.getInputStream()));
		             inputTokenizer = new StreamTokenizer(inputReader);
					 String patternStr = "([V][0-9][0-9][0-9][0-9][0-9][0-9])";
					 Pattern pattern = Pattern.compile(patternStr);
					 inputTokenizer.parseNumbers();
					 inputTokenizer.wordChars('V', 'V');
					 inputTokenizer.eolIsSignificant(false);
					 do
					 {
						 String lineIn = inputReader.readLine();
				         Matcher matcher = pattern.matcher(lineIn);
					     if(matcher.find())
					     {
					        serialPorts.add(com.getName());
					        portFound = true;
					        System.out.println("COMM PORT FOUND: " + com.getName());
					        break;
					     }
					 }while (portFound == false);
					 thePort.close();
		 		}catch (Exception e)
		 		{
					if (thePort != null)
						thePort.close();
		 		}
		 		break;
		 	case CommPortIdentifier.PORT_PARALLEL:
		 		break;
		 	default:
		 	}
		 }
    	return serialPorts;
    }

    /**
     * Sends A1 for true or A0 for false between carriage returns; nothing is sent while no output
     * stream is set.
     */
    public void setTimestamp(boolean timestamp) {
        if(outputStream != null) {
            try {
                String messageString = "\rA" + (timestamp?1:0) + "\r";

                outputStream.write(messageString.getBytes());
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds F, the extended flag, the filter and mask numbers in decimal, then the value in hex
     * with at least 8 digits for extended or 3 for standard. Example: setFilter(0, 1, 0x123,
     * false) sends F001123 between carriage returns. Numbers above 9 or values wider than the
     * field add digits rather than being cut.
     */
    public void setFilter(int filterNum, int maskNum, int filterValue, boolean extended) {
        if(outputStream != null) {
            try {
                String messageString = "\rF" + (extended?"1":"0");

                messageString += Integer.toString(filterNum);
                    messageString += Integer.toString(maskNum);
                if(extended) {
                    messageString += String.format("%08x", filterValue);
                } else {
                    messageString += String.format("%03x", filterValue);
                }
                //add EOL
                messageString += "\r";

                outputStream.write(messageString.getBytes());
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Same layout as setFilter without a filter number: setMask(1, 0x7ff, false) sends M017ff
     * between carriage returns.
     */
    public void setMask(int maskNum, int maskValue, boolean extended) {
        if(outputStream != null) {
            try {
                String messageString = "\rM" + (extended?"1":"0");

                messageString += Integer.toString(maskNum);
                if(extended) {
                    messageString += String.format("%08x", maskValue);
                } else {
                    messageString += String.format("%03x", maskValue);
                }
                //add EOL
                messageString += "\r";

                outputStream.write(messageString.getBytes());
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Clamps the code to 0..8 before sending S and the digit, so 12 sends S8 and -1 sends S0, and
     * the command always carries one digit.
     */
    public void setBaudrate(int baudrate) {

        if(baudrate < 0) {
            baudrate = 0;
        }
        if(baudrate > 8) {
            baudrate = 8;
        }

        if(outputStream != null) {
            try {
                String messageString = "\rS" + baudrate + "\r";
                outputStream.write(messageString.getBytes());
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }
    
    public void writeMessage(CanbusMessage canbusMessage) {
        transmitMessage(canbusMessage);
    }
    
    public CanbusMessage readMessage() {
        return receiveMessage();
    }

    public synchronized boolean isTxEmpty() {
        return txBuffer.isEmpty();
    }

    public synchronized int getRxSize() {
        return rxBuffer.size();
    }

    public synchronized boolean isRxEmpty() {
        return rxBuffer.isEmpty();
    }

    /**
     * When 128 messages are already waiting the message is not queued and the caller gets false.
     */
    public synchronized boolean transmitMessage(CanbusMessage message) {
        //return by fail if buffer is full
        if(txBuffer.size() < 128) {
            txBuffer.add(message);
            return true;
        }
        return false;
    }
    
    /**
     * Removing from the front returns messages in the order the reader added them; null when none
     * are waiting.
     */
    public synchronized CanbusMessage receiveMessage() {
        //return a message if it is available
        if(rxBuffer.size() > 0) {
            return rxBuffer.remove(0);
        }
        return null;
    }

    public void startPolling() {
        String messageString = "";

        //open the channel and start reading messages
        if(outputStream != null) {
            try {
                //send CRs before the open command
                messageString = "\r\r\r";
                outputStream.write(messageString.getBytes());

                messageString = "O\r";
                outputStream.write(messageString.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // New lists on each call, so messages still queued from an earlier session are dropped.
        rxBuffer = new ArrayList<CanbusMessage>();
        txBuffer = new ArrayList<CanbusMessage>();
        
        // Cleared before the threads start so their loops run; each thread is created and started
        // only if its stream exists.
        stopPolling = false;

        if(inputStream != null) {
            canbusReader = new CanbusReader(inputStream);
            readerThread = new Thread(canbusReader);
        }
        if(outputStream != null) {
            canbusWriter = new CanbusWriter(outputStream);
            writerThread = new Thread(canbusWriter);
        }
        
        if(inputStream != null) {
            readerThread.start();
        }
        
        if(outputStream != null) {
            writerThread.start();
        }
    }

    /**
     * Sets the shared flag that ends both loops; the writer sees it on its next pass, the reader
     * once its current read returns, which the 100 ms receive timeout bounds on a serial port.
     */
    public void stopPolling() {
        stopPolling = true;
        if(readerThread != null) {
            readerThread.interrupt();
            canbusReader.stopReading();
        }
    }

    /**
     * Splits the character stream into whitespace-separated words; each word starting with t or x
     * is checked, split into identifier, length digit, data and optional timestamp, and queued on
     * rxBuffer.
     */
    private class CanbusReader implements Runnable {
        private InputStream                in;
        private StreamTokenizer            inputTokenizer;
        private BufferedReader             inputReader;

        private final String validHexChars = "0123456789ABCDEFabcdef";
        private boolean isNumber = false;
        private boolean debugging = false;

        private int offset = 0;

        private int timestamp = -1;
        private int prevTimestamp = -1;
        private int diffTimestamp = 0;


        private String sid = "";
        private String mesg = "";
        private String length = "";
        private String chunk = "";

        public CanbusReader(InputStream in) {
            this.in = in;
            if(in instanceof FileInputStream) {
                debugging = true;
            } else {
                debugging = false;
            }
            // Built on the outer inputStream field; startPolling passes that same stream as in.
            inputReader = new BufferedReader(new InputStreamReader(inputStream));
            inputTokenizer = new StreamTokenizer(inputReader);
            inputTokenizer.parseNumbers();
            // Letters already start words, and with parseNumbers the digits after a letter join
            // the word, so t1232ABCD arrives whole in sval while carriage returns, being
            // whitespace, separate frames.
            inputTokenizer.wordChars('t', 't');
            inputTokenizer.wordChars('x', 'x');
            inputTokenizer.eolIsSignificant(false);
        }

        void stopReading() {
            System.out.println("STOPPING READING....?");
            stopPolling = true;
        }

        public void enqueue(CanbusMessage message) {
            synchronized(CandapterPort.this) {
                rxBuffer.add(message);
            }
        }

        @Override
        public void run() {
		    CanbusMessage newMesg = null;
            
			// Each start of a reader registers another hook that calls closeCanbus when the JVM
			// exits.
			Runtime.getRuntime().addShutdownHook(new Thread(){
                @Override
                public void run(){
                    System.out.println("Running READER shutdown hook.");
                    try {
						closeCanbus();
				   } catch (Exception e) {
						System.err.println(e);
						e.printStackTrace();
				   }
                }
            });
		  // Lowers the receive timeout back to 100 ms so a waiting read returns often enough for
		  // the loop to see stopPolling.
		  try {
			  if(serialPort != null)
				  serialPort.enableReceiveTimeout(100);
		  } catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		  }
        
		  while(stopPolling == false) {
			try {
				// During file replay, while more than 100 messages wait, each token costs a 50 ms
				// sleep until the list drains to 100.
				if(debugging && rxBuffer.size() > 100) {
					try {
						Thread.sleep(50);
					} catch(Exception e) {
						
					}
				}
				// At end of stream nothing is parsed and the loop goes round again until
				// stopPolling is set; number tokens leave sval null and are passed over.
				if(inputTokenizer.nextToken() != StreamTokenizer.TT_EOF) {
					isNumber = true;
					if(inputTokenizer.sval != null) {

						if(inputTokenizer.sval.length() == 0) {
							continue;
						}

						// Characters after the first must be hex, but the result is only checked
						// after the type letter, so e tokens are counted even when not hex.
						for(int i = 1; i < inputTokenizer.sval.length(); i++) {
							if(validHexChars.indexOf(inputTokenizer.sval.charAt(i)) == -1) {
								isNumber = false;
								break;
							}
						}

						boolean extended = false;
						String type = inputTokenizer.sval.substring(0, 1);

						if(type.equals("x") || type.equals("X")) {
							extended = true;
						} else if(type.equals("t") || type.equals("T")) {
							extended = false;
						} else if(type.equals("e") || type.equals("E")) {
							errorCounter++;
							continue;
						} else {
                            continue;
						}

						// Four characters or fewer cannot hold an identifier and a length digit.
						if(isNumber == false || inputTokenizer.sval.length() <= 4) {
							continue;
						}
						
						//CAN standard IDs have length of 3 nibbles
						//Extended standard IDs have length of 8 nibbles
						//Message contains at least 1 data byte + length byte
						if((((extended == true) || (inputTokenizer.sval.length() % 2 != 0))
								&& ((extended == false) || (inputTokenizer.sval.length() % 2 == 0))) == false) {
							// Reached when a standard frame has even length or an extended one odd
							// length: t plus 3 id digits, 1 length digit and whole bytes is odd, x
							// plus 8, 1 and whole bytes is even, and a 4-digit timestamp keeps the
							// parity.
							continue;
						}
						
						// Example standard frame t1232ABCD: sid 123, length 2, mesg ABCD. An
						// extended token shorter than ten characters throws in substring, and an
						// id above 7fffffff throws in parseInt; both are printed by the catch at
						// the bottom.
						if(extended == true) {
							//extract 8 hex digits from string
							sid = inputTokenizer.sval.substring(1, 9);
							//extract length byte
							length = inputTokenizer.sval.substring(9, 10);
							//remaining string is message payload
							mesg = inputTokenizer.sval.substring(10);
							
							//constrain SID to 29-bits
							if(Integer.parseInt(sid, 16) > 0x1fffffff) {
								continue;
							}
						} else {
							//extract 3 hex digits from string
							sid = inputTokenizer.sval.substring(1, 4);
							//extract length byte
							length = inputTokenizer.sval.substring(4, 5);
							//remaining string is message payload
							mesg = inputTokenizer.sval.substring(5);
							
							//constrain SID to 11-bits
							if(Integer.parseInt(sid, 16) > 0x7ff) {
								continue;
							}
						}

						//Drop empty messages
						if(Integer.parseInt(length) <= 0) {
							// Parsed as decimal here and as hex below; with one digit both agree
							// for 0 to 9, while A to F throws and is printed at the bottom.
							continue;
						}

						// Capacity counts every byte in mesg, timestamp included, so ABCD1F40
						// gives four bytes and the buffer carries the timestamp after the data.
						ByteBuffer buffer = ByteBuffer.allocate(mesg.length() / 2);

						chunk = "";
						//process hex chars two at a time
						offset = 0;
						for(int i = 0; i < (mesg.length() / 2); i++) {
							chunk = mesg.substring(offset, offset + 2);
							offset += 2;

							buffer.put((byte)(Integer.parseInt(chunk, 16) & 0xff));
						}
						// Puts left the position at the end; rewind sets it back to 0.
						buffer.rewind();

						//Message length bounds-checking
						if(Integer.parseInt(length, 16) > buffer.capacity()) {
							//Drop bad message
						} else {
							newMesg = new CanbusMessage(Integer.parseInt(sid, 16), Integer.parseInt(length, 16), buffer, extended);
							enqueue(newMesg);
						}
									
						//check if message timestamped
						if(newMesg != null && mesg.length() > (Integer.parseInt(length, 16) * 2) + 3) {
							// A timestamp is read when at least four hex digits follow the data:
							// for t1232ABCD1F40, mesg ABCD1F40 has length 8 > 2*2+3, so 1F40
							// becomes 8000.
							try {
								timestamp = Integer.parseInt(mesg.substring(Integer.parseInt(length) * 2, (Integer.parseInt(length)* 2) + 4), 16);
								newMesg.setTimestamp(timestamp);
							} catch(Exception e) {
								System.err.println(e);
								e.printStackTrace();
							}
						}

					}
				}
			} catch (IOException e1) {
			} catch (Exception e1) {
				// Other failures in a token are printed here and only that token is lost; I/O
				// errors in the catch above are dropped without output.
				System.err.println(e1);
				e1.printStackTrace();
			}

		  }
		  System.out.println("STOPPING READ!");
        }
    }
    
    /**
     * Sends each queued message as t or x followed by the message's toString text, then a carriage
     * return and O, all in one write.
     */
    private class CanbusWriter implements Runnable {
        OutputStream out;
        
        public CanbusWriter(OutputStream out) {
            this.out = out;
        }

        public CanbusMessage dequeue() {
            synchronized(CandapterPort.this) {
                if(txBuffer.size() > 0) {
                    return txBuffer.remove(0);
                }
            }
            return null;
        }
        
        public void run() {
            String outputMessage = "";
            CanbusMessage canbusMessage = null;
            while(stopPolling == false) {
                // The unlocked emptiness check only decides whether to try; dequeue checks again
                // under the monitor, and a null result just loops.
                if(!txBuffer.isEmpty()) {
                    canbusMessage = dequeue();
                    if(canbusMessage == null) {
                        continue;
                    }
                    outputMessage = canbusMessage.toString();
                    if(canbusMessage.isExtended()) {
                        outputMessage =  "x" + outputMessage;
                    } else {
                        outputMessage =  "t" + outputMessage;
                    }

                    try {
                        System.out.println("MESG TO BCAST: " + outputMessage + ".");
                        outputMessage = outputMessage + "\rO\r";
                        outputStream.write(outputMessage.getBytes());
                    
                    } catch(Exception e) {
					        e.printStackTrace();
                    }
                } else {
                    //avoid spinning the CPU while idle
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
