/*
 * Integration tests for CandapterPort file replay, serial commands and CandapterServer, run
 * against external Python stub processes. A background thread collects every output line of the
 * port stub into received. Tests check what the port sent by waiting for exact lines there. The
 * server test reaches the second stub through TCP port 1665. Every wait polls every 100 ms up to
 * 50 times, about five seconds, and both stubs are destroyed after all tests.
 */
package canbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CandapterPort and CandapterServer against stubs/candapter.py, the stand-in adapter,
 * on the links that gnu.io.rxtx.SerialPorts names (one for the port, one for the server).
 */
public class CandapterPortTest {

    private static String portLink;
    private static String serverLink;
    private static Process portStub;
    private static Process serverStub;
    /**
     * Written by the reader thread and read by waitForLine, both synchronizing on the list itself.
     */
    private static List<String> received = new ArrayList<String>();

    @BeforeClass
    public static void startStubs() throws Exception {
        // The property must hold two paths separated by ':'; with fewer, links[1] throws and no
        // test runs.
        String[] links = System.getProperty("gnu.io.rxtx.SerialPorts").split(":");
        portLink = links[0];
        serverLink = links[1];
        portStub = startStub(portLink);
        serverStub = startStub(serverLink);
        // Only the port stub's output is read. redirectErrorStream means its error output lands in
        // received as well.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(portStub.getInputStream()));
        Thread readerThread = new Thread() {
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        synchronized (received) {
                            received.add(line);
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        // Daemon, so the thread blocked in readLine does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private static Process startStub(String link) throws Exception {
        // a link left by an earlier run would pass the wait below before the stub is ready
        new File(link).delete();
        Process stub = new ProcessBuilder("python3", "stubs/candapter.py", link).redirectErrorStream(true).start();
        // Waits at most 50 × 100 ms for the stub to create its link, then returns even if the link
        // never appeared.
        for (int i = 0; i < 50 && !new File(link).exists(); i++) {
            Thread.sleep(100);
        }
        return stub;
    }

    @AfterClass
    public static void stopStubs() {
        portStub.destroy();
        serverStub.destroy();
    }

    /**
     * Returns the first message seen within about five seconds, or null.
     */
    private static CanbusMessage waitForMessage(CandapterPort port) throws InterruptedException {
        CanbusMessage message = port.readMessage();
        for (int i = 0; i < 50 && message == null; i++) {
            Thread.sleep(100);
            message = port.readMessage();
        }
        return message;
    }

    @Test
    public void replaysFileDroppingBadFrames() throws Exception {
        File file = File.createTempFile("frames", ".txt");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        // good standard frame, ID over 7FF, zero length, even length for a standard frame,
        // error line, good extended frame, good frame with a timestamp
        writer.write("t1232AABB\nt8002AABB\nt1230\nt1232AABBC\ne1\nx1234ABCD3112233\nt4561F20EA5\n");
        writer.close();

        CandapterPort port = new CandapterPort();
        assertTrue(port.openFile(file.getPath()));
        port.startPolling();

        // Only the first, sixth and seventh lines produce messages, in file order. A frame without
        // a timestamp reports -1.
        CanbusMessage message = waitForMessage(port);
        assertEquals("1232AABB", message.toString());
        assertEquals(-1, message.getTimestamp());
        message = waitForMessage(port);
        assertEquals("1234ABCD3112233", message.toString());
        assertTrue(message.isExtended());
        message = waitForMessage(port);
        // "t4561F20EA5" splits into ID 456, length 1, data F2, and the last four hex digits 0EA5
        // as the timestamp.
        assertEquals(0x456, message.getId());
        assertEquals(1, message.getLength());
        assertEquals("F2", message.getStrAt(0, message.getLength()));
        assertEquals(0x0EA5, message.getTimestamp());
        // After a pause nothing more arrives, so the rejected lines were discarded rather than
        // delayed.
        Thread.sleep(300);
        assertNull(port.readMessage());
        port.closeCanbus();
    }

    @Test
    public void talksToAdapterOverSerialPort() throws Exception {
        // The link named in the property is expected among the listed ports.
        assertTrue(CandapterPort.getPorts().contains(portLink));

        CandapterPort port = new CandapterPort();
        assertTrue(port.openCanbus(portLink));
        // Both values come from the stub on the other end of the link.
        assertEquals("1.2.3", port.getVersionNumber());
        assertEquals("00001665", port.getSerialNumber());
        // Each setting below is expected later as a command line in the stub's output: S6, A1,
        // F001123 and M017ff.
        port.setBaudrate(6);
        port.setTimestamp(true);
        port.setFilter(0, 1, 0x123, false);
        port.setMask(1, 0x7ff, false);
        port.startPolling();
        port.writeMessage(new CanbusMessage(0x123, 2, "ABCD", false));

        CanbusMessage message = waitForMessage(port);
        assertNotNull(message);
        assertEquals("0C9", message.getStrId());
        assertEquals("1AF8000000000000", message.getStrAt(0, message.getLength()));
        // Timestamps were switched on, so the received frame's timestamp is not -1.
        assertTrue(message.getTimestamp() >= 0);
        // The written message shows up as "t", then ID, length and data.
        assertTrue(waitForLine("t1232ABCD"));
        port.closeCanbus();

        // closeCanbus is expected to send C. The setting lines are checked after the close, since
        // all of them were sent before it.
        assertTrue(waitForLine("C"));
        assertTrue(waitForLine("S6"));
        assertTrue(waitForLine("A1"));
        assertTrue(waitForLine("F001123"));
        assertTrue(waitForLine("M017ff"));
    }

    /**
     * Checks under the same lock the reader thread uses, and gives up after about five seconds.
     */
    private static boolean waitForLine(String line) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            synchronized (received) {
                if (received.contains(line)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void doesNotOpenUnknownPort() {
        // An unknown path yields false rather than an exception.
        assertFalse(new CandapterPort().openCanbus("/dev/no-such-port"));
    }

    @Test
    public void closesPortThatWasNeverPolled() throws Exception {
        CandapterPort port = new CandapterPort();
        // The file path is relative to the working directory. A port opened but never polled must
        // still close its stream, so the read afterwards has to throw IOException.
        assertTrue(port.openFile("sampledata.txt"));
        port.closeCanbus();
        try {
            port.getInputStream().read();
            fail("stream still open");
        } catch (IOException e) {
        }
    }

    /**
     * Retries because the server thread may not be listening yet, and returns null after about
     * five seconds. The 2 s read timeout makes a missing reply fail readLine instead of hanging.
     */
    private static Socket connect() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", 1665);
                socket.setSoTimeout(2000);
                return socket;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        return null;
    }

    /**
     * The timeout bounds the whole test, including the final run() that is expected to return.
     */
    @Test(timeout = 20000)
    public void serverBridgesTcpClientToAdapter() throws Exception {
        CandapterPort port = new CandapterPort();
        assertTrue(port.openCanbus(serverLink));
        Thread server = new Thread(new CandapterServer(port));
        server.setDaemon(true);
        server.start();

        Socket socket = connect();
        OutputStream out = socket.getOutputStream();
        // Commands end in a carriage return, and the version reply comes back as one line.
        out.write("V\r".getBytes());
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        assertEquals("V010203", in.readLine());
        // go while the bus is open, right after a frame: the next client keeps getting frames
        out.write("O\r".getBytes());
        // Skips any other lines until the first frame.
        while (!in.readLine().startsWith("t")) {
        }
        socket.close();

        // The new client gets frames without sending O, which shows that the bus stayed open after
        // the first client left.
        socket = connect();
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        for (int i = 0; i < 10; i++) {
            assertNotNull(in.readLine());
        }
        // C is sent before the socket closes.
        socket.getOutputStream().write("C\r".getBytes());
        socket.close();

        // a second server finds the port taken and returns
        new CandapterServer(port).run();
    }
}
