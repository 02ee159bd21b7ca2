/*
 * Sleeps for countdownTime, 10 seconds by default, on its own thread, then asks CommsManager to
 * start a GENERAL_ELECTION. If it is interrupted first, it skips the election and just logs its
 * end.
 */
package app.status;

import app.comms.CommsManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ElectionTimeout extends Thread{
	private Log log = LogFactory.getLog(ElectionTimeout.class);
	static final long DEFAULT_COUNTDOWN_TIME = 10000l;
	//default 10 s
	private long countdownTime = DEFAULT_COUNTDOWN_TIME;
	
	public void run(){
		log.info("Event: Countdown event has just started");
		try{
			sleep(countdownTime);
			log.info("Has reach the time for General Election");
			//if there is timeout for counting down, a new General Election will be started
			CommsManager.getInstance().startElection("GENERAL_ELECTION");
		}catch(InterruptedException ie){
		}catch(Exception e){
			log.error("Exception",e);
		}
		
		log.info("Event: Countdown event has just end");
	}
	
	public void stopEvent(){
		// The isAlive check makes stopEvent a no-op before start or after the countdown has
		// finished.
		if(isAlive())
			interrupt();
	}
}
