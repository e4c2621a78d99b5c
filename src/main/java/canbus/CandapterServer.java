/*
 * Bridges the adapter's raw streams to one TCP client on port 1665: bytes from the client go to
 * the local output and bytes from the local input go to the client. Clients are served one at a
 * time, and the shared volatile stopPolling flag, set by either relay on end of stream or error,
 * ends both relays and returns the loop to accept.
 */
package canbus;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class CandapterServer implements Runnable {
    
    InputStream localInputStream = null;
    OutputStream localOutputStream = null;
    volatile boolean stopPolling = false;
    
    Thread candapterThread = null;
    Thread tcpThread = null;
    
    public void setLocalInputStream(InputStream localInputStream) {
       this.localInputStream = localInputStream;
    }
    
    public void setLocalOutputStream(OutputStream localOutputStream) {
        this.localOutputStream = localOutputStream;
    }

    /**
     * Takes the port's streams at construction, so the port must already be open; later stream
     * changes need the setters.
     */
    public CandapterServer(CandapterPort candapterPort) {
        this(candapterPort.getInputStream(), candapterPort.getOutputStream());
    }

    public CandapterServer(InputStream inputStream, OutputStream outputStream) {
        localInputStream = inputStream;
        localOutputStream = outputStream;
    }
    
    public void run()
    {
    	ServerSocket serverSocket = null;
        
        // Without a local input there is nothing to relay, so no socket is opened.
        if(localInputStream == null) {
            return;
        }

        try
        {
            serverSocket = new ServerSocket(1665);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }

        while(true)
        {
        	System.out.println("WAITING FOR NEW CLIENT");
        	try
        	{
                Socket clientSocket = serverSocket.accept();
                InputStream tcpInputStream = clientSocket.getInputStream();
                OutputStream tcpOutputStream = clientSocket.getOutputStream();
               
                System.out.println("CLIENT CONNECTED!!");

                ReaderThread tcpReader = new ReaderThread(tcpInputStream, localOutputStream, "TCP");
                ReaderThread candapterReader = new ReaderThread(localInputStream, tcpOutputStream, "LOCAL");
			 
                tcpThread = new Thread(tcpReader);
                candapterThread = new Thread(candapterReader);

                // Cleared before the relays start; the thread then spins until a relay sets it,
                // since isConnected stays true for a socket that was once connected, even after it
                // closes.
                stopPolling = false;

                tcpThread.start();
                candapterThread.start();

                while(clientSocket.isConnected() && stopPolling == false);
            } catch(Exception e) {
	           System.err.println(e);
	           e.printStackTrace();
	        }

            stopPolling = true;

            try {
                Thread.sleep(50);
                // a new client gets the local stream only once the last reader has let go of it
                if(candapterThread != null) {
                    candapterThread.join();
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Copies whatever each read returns, up to 1024 bytes, and flushes at once; end of stream or
     * any exception sets the shared flag, which stops the partner relay once its own read returns.
     */
    private class ReaderThread implements Runnable {
        OutputStream out;
        InputStream in;
        public String name = "";

        public ReaderThread(InputStream in, OutputStream out, String name) {
            this.out = out;
            this.in = in;
            this.name = name;
        }

        @Override
        public void run() {
            byte[] byteStream;
            int bytesRead = 0;
            System.out.println("THREAD STARTED:" + name);
            // A null output ends the relay at once, as when no local output stream was given.
            while(stopPolling == false && out != null) {
                bytesRead = 0;
                try {
                    byteStream = new byte[1024];
                    bytesRead = in.read(byteStream);
                    if(bytesRead > 0) {
                        System.out.println("READ FROM " + name + ": " + bytesRead);
                        out.write(byteStream, 0, bytesRead);  
                        out.flush();
                    } else if(bytesRead < 0) {
                        stopPolling = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();  
                    stopPolling = true;
                }
            }
            System.out.println("THREAD STOPPING: " + name);
        }
    }
    
}
