/*
 * Accepts connections on the status port in a loop and hands each one to its own StatusHandler
 * thread. The loop runs until stopListening clears the flag and closes the server socket, or until
 * an error other than an accept timeout occurs.
 */
package app.status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusListener extends Thread {
	
	private Log log = LogFactory.getLog(StatusListener.class);
	/**
	 * Accept timeout in milliseconds (5 minutes); each timeout returns control to the outer loop,
	 * so the flag is read again at least that often.
	 */
	private final int TIMEOUT = 300000;
	/**
	 * Volatile because stopListening is called from other threads while run reads these fields.
	 */
	private volatile boolean isListening;
	private volatile ServerSocket server;
	private int port;
	
	public StatusListener(int port) {
		this.port = port;
		isListening = true;
		start();
	}
	
	public void run() {
		log.info("Status Server starts");
		try {
			server = new ServerSocket();
			server.bind(new InetSocketAddress(port));
			server.setSoTimeout(TIMEOUT);
			
			while(isListening) {
				try {
					Socket sock = null;
					// Each StatusHandler starts itself in its constructor, so this loop goes
					// straight back to accept.
					while((sock = server.accept()) != null) {
						new StatusHandler(sock);
					}
				} catch(SocketTimeoutException ste) {
					log.debug("SocketTimeoutException", ste);
				} catch(Exception e) {
					log.error("Exception", e);
					stopListening();
				}
			}
		} catch(Exception e) {
			log.error("Exception", e);
			stopListening();
		} 
		log.info("Status Server ends");
	}
	
	/**
	 * Closing the server socket ends a waiting accept and frees the port.
	 */
	public void stopListening() {
		isListening = false;
		try {
			if(server != null) {
				server.close();
			}
		} catch(IOException ioe) {
			log.error("IOException", ioe);
		}
	}

}
