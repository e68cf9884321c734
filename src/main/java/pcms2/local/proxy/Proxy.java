/*
 * Runs a TCP relay. The constructor starts a fixed number of Redirector worker threads, then
 * listen() accepts clients forever on the calling thread. For each client it opens a connection to
 * the redirect host and pushes two StreamPairs onto the shared queue, one per direction. Workers
 * pop pairs and copy bytes until end of stream or an error, then close both streams. A pair holds
 * its worker for the whole copy, so each live connection ties up two workers.
 */
package pcms2.local.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import pcms2.framework.util.collections.Queue;

public class Proxy {   
    /**
     * Milliseconds. On the listening socket, accept gives up after this long with an IOException
     * and the loop waits again. On both relayed sockets, a read idle this long fails and ends that
     * direction.
     */
    private static final int SO_TIMEOUT = 10000; 
    Queue queue;
    String redirectHost;
    int redirectPort;
    int listenPort;
    
    /**
     * Never returns normally once listening starts; it returns only if binding the listen port
     * fails. Workers are started before any connection is queued.
     */
    public Proxy(int listenPort, String redirectHost, int redirectPort, int threads) {
        this.redirectHost = redirectHost;
        this.redirectPort = redirectPort;
        this.listenPort = listenPort;
        System.out.println("Redirecting to "+redirectHost+":"+redirectPort);
        queue = new Queue();
        for(int i = 0; i < threads; i++) {
            Thread t = new Thread(new Redirector());
            t.start();
        }
        listen();
    }
    
    public void listen() {
        ServerSocket serverSocket = null;
        try {            
            serverSocket = new ServerSocket(listenPort);
            serverSocket.setSoTimeout(SO_TIMEOUT);
        } catch (IOException e) {
        	System.out.println("Cannot listen on port "+listenPort);
        	e.printStackTrace();
        	return;
        }
    	System.out.println("Listening on port "+listenPort+"...");
        for(;;) {
            InputStream clientIn, serverIn;
            OutputStream clientOut, serverOut;            
            {
	            Socket s;
	            try {
	            	s = serverSocket.accept();	                
                    // Reset on each iteration so that the cleanup below closes only streams opened
                    // for this client. The reset also gives the variables a definite value for the
                    // compiler.
                    clientIn = serverIn = null;
                    clientOut = serverOut = null;
	            } catch (IOException e) {
	                continue;
	            }
                
                try {
                    s.setSoTimeout(SO_TIMEOUT);
                    System.out.println("Accepted connection from " + 
                            s.getInetAddress().getHostAddress() + ":" + s.getPort());
                    
                    clientIn = s.getInputStream();
                    clientOut = s.getOutputStream();

                    // From here s refers to the outbound socket. The client socket stays reachable
                    // only through its streams, and closing those closes it.
                    s = new Socket(redirectHost, redirectPort);
                    s.setSoTimeout(SO_TIMEOUT);
                    serverIn = s.getInputStream();
                    serverOut = s.getOutputStream();
                } catch (IOException e) {
                    System.out.println("IOError while processing request");
                    if(clientIn != null) try {clientIn.close();} catch(IOException e1) {}
                    if(serverOut != null) try {serverOut.close();} catch(IOException e1) {}
                    if(serverIn != null) try {serverIn.close();} catch(IOException e1) {}
                    if(clientOut != null) try {clientOut.close();} catch(IOException e1) {}
                    continue;
                }
            }
            
            // The two directions are queued independently, so different workers may serve them in
            // either order.
            queue.push(new StreamPair(clientIn, serverOut, "Client->Server"));
            queue.push(new StreamPair(serverIn, clientOut, "Server->Client"));
        }
    }
    
    public class Redirector implements Runnable {
    	private static final int BUFFER_SIZE = 65536;
    	/**
    	 * Each worker has one buffer and reuses it across pairs, because a Redirector runs on a
    	 * single thread.
    	 */
    	private final byte[] buffer = new byte[BUFFER_SIZE];

		public void run() {
            for(;;) {
            	// Thread.interrupted is static and clears the flag as it reports it.
            	if(Thread.currentThread().interrupted()) {
            		return;
            	}
                StreamPair pair = null;
                try {
                    pair = (StreamPair) queue.pop();
                } catch (InterruptedException e) {
                	Thread.currentThread().interrupt();
                    return;
                }
            
                InputStream is = pair.inputStream;
                OutputStream os = pair.outputStream;
                try {
                	int read;
					// Copies in chunks of up to 64 KiB. read returns -1 only at end of stream.
					while((read = is.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
									
                    System.out.println("Redirecting "+pair.description+" comleted.");
                } catch(IOException e) {
                    e.printStackTrace();
	            } finally {
	                try {
	                    // Closing a socket stream closes its socket. Finishing one direction
	                    // therefore also ends the opposite one, whose next read or write fails.
	                    is.close();
	                } catch(IOException e) {}
	                
	                try {
	                    os.close();
	                } catch(IOException e) {}
	            }
            }
        }       
    }
    
    private static class StreamPair {
        public final InputStream inputStream;
        public final OutputStream outputStream;
        public final String description;
        
        public StreamPair(InputStream inputStream, OutputStream outputStream, String description) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.description = description;
        }
    }
    
    /**
     * The arguments are listen port, redirect host, redirect port and worker count. A non-numeric
     * port or count makes parseInt throw NumberFormatException.
     */
    public static void main(String[] args) {
    	if(args.length < 4) {
    		System.out.println("Usage \"java pcms2.local.proxy.Proxy "+
    				"<listen-port> <redirect-host> <redirect-port> <thread-number>\"");
    		return;
    	}
        new Proxy(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
    }
}
