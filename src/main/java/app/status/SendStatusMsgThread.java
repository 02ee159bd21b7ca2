/*
 * Sends one status line to a single peer on its own thread, which starts as soon as the object is
 * built, so callers fire and forget. It first settles which address to use: the peer's cached
 * address, or else the one a ConnectionTest finds, which is stored back on the peer for later
 * sends. It then connects to the peer's status port and writes the line. Any failure is only
 * logged, together with the text and the peer.
 */
package app.status;

import app.structure.Peer;
import app.util.ConnectionTest;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendStatusMsgThread extends Thread {
	
	private Log log = LogFactory.getLog(SendStatusMsgThread.class);
	/**
	 * Connect timeout in milliseconds (30 seconds) passed to Socket.connect.
	 */
	private final int timeout = 30000; 
	private Peer peer;
	private String dataToSend;
	
	public SendStatusMsgThread(Peer peer, String dataToSend) {
		this.peer = peer;
		this.dataToSend = dataToSend;
		start();
	}
	
	public void run() {
		try {
			InetAddress address = peer.getAddressToUse();
			if(address == null) {
				// Only probes when no address is cached; storing the result on the peer lets later
				// sends to the same peer skip the probe.
				ConnectionTest testConnection = new ConnectionTest(peer);
				address = testConnection.testConnection();
				peer.setAddressToUse(address);
			}
			
			// The probe may also find nothing; throwing here sends that case to the IOException
			// log below instead of connecting to a null address.
			if(peer.getAddressToUse() == null) {
				throw new IOException();
			}
			
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(peer.getAddressToUse(), peer.getStatusPort()), timeout);
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			
			// The writer autoflushes on println, so the line goes out before the streams and
			// socket are closed.
			out.println(dataToSend);
			out.flush();
			out.close();
			sock.close();
			
		} catch(IOException ioe) {
			log.error("IOException", ioe);
			log.error("Couldnt send status msg, \"" + dataToSend + "\" to: " + peer.toString());
		} catch(Exception e) {
			log.error("Exception", e);	
			log.error("Couldnt send status msg, \"" + dataToSend + "\" to: " + peer.toString());
		}
	}
}
