/*
 * Runs a thread, started by the constructor, that calls updateLatency and then sleeps 30 seconds,
 * repeating until interrupted. updateLatency reads every LatencyMeasurement held by StatusManager
 * and adds or removes the link from this peer to the measured peer. It also forwards an
 * UPDATE_PEER_LINK message for every measured peer, whether or not the peer is reachable. The
 * method is static synchronized, so it takes the class lock and calls from different threads run
 * one at a time.
 */
package app.status;

import app.comms.CommsManager;
import app.config.AppConfig;
import app.structure.Message;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Periodically updates the links to all measured peers with their latest latency
 * and forwards the updates to the other peers
 */
public class LatencyPoolThread extends Thread{
	private Log log = LogFactory.getLog(LatencyPoolThread.class);
	private final long UPDATE_INTERVAL = 30000;
	
	public LatencyPoolThread(){
		start();
	}
	
	/**
	 * Can block on getMeasuredLatency for any peer whose first measurement has not finished.
	 */
	public synchronized static void updateLatency(){
		Vector<String> toRemove = new Vector<String>();
		String source_id = AppConfig.getInstance().getId();
		Collection<LatencyMeasurement> set = StatusManager.getInstance().getLatMeasureMap();
		Iterator<LatencyMeasurement> iter = set.iterator();
		while(iter.hasNext()){
			LatencyMeasurement latMeasurement = iter.next();
			double lat = latMeasurement.getMeasuredLatency();
			// Cost is one hundredth of the latency. For example, 100 ms gives a cost of 1.0.
			double cost = 0.01 * lat;
			String dest_id = latMeasurement.getMeasuredPeer().getId();
			
			// Comma-separated source id, destination id, cost and latency, for example
			// "A,B,1.0,100.0".
			String toSend = source_id+","+dest_id+","+cost+","+lat;

			Log log = LogFactory.getLog(LatencyPoolThread.class);
			log.debug("add/update link: " + toSend);
			if(lat < 0){
				//a negative latency marks an unreachable peer
				StatusManager.getInstance().removePeerLink(source_id, dest_id);
				toRemove.add(latMeasurement.getMeasuredPeer().getId());
			}
			else{
				StatusManager.getInstance().addPeerLink(source_id, dest_id, cost, lat);
			}
			
			CommsManager.getInstance().sourceForward(new Message("NO_FORWARD", source_id, "UPDATE_PEER_LINK", toSend), true);
		}
		
		// Measurements for unreachable peers are removed only after the loop, so the collection
		// being iterated is not changed during the walk.
		Iterator<String> iterR = toRemove.iterator();
		while(iterR.hasNext()){
			StatusManager.getInstance().removeLatMeasureThread(iterR.next());
		}
	}
	
	public void run(){
		boolean interrupted = false;
		while(!interrupted){
			updateLatency();
			try{
				Thread.sleep(UPDATE_INTERVAL);
			}catch(InterruptedException ie){
				// An interrupt during the sleep ends the loop after the current update.
				interrupted = true;
				log.error("InterruptedException",ie);
			}
		}
	}
}
