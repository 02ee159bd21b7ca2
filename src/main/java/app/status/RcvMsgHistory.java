package app.status;

import app.structure.Message;
import app.structure.SimpleCircularList;

/**
 * Encapsulates a circular list that stores every incoming message
 * <code>app.structure.SimpleCircularList</code>
 *
 */
public class RcvMsgHistory {
	/**
	 * Once 1000 messages are stored, older ones are overwritten, so duplicates older than that are
	 * no longer detected.
	 */
	private final int capacity = 1000;
	private SimpleCircularList<Message> history;
	private static RcvMsgHistory rcvMsgHistory;
	
	private RcvMsgHistory(){
		history = new SimpleCircularList<Message>(capacity);
		
	}
	
	/**
	 * getInstance is not synchronized; concurrent first use could create two instances.
	 */
	public static RcvMsgHistory getInstance(){
		if(rcvMsgHistory==null){
			rcvMsgHistory = new RcvMsgHistory();
		}
		return rcvMsgHistory;
	}
	
	/**
	 * Stores Message msg to the end of the circular list if the limit (by private var capacity) is not reach, otherwise, the 
	 * oldest of the list is overwritten
	 * @param msg
	 */
	public synchronized void store(Message msg){
		history.add(msg);
	}
	
	/**
	 * Checks if the list contains this message
	 * @param msg
	 * @return
	 */
	public synchronized boolean contains(Message msg){
		return history.contains(msg);
	}
	
}
