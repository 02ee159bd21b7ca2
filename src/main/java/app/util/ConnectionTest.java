/*
 * Finds the first address of a peer that accepts a TCP connection on its status port, trying the
 * peer's addresses in the order its set returns them and giving null when none of them answers.
 */
package app.util;

import app.structure.Peer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionTest {

	private Log log = LogFactory.getLog(ConnectionTest.class);
	
	private final int timeout = 30000; //milliseconds
	private Peer peerToTest;
	
	public ConnectionTest(Peer peerToTest){
		this.peerToTest = peerToTest;
	}
	
	public InetAddress testConnection(){
		Iterator<InetAddress> iter = peerToTest.getAvailableIP().iterator();
		
		while(iter.hasNext()){
			Socket sock = new Socket();
			try{

				InetAddress address = iter.next();
				// Each attempt waits up to the 30000 ms timeout, and any exception, such as a
				// refusal or a timeout, moves on to the next address.
				sock.connect(new InetSocketAddress(address, peerToTest.getStatusPort()), timeout);
				sock.close();
				return address;
			}catch(Exception e){
				//this connection to this InetAddress failed, try the next one.
			}
		}
		
		
		return null;
		
	}
	
	
	
	
}
