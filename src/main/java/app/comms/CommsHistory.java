/*
 * Decides when a received multicast message may be delivered, using a vector of per-node sequence
 * counts held by one shared instance. rcvMsg delivers a message only when it is the next one from
 * its source and its sender had seen no more of any other known node than this node has. Otherwise
 * the message is parked in msgOutOfSeq and requests go out for the gaps. Each delivery runs
 * doUpdate, which releases parked messages that have become deliverable. stampOwnMessage numbers
 * outgoing messages and stores them with the delivered ones, so getMessage can answer requests.
 * State strings are id~seq entries joined by |.
 */
package app.comms;

import app.config.AppConfig;
import app.status.StatusManager;
import app.structure.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommsHistory {

	/**
	 * Created lazily by getInstance; the constructor reads this node's id from AppConfig, so that
	 * config must be ready before the first call.
	 */
	private static CommsHistory history;
	private Log log = LogFactory.getLog(CommsHistory.class);
	
	/**
	 * Holds the highest sequence number taken in for each node id. A missing entry reads as 0
	 * through getState, and 0 is how the code marks a node as unknown; this node starts at 0.
	 */
	private Map<String, Integer> stateVector;
	/**
	 * Stores messages as strings so getMessage can rebuild them when answering requests.
	 */
	private Map<String, Map<Integer,String>> msgAccepted; // source, msgLocalSeqNo, message
	
	/**
	 * Holds early arrivals per source until doUpdate can deliver them; askForMsg checks here so
	 * that parked numbers are not requested again.
	 */
	private Map<String, Map<Integer,String>> msgOutOfSeq;  // source, msgLocalSeqNo, message
	
	private String myId;
	
	private MsgTracker tracker;
	
	private CommsHistory(){
		stateVector = Collections.synchronizedMap(new HashMap<String, Integer>());
		msgAccepted = Collections.synchronizedMap(new HashMap<String, Map<Integer,String>>());
		msgOutOfSeq = Collections.synchronizedMap(new HashMap<String, Map<Integer,String>>());
		myId = AppConfig.getInstance().getMe().getId();
		addState(myId, 0);
		tracker = new MsgTracker();
	}
	
	public static synchronized CommsHistory getInstance(){
		if(history == null){
			history = new CommsHistory();
		}
		
		return history;
	}
	
	/**
	 * Returns the messages this call delivered, in order: the received one first, then any parked
	 * ones it released. An empty list means nothing could be delivered yet.
	 */
	public synchronized List<Message> rcvMsg(Message msg){
		Vector<Message> toReturn = new Vector<Message>();
		
		String states = msg.getStates().trim();
		
		if(states.equals("")){
			log.info("No States found");
			return toReturn;
		}
		
		String sourceId = msg.getSourceId();
		int msgLocalSeqNo = msg.getLocalSeqNo();
		
		if(sourceId.equals(myId)){
			log.debug("Own Message Found");
			return toReturn;
		}
		
		// Accepts without the causal check and takes the message's number as the source's state.
		// For example, first seeing seq 5 from B sets B to 5, so a later seq 3 from B lands in the
		// diff <= 0 case.
		if(getState(sourceId) == 0){ // if State not found of source, just accept it now
			log.info("Accepting Msg from unknown source: " + sourceId + ", msgLocalSeqNo: "
					+ msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
			acceptMsg(msg);
			
			addState(sourceId, msgLocalSeqNo);
			toReturn.add(msg);
			
			// do update
			toReturn.addAll(doUpdate());
			
			askUnknownStateMsg(sourceId, states);
			
			return toReturn;
		}
		
		// A diff of 1 is the next expected message and 0 or less was already taken; for example,
		// state 2 and seq 5 give a gap of diff 3.
		int diff = msgLocalSeqNo - getState(sourceId);
		
		if(diff <= 0){
			log.debug("Ignore Msg");
			return toReturn;
		}
		
		if(diff == 1 && stateInSynch(sourceId, states)){ // diff must be equal to 1 && states must be in synch
			log.info("Message in Synch with my state vector. sourceId: " + sourceId + ", msgLocalSeqNo: "
					+ msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
			
			// free up delay
			log.info("I m freeing the delay - rcvMsg");
			Delayer.getInstance().freeDelay();
			
			acceptMsg(msg);
			addState(sourceId, msgLocalSeqNo);
			toReturn.add(msg);
			
			// do update
			toReturn.addAll(doUpdate());
			
			// Send Unknown State Req
			askUnknownStateMsg(sourceId, states);
			
			return toReturn;
		}
		
		// Msg lost synch with state vector
		
		log.warn("Message lost synch with my state vector. sourceId: " + sourceId + ", msgLocalSeqNo: "
				+ msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
		
		// Reached on a gap or an unmet dependency. The message is parked before askForMsg runs;
		// since stampOwnMessage makes the sender's own entry in states equal the message's number,
		// that number is found parked and left out of the request.
		Delayer.getInstance().delayMsgSent(); // Delay sending msg
		
		addMsgToOutOfSeq(msg);
		askForMsg(sourceId, states); // ask for missing Msg
		
		// Send Unknown State Req
		askUnknownStateMsg(sourceId, states);
		
		// do not add into message accepted
		
		return toReturn;
	}
	
	/**
	 * Repeats full passes over all parked messages until a pass removes nothing, because one
	 * delivery can make another deliverable. Removals wait until the pass ends so the maps are not
	 * changed under their iterators. Messages the state vector already covers are dropped as well.
	 */
	private synchronized List<Message> doUpdate(){
		boolean hasNotLoopAll = true;
		Vector<Message> toRemove = new Vector<Message>();
		Vector<Message> toReturn = new Vector<Message>();
		
		while(hasNotLoopAll){
			Iterator<String> iterStr = msgOutOfSeq.keySet().iterator();
			while(iterStr.hasNext()){
				Map<Integer,String> map = msgOutOfSeq.get(iterStr.next());
				Iterator<Integer> iterInt = map.keySet().iterator();
				while(iterInt.hasNext()){
					Message msg = Message.createMessage(map.get(iterInt.next()));
					String states = msg.getStates().trim();
					String sourceId = msg.getSourceId();
					int msgLocalSeqNo = msg.getLocalSeqNo();
					
					int diff = msgLocalSeqNo - getState(sourceId);
					
					if(diff <= 0){
						toRemove.add(msg);
						continue;
					}
					
					if(diff == 1 && stateInSynch(sourceId, states)){ // diff must be equal to 1 && states must be in synch
						log.info("Found message in outOfSeq to update!! source: " + sourceId + ", msgLocalSeqNo: "
								+ msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
						
						acceptMsg(msg);
						addState(sourceId, msgLocalSeqNo);
						
						// Send Unknown State Req
						askUnknownStateMsg(sourceId, states);
						
						toRemove.add(msg); // to-remove
						
						toReturn.add(msg);
					}
					
				}
			}
			
			if(toRemove.size() == 0){
				hasNotLoopAll = false;
			} else {
				for(Message m : toRemove){
					removeMsgFromOutOfSeq(m);
				}
				toRemove.clear(); // remove stuff
				System.gc();
			}
		}
	
		return toReturn;
	}
	
	/**
	 * Returns true when, for every node other than the source that this node already knows, the
	 * sender's count is not ahead of ours. For example, states A~3|B~4 from source A pass with our
	 * B at 4 and fail with our B at 3; nodes held as 0 are ignored.
	 */
	private synchronized boolean stateInSynch(String sourceId, String states){
		
		StringTokenizer statesToken = new StringTokenizer(states, "|");
		
		while(statesToken.hasMoreTokens()){
			
			StringTokenizer tokens = new StringTokenizer(statesToken.nextToken(), "~");
			String nodeId = tokens.nextToken();
			int msgLocalSeqNo = Integer.parseInt(tokens.nextToken());
			
			if(nodeId.equals(sourceId)){
				continue;
			}
			
			int stateInSV = getState(nodeId);
			if(stateInSV > 0){ // if nodeId found within my state vector
				if(msgLocalSeqNo > stateInSV){
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * For each known node other than this one whose count in states is ahead of ours, requests the
	 * numbers in between that are neither parked nor rejected by the tracker, compressed into
	 * ranges. For example, with our state 2, the sender's 8 and 6 parked, it sends nodeId~3-5,7-8.
	 */
	private void askForMsg(String sourceId, String states){
		StringTokenizer statesToken = new StringTokenizer(states, "|");
		
		while(statesToken.hasMoreTokens()){
			
			StringTokenizer tokens = new StringTokenizer(statesToken.nextToken(), "~");
			String nodeId = tokens.nextToken();
			int msgLocalSeqNo = Integer.parseInt(tokens.nextToken());
			
			if(nodeId.equals(myId)){
				continue;
			}
			
			int stateInSV = getState(nodeId);
			if(stateInSV > 0){ // if nodeId found within my state vector
				int diff = msgLocalSeqNo - stateInSV;
				if(diff > 0){
					
					log.debug("nodeId: " + nodeId + ", msgLocalSeqNo: "
							+ msgLocalSeqNo + ", getState(nodeId): " + stateInSV);
					
					// missing seq nos are written as ranges, e.g. "3-5,8"
					StringBuffer buffer = new StringBuffer();
					int curStateToAsk = -1;
					int prevState = -1;
					boolean hasStartLink = true;
					
					for(int i=0; i < diff; i++){
						curStateToAsk = stateInSV + 1 + i;
						
						log.debug("nodeId: " + nodeId + ", curStateToAsk: " + curStateToAsk);
						
						if(isMsgInOutOfSeq(nodeId, curStateToAsk)){
							// already held, no need to ask
						} else if(tracker.addCheckerOnLostMsg(nodeId, curStateToAsk)){ 
							// A consecutive number only turns an open single into a run by writing
							// "-". When a run breaks, its end is written before the comma, and the
							// loop's end closes a run that is still open; for example, 3,4,5 then
							// 7 gives 3-5,7.
							if(curStateToAsk - prevState == 1){ // if continuing
								
								if(!hasStartLink){
									hasStartLink = true;
									buffer.append("-");
								}
								
							} else {
								if (hasStartLink){
									// close an open range before starting a new one
									if(prevState > 0){
										buffer.append(prevState + ",");
									}
									hasStartLink = false;
									buffer.append(curStateToAsk);
								} else {
									buffer.append("," + curStateToAsk);
								}
							}
							
							prevState = curStateToAsk;
						}
					}
					
					if(hasStartLink && prevState > 0){
						buffer.append(prevState);
					}
					
					// check if there is something to ask
					if(buffer.length() > 0){
						buffer.insert(0, nodeId + "~");
						
						Message msg = new Message("NO_FORWARD", myId, "MESSAGE_REQUEST", buffer.toString());
						log.info("ask for missing msg: " + buffer.toString());
						
						// The root sends requests down the tree, and every other node sends them
						// up.
						if(StatusManager.getInstance().isRoot()){
							CommsManager.getInstance().forwardDown(msg);
						} else {
							CommsManager.getInstance().forwardUp(msg);
						}
					
					}
					
				}
			}
		}
	}
	
	/**
	 * For each node named in states that is neither the source nor this node and is held here as
	 * 0, requests only the one number the sender had, as nodeId~seq.
	 */
	private void askUnknownStateMsg(String sourceId, String states){
		StringTokenizer statesToken = new StringTokenizer(states, "|");
		String stateMsgReq;
		
		while(statesToken.hasMoreTokens()){
			
			StringTokenizer tokens = new StringTokenizer(statesToken.nextToken(), "~");
			String nodeId = tokens.nextToken();
			int msgLocalSeqNo = Integer.parseInt(tokens.nextToken());
			
			if((nodeId.equals(sourceId) || nodeId.equals(myId)) == false){
				if(getState(nodeId) == 0){
					stateMsgReq = nodeId + "~" + msgLocalSeqNo;
					log.info("Asking unknown state msg of: " + stateMsgReq);
					Message msg = new Message("NO_FORWARD", myId, "MESSAGE_REQUEST", stateMsgReq);
					
					if(StatusManager.getInstance().isRoot()){
						CommsManager.getInstance().forwardDown(msg);
					} else {
						CommsManager.getInstance().forwardUp(msg);
					}
				}
			}
		}
	}
	
	private void addMsgToOutOfSeq(Message msg){
		Map<Integer,String> map = msgOutOfSeq.get(msg.getSourceId());
		
		if(map == null){
			// Keeps insertion order per source, so doUpdate sees each source's parked messages in
			// arrival order.
			map = Collections.synchronizedMap(new LinkedHashMap<Integer,String>());
			msgOutOfSeq.put(msg.getSourceId(), map);
		}
		
		map.put(msg.getLocalSeqNo(), msg.toString());
	}
	
	private void removeMsgFromOutOfSeq(Message msg){
		Map<Integer,String> map = msgOutOfSeq.get(msg.getSourceId());
		
		if(map != null){
			map.remove(msg.getLocalSeqNo());
		}
	}
	
	private boolean isMsgInOutOfSeq(String nodeId, int msgLocalSeqNo){
		Map<Integer,String> map = msgOutOfSeq.get(nodeId);
		
		if(map == null){
			return false;
		}
		
		if(map.get(msgLocalSeqNo) == null){
			return false;
		} else {
			return true;
		}
		
	}
	
	/** The HashMap is straight forward <br>
	 * Key is the nodeId <br> Value is the Map <b>msgAccepted</b>
	 * <br>This second Map contains <br> Key is the local seq no<br> Value is the message
	 * 
	 * @param msg
	 */
	private void acceptMsg(Message msg){
		Map<Integer,String> map = msgAccepted.get(msg.getSourceId());
		
		if(map == null){
			map = Collections.synchronizedMap(new MsgHistory<Integer,String>());
			msgAccepted.put(msg.getSourceId(), map);
		}
		
		map.put(msg.getLocalSeqNo(), msg.toString());
	}
	
	public Message getMessage(String nodeId, int msgLocalSeqNo){
			
		Map<Integer,String> map = msgAccepted.get(nodeId);
		
		if(map == null){
			return null;
		}
		
		String contents = map.get(msgLocalSeqNo);
		
		if(contents == null){
			return null;
		}
		
		return Message.createMessage(contents);
		
	}
	
	/**
	 * Our own count is raised before getStates runs, so the stamped vector already carries the new
	 * number; for example, from 4 the message gets seq 5 and an entry for this node of 5. It is
	 * stored so that requests for it can be answered later.
	 */
	public synchronized void stampOwnMessage(Message msg){
		int newState = getState(myId) + 1;
		
		addState(myId, newState);
		
		msg.setLocalSeqNo(newState);
		msg.setStates(getStates());
		
		// add into ownHistory
		acceptMsg(msg);
		
	}

	private synchronized void addState(String nodeId, int msgLocalSeqNo){
		stateVector.put(nodeId, msgLocalSeqNo);
	}
	
	private int getState(String nodeId){
		Integer msgLocalSeqNo = stateVector.get(nodeId);
		
		if(msgLocalSeqNo == null){
			return 0;
		} else {
			return msgLocalSeqNo;
		}
	}
	
	/**
	 * Gives id~seq| for each node in map order, for example A~3|B~4|. An empty vector gives a
	 * single space, which rcvMsg trims to empty and treats as having no states.
	 */
	private String getStates(){
		
		if(stateVector.size() == 0){
			return " ";
		}
		
		StringBuffer buffer = new StringBuffer();
		
		Iterator<String> iter = stateVector.keySet().iterator();
		while(iter.hasNext()){
			String nodeId = iter.next();
			int msgLocalSeqNo = stateVector.get(nodeId);
			
			buffer.append(nodeId + "~" + msgLocalSeqNo + "|");
		}
		
		return buffer.toString();
		
	}
}
