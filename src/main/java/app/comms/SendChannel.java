/*
 * Keeps one outgoing TCP connection to a remote peer and sends queued text lines over it from its
 * own thread. The constructor connects, starts a helper thread that watches the inbound side, and
 * then starts the sending loop, so put can be called as soon as the object exists. Callers hand
 * lines to put, and the loop takes them off an unbounded queue and writes each one. The
 * interrupted flag is shared by the loop, stopSending and the helper thread. When the flag is set,
 * the loop stops and closes the writer and the socket.
 */
package app.comms;

import app.util.FileOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendChannel extends Thread{
	private Log log = LogFactory.getLog(SendChannel.class);
	/**
	 * Poll timeout in seconds. It makes the loop recheck the interrupted flag at least every 30
	 * seconds even when nothing is queued.
	 */
	private static final int timeToWait = 30;
	private InetAddress ip ;
	private int commPort;
	private LinkedBlockingQueue<String> queue;
	private Socket sock;
	private PrintWriter out;
	private String hisIP;
	private int myPort;
	/**
	 * Volatile because it is written by the reader thread and by callers of stopSending while the
	 * sending thread reads it.
	 */
	private volatile boolean interrupted;
	
	public SendChannel(InetAddress ip, int commPort) throws IOException {
		this.ip = ip;
		this.commPort = commPort;
		queue = new LinkedBlockingQueue<String>();
		sock = new Socket();
		// Connects with no timeout, so the constructor blocks until the connection succeeds or
		// throws.
		sock.connect(new InetSocketAddress(ip, commPort));
		hisIP = sock.getInetAddress().getHostAddress();
		myPort = sock.getLocalPort();
		out = new PrintWriter(sock.getOutputStream(), true);
		
		startReadThread();
		start();
	}

	public void run(){
		
		log.info("SendChannel (" + myPort + ") STARTS for " + hisIP + ":" + commPort);
		FileOutput.getInstance().logToFile("structure.log", "SendChannel (" + myPort + ") STARTS for " + hisIP + ":" + commPort);
		
		while(!interrupted){
			try{
				// The poll returns null on timeout, and the loop then goes back to check the flag.
				String data = queue.poll(timeToWait, TimeUnit.SECONDS);
				if(data!=null){
					directSending(data);
				}
				
			}catch(InterruptedException ie){
				log.error("InterruptedException",ie);
				// Any failure while waiting or writing ends the channel. Lines still in the queue
				// are not sent.
				stopSending();
				
			}catch(Exception e){
				log.error("Exception",e);
				stopSending();
			}
		}
		
		try{
			out.close();
			sock.close();
		}catch(IOException ioe){
			log.error("IOException",ioe);
		}
		
		log.info("SendChannel (" + myPort + ") ENDS for " + hisIP + ":" + commPort);
		FileOutput.getInstance().logToFile("structure.log", "SendChannel (" + myPort + ") ENDS for " + hisIP + ":" + commPort);
	}
	
	/**
	 * Writes data to socket connected to remote peer
	 * @param data
	 */
	private void directSending(String data){
		out.println(data);
		out.flush();
	}
	
	/**
	 * Starts a thread that stops the sending once the remote side closes the connection
	 */
	public void startReadThread(){
		//The whole purpose of this thread is just to make sure the connection has not been closed
		//by the other side
		Thread readThread = new Thread(){
			public void run(){
				BufferedReader in;
				try{
					in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
					
					// blocks until a line arrives, the stream ends or an exception is thrown
					in.readLine();
				}catch(IOException io){
					
				}
				
				// Reached on the first inbound line, on end of stream, or on an IOException. Each
				// of these ends the sending loop.
				log.info("Sending Thread (" + myPort + ") ends by rcving side");
				FileOutput.getInstance().logToFile("structure.log", "Sending Thread (" + myPort + ") ends by rcving side");
				stopSending();
			}
		};
		
		readThread.start();
	}
	
	/**
	 * Only sets the flag. The loop sees it after its current poll, which can take up to timeToWait
	 * seconds, and then closes the socket.
	 */
	public void stopSending(){
		interrupted = true;
	}
	
	public void put(String data){
		try{
		// The queue is unbounded, so this does not wait for space.
		queue.put(data);
		log.debug("(" + myPort + ")Data: " + data +", put in Send Buffer of commPort: "+ commPort);
		}catch(InterruptedException ie){
			log.error("InterruptedException",ie);
		}
	}
}
