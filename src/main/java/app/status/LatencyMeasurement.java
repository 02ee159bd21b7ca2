/*
 * Runs a background loop, started by the constructor, that times a round trip to the measured
 * peer's status port in milliseconds. It does this once, then again after each 150-second pause.
 * Each result is blended into measuredLatency under lock, and a failed attempt sets the value to
 * -1. getMeasuredLatency blocks its caller until the first result exists, or until stopMeasuring
 * wakes it.
 */
package app.status;

import app.config.AppConfig;
import app.structure.Message;
import app.structure.Peer;
import app.util.ConnectionTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LatencyMeasurement extends Thread {
	private Log log = LogFactory.getLog(LatencyMeasurement.class);
	/**
	 * Applies only to connecting. The read that waits for the reply has no timeout.
	 */
	private final int TIME_OUT = 30000;
	/**
	 * Pause in milliseconds between measurements, taken after success and after failure alike.
	 */
	private final int LATENCY_MEASURE_DELAY = 150000;
	private Peer measuredPeer;
	/**
	 * The lock is this measurement's own object, never reassigned, so every synchronized block
	 * uses the same monitor and only this measurement's results wake its readers.
	 */
	private Object  lock;
	/**
	 * Becomes true after the first attempt, whether it succeeded or failed, so later readers no
	 * longer wait.
	 */
	private boolean hasAcquiredBefore;
	private double measuredLatency;	
	private boolean interrupted;
	/**
	 * Weight given to the newest sample in the exponential smoothing.
	 */
	double expSmoothingParam = 0.2;
	
	public LatencyMeasurement(Peer peer){
		measuredPeer = peer;
		lock = new Object();
		
		hasAcquiredBefore = false;
		interrupted = false;
		start();
	}
	
	public void stopMeasuring(){
		// The loop checks this flag only after its current measurement and sleep, so the thread
		// can run for up to LATENCY_MEASURE_DELAY more.
		interrupted = true;

		synchronized(lock){
			// Wakes readers blocked in getMeasuredLatency so they do not wait for a result that
			// may never come.
			lock.notifyAll();
		}
	}
	
	public void run(){
		log.debug("Latency Measurement on process");
		
		while(!interrupted){
			try{
				
				double currLatency = acquireLatency();
				
				synchronized(lock){
					if(!hasAcquiredBefore){
						measuredLatency = currLatency;
						hasAcquiredBefore = true;
					}
					else{
						// Example: with a stored 100 and a new sample of 200, the result is
						// 0.8*100 + 0.2*200 = 120.
						measuredLatency = (1-expSmoothingParam)*measuredLatency+ expSmoothingParam*currLatency;
					}
					lock.notifyAll();
				}
			}catch(IOException ie){
				log.error("IOException",ie);
				synchronized(lock){
					if(!hasAcquiredBefore){
						hasAcquiredBefore = true;
					}
					
					// The -1 marks the peer as unreachable. LatencyPoolThread treats any negative
					// latency this way and drops the link.
					measuredLatency = -1;
					
					lock.notifyAll();
				}
			}
			
			try{
				Thread.sleep(LATENCY_MEASURE_DELAY);
			}catch(InterruptedException ie){
				// An interrupt during the pause ends the loop.
				interrupted = true;
			}
		}
	}
	
	private double acquireLatency() throws IOException{
		//getAddressToUse might return null if the address has not been verified
		InetAddress address = measuredPeer.getAddressToUse();
		// With no chosen address yet, a connection test picks one and stores it on the peer. The
		// result may be null.
		if(address == null){
			ConnectionTest testConnection = new ConnectionTest(measuredPeer);
			address = testConnection.testConnection();
			measuredPeer.setAddressToUse(address);
		}
		// Checks the peer again so that a null test result throws IOException, which run turns
		// into -1.
		if(measuredPeer.getAddressToUse()==null){
			throw new IOException();
		}
		
		//actual measurement happen only at this point
		Socket sock = new Socket();
		try{
			sock.connect(new InetSocketAddress(measuredPeer.getAddressToUse(), measuredPeer.getStatusPort()), TIME_OUT);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			
			// Timing starts after the connect, so the time spent connecting is not counted. Only
			// the send and the wait for the first reply character are measured.
			long start = System.currentTimeMillis();
			
			out.println(new Message("NO_FORWARD", AppConfig.getInstance().getId(), "LATENCY_MEASURE", "").toString());
			out.flush();
			//this statement will block
			in.read();
			long end = System.currentTimeMillis();
			
			in.close();
			out.close();
			
			return calculateMeasuredLatency(start, end);
		}finally{
			// closed on failure too, so a failed measurement leaves no socket open
			sock.close();
		}
	}
	
	/**
	 * Plain difference in milliseconds, widened to double. Example: start 1000, end 1042 gives
	 * 42.0.
	 */
	public static double calculateMeasuredLatency(long start, long end){
		return end-start;
	}
	
	/**
	 * Returns at once after the first result. The value may be -1 when the latest attempt failed.
	 */
	public double getMeasuredLatency(){
		try{
			synchronized(lock){
				if(!hasAcquiredBefore){
					lock.wait();
				}
			}
		}catch(InterruptedException ie){
			log.error("InterruptedException",ie);
		}
		
		return measuredLatency;
	}

	public Peer getMeasuredPeer(){
		return measuredPeer;
	}
}
