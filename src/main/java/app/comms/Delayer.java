package app.comms;

import app.status.StatusManager;
import app.structure.Message;

import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Delayer {
	private static Delayer delayer;
	
	private Log log = LogFactory.getLog(Delayer.class);
	private Vector<Message> msgStorage;
	private AtomicBoolean lock;
	
	private Delayer(){
		msgStorage = new Vector<Message>();
		lock = new AtomicBoolean(false);
	}
	
	public static synchronized Delayer getInstance(){
		if(delayer == null){
			delayer = new Delayer();
		}
		return delayer;
	}
	
	public void storeDelayedMsg(Message msg){
		this.msgStorage.add(msg);
	}
	
	public boolean isDelayed(){
		return lock.get();
	}
	
	/**
	 * compareAndSet keeps the call idempotent; a second call while already delayed changes
	 * nothing.
	 */
	public void delayMsgSent(){
		lock.compareAndSet(false, true);
	}
	
	public void freeDelay(){
		// Only the call that moves the flag from true to false resends, so stored messages are
		// flushed once even when several callers free the delay together.
		if(lock.compareAndSet(true, false)){
			// Go ahead and free up the delay
			resendMsgInStorage();
		}
	}
	
	private void resendMsgInStorage(){
		if(msgStorage.size() > 0){
			log.info("Trying to resend all delayed msg");
		}
		
		boolean hasMsgSent = false;
		
		// The direction is chosen once from the current root status and applies to every stored
		// message. A copy is walked, so a message stored meanwhile waits for the next free.
		if(StatusManager.getInstance().isRoot()){
			// Root, go forward down
			ListIterator<Message> msgIter = new Vector<Message>(msgStorage).listIterator();
			while(msgIter.hasNext()){
				Message msg = msgIter.next();
				msg.setForwardType("FORWARD_DOWN");
				CommsManager.getInstance().forwardDown(msg);
				
				msgStorage.remove(msg);
				
				hasMsgSent = true;
			}
			
		} else {
			// Not root, go forward up
			ListIterator<Message> msgIter = new Vector<Message>(msgStorage).listIterator();
			while(msgIter.hasNext()){
				Message msg = msgIter.next();
				msg.setForwardType("FORWARD_UP");
				CommsManager.getInstance().forwardUp(msg);
				
				msgStorage.remove(msg);
				
				hasMsgSent = true;
			}
		}
		
		if(hasMsgSent){
			log.info("Messages DID resent");
			System.gc();
		}
	}
}
