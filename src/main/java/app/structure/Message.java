package app.structure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message class is the data structure used for carrying application data
 * It also hold status information for communicating to neighbors
 */
public class Message {
	public static final String USER_DATA = "USER_DATA";
	public static final String MISC = "MISC";
	public static final String JOIN = "JOIN";
	public static final String JOIN_REPLY = "JOIN_REPLY";
	public static final String GET_PEERS = "GET_PEERS";
	public static final String GET_PEERS_REPLY = "GET_PEERS_REPLY";
	public static final String GENERAL_ELECTION = "GENERAL_ELECTION";
	public static final String NEW_STRUCTURE = "NEW_STRUCTURE";
	public static final String RESTRUCTURE_REQUIRED = "RESTRUCTURE_REQUIRED";
	public static final String LATENCY_MEASURE = "LATENCY_MEASURE";
	public static final String LATENCY_MEASURE_REPLY = "LATENCY_MEASURE_REPLY";
	public static final String CLOSE_CONNECTION = "CLOSE_CONNECTION";
	public static final String NO_FORWARD = "NO_FORWARD";
	public static final String FORWARD_UP = "FORWARD_UP";
	public static final String FORWARD_DOWN = "FORWARD_DOWN";
	public static final String BROADCAST = "BROADCAST";
	public static final String LINKUP = "LINKUP";
	public static final String LINKUP_ACK = "LINKUP_ACK";
	public static final String NEW_PEER_LINKUP = "NEW_PEER_LINKUP";
	public static final String UPDATE_PEER_LINK = "UPDATE_PEER_LINK";
	public static final String NEW_PARENT = "NEW_PARENT";
	public static final String NEW_PARENT_ACK = "NEW_PARENT_ACK";
	public static final String MESSAGE_REQUEST = "MESSAGE_REQUEST";
	public static final String MESSAGE_REPLY = "MESSAGE_REPLY";
	
	private Log log = LogFactory.getLog(Message.class);
	/**
	 * Holds one of the forward constants below; nothing here checks that.
	 */
	private String forwardType; // forward types are: UP, DOWN, BROADCAST & NO_FORWARD
	private String sourceId;
	private String msgId;
	private String msgType; // msg types are: user data, misc...
	private String msg; // data
	/**
	 * Defaults to -1 when the short constructor is used.
	 */
	private int localSeqNo; // sequence numberfrom source node
	private int globalSeqNo; // sequence number from root node
	/**
	 * Maps a node id to a sequence number; serialised as "id~seq|" pairs.
	 */
	private HashMap<String, Integer> stateVector;
	/**
	 * Keeps insertion order and ignores duplicates; the source id is always the first entry.
	 */
	private LinkedHashSet<String> routedRecipients;

	/**
	 * Constructor takes in forwardType, sourceId, messageId, messageType, localSeqNo, globalSeqNo, message
	 * @param forwardType - NO_FORWARD, FORWARD_UP, FORWARD_DOWN or BROADCAST
	 * @param sourceId - Node Id originate the message
	 * @param msgId - Message Id of message
	 * @param msgType - Refer to Message Type of Message class
	 * @param localSeqNo - Sequence number of source node
	 * @param globalSeqNo - Sequence number of root node
	 * @param msg - Message's String value
	 */
	public Message(String forwardType, String sourceId, String msgId, String msgType, int localSeqNo, int globalSeqNo, String msg) {
		this.forwardType = forwardType;
		this.sourceId = sourceId;
		this.msgId = msgId;
		this.msgType = msgType;
		this.localSeqNo = localSeqNo;
		this.globalSeqNo = globalSeqNo;
		this.msg = msg;
		this.stateVector = new HashMap<String, Integer>();
		this.routedRecipients = new LinkedHashSet<String>();
		// just add the sourceId to routed recipient
		// recipient will be added when message is sent to destination
		addToRoutedList(sourceId);
	}

	/**
	 * Constructor takes in forwardType, sourceId, messageType, localSeqNo, globalSeqNo, message with system generated messageId
	 * @param forwardType - NO_FORWARD, FORWARD_UP, FORWARD_DOWN or BROADCAST
	 * @param sourceId - Node Id originate the message
	 * @param msgType - Refer to Message Type of Message class
	 * @param localSeqNo - Sequence number of source node
	 * @param globalSeqNo - Sequence number of root node
	 * @param msg - Message's String value
	 */
	public Message(String forwardType, String sourceId, String msgType, int localSeqNo, int globalSeqNo, String msg) {
		// Generates a new random id, so two messages built from the same values get different ids.
		this(forwardType, sourceId, createMsgId(), msgType, localSeqNo, globalSeqNo, msg);
	}

	/**
	 * Constructor takes in forwardType, sourceId, messageType, message with system generated messageId
	 * @param forwardType - NO_FORWARD, FORWARD_UP, FORWARD_DOWN or BROADCAST
	 * @param sourceId - Node Id originate the message
	 * @param msgType - Refer to Message Type of Message class
	 * @param msg - Message's String value
	 */
	public Message(String forwardType, String sourceId, String msgType, String msg) {
		// Sequence numbers are set to -1 when the caller does not supply them.
		this(forwardType, sourceId, createMsgId(), msgType, -1, -1, msg);
	}
	
	/**
	 * Generate a messageId
	 * @return A random generated messageId String
	 */
	public static String createMsgId(){
		Random rand = new Random();
		// The id can be negative and is not guaranteed to be unique.
		return rand.nextInt()+"";
	}

	/**
	 * Convert the raw message format to Message object
	 * @param rawData - Message's string format
	 * @return Message`s Object
	 */
	public static Message createMessage(String rawData) {
		// Parses the toString layout: forward,source,id,type,local,global,states,routed,msg. Any
		// parse failure is logged and null is returned.
		try {
			StringTokenizer tokens = new StringTokenizer(rawData, ",");
			String forwardType = tokens.nextToken();
			String sourceId = tokens.nextToken();
			String msgId = tokens.nextToken();
			String msgType = tokens.nextToken();
			int localSeqNo = Integer.parseInt(tokens.nextToken());
			int globalSeqNo = Integer.parseInt(tokens.nextToken());
			// An empty state vector is written as " " so that this field is never empty;
			// StringTokenizer skips empty fields, which would shift every later field.
			String states = tokens.nextToken();
			String routedList = tokens.nextToken();
			
			// The body is whatever follows the eighth comma, so it may itself contain commas. The
			// prefix length is rebuilt from the parsed ints, so it only matches when the numbers
			// were written in plain form, such as "5" and not "+5" or "05".
			String msg = rawData.substring((forwardType + "," + sourceId + "," + msgId + "," + msgType + "," + localSeqNo + "," + globalSeqNo + "," + states + "," + routedList + ",").length());
			// The constructor already adds the source id; re-adding it below is a no-op, so the
			// routed order is preserved.
			Message msgObj = new Message(forwardType, sourceId, msgId, msgType, localSeqNo, globalSeqNo, msg);
			StringTokenizer routedTokens = new StringTokenizer(routedList, "|");
			while(routedTokens.hasMoreTokens()) {
				msgObj.addToRoutedList(routedTokens.nextToken());
			}
			// A blank states field leaves the vector empty.
			msgObj.setStates(states);
			return msgObj;
		} catch (Exception e) {
			Log log = LogFactory.getLog(Message.class);
			log.error("Exception", e);
			return null;
		}
	}

	/**
	 * Getter for Source Id
	 * @return sourceId
	 */
	public String getSourceId() {
		return sourceId;
	}

	/**
	 * Setter for Source Id
	 * @param sourceId
	 */
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	/**
	 * Getter for messageId
	 * @return messageId
	 */
	public String getMsgId() {
		return msgId;
	}

	/**
	 * Setter for messageId
	 * @param msgId
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	/**
	 * Getter for message type
	 * @return messageType
	 */
	public String getMsgType() {
		return msgType;
	}

	/**
	 * Setter for message type
	 * @param msgType
	 */
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	/**
	 * Getter for message
	 * @return message String
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * Setter for message
	 * @param msg
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	/**
	 * Getter for message forward type
	 * @return forwardType - Refer to Message class constants
	 */
	public String getForwardType() {
		return forwardType;
	}
	
	/**
	 * Setter for message forward type
	 * @param forwardType - Refer to Message class constants
	 */
	public void setForwardType(String forwardType) {
		this.forwardType = forwardType;
	}

	/**
	 * Field order must match createMessage. The routed list always ends with "|" and is never
	 * empty, because the source id is always in it.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(forwardType);
		sb.append(",");
		sb.append(sourceId);
		sb.append(",");
		sb.append(msgId);
		sb.append(",");
		sb.append(msgType);
		sb.append(",");
		sb.append(localSeqNo);
		sb.append(",");
		sb.append(globalSeqNo);
		sb.append(",");
		sb.append(getStates());
		sb.append(",");
		sb.append(getRecipients());
		sb.append(",");
		sb.append(msg);
		return sb.toString();
	}

	/**
	 * Uses only msg, msgId, msgType, localSeqNo and sourceId, the same fields equals compares.
	 * Forward type, global sequence number, states and routed list do not affect equality.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((msg == null) ? 0 : msg.hashCode());
		result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
		result = prime * result + ((msgType == null) ? 0 : msgType.hashCode());
		result = prime * result + localSeqNo;
		result = prime * result + ((sourceId == null) ? 0 : sourceId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		if (msg == null) {
			if (other.msg != null)
				return false;
		}
		else if (!msg.equals(other.msg))
			return false;
		if (msgId == null) {
			if (other.msgId != null)
				return false;
		}
		else if (!msgId.equals(other.msgId))
			return false;
		if (msgType == null) {
			if (other.msgType != null)
				return false;
		}
		else if (!msgType.equals(other.msgType))
			return false;
		if (localSeqNo != other.localSeqNo)
			return false;
		if (sourceId == null) {
			if (other.sourceId != null)
				return false;
		}
		else if (!sourceId.equals(other.sourceId))
			return false;
		return true;
	}

	/**
	 * Getter for Source Node's sequence number
	 * @return localSeqNo
	 */
	public int getLocalSeqNo() {
		return localSeqNo;
	}
	
	/**
	 * Setter for Source Node's sequence number
	 * @param seqNo
	 */
	public void setLocalSeqNo(int seqNo) {
		this.localSeqNo = seqNo;
	}
	
	/**
	 * Getter for Root Node's sequence number
	 * @return globalSeqNo
	 */
	public int getGlobalSeqNo() {
		return globalSeqNo;
	}
	
	/**
	 * Setter for Root Node's sequence number
	 * @param globalSeqNo
	 */
	public void setGlobalSeqNo(int globalSeqNo) {
		this.globalSeqNo = globalSeqNo;
	}
	
	/**
	 * Add a recipient to the routed recipients
	 * @param routedRecipient - Recipient's id
	 */
	public void addToRoutedList(String routedRecipient) {
		// Adding an id that is already present changes neither the set nor its order.
		routedRecipients.add(routedRecipient);
	}

	/**
	 * Contains routed recipients given node's ID
	 * @param routedRecipient - Node's Id for checking against routed recipient list
	 * @return true if routed recipient exist else false
	 */
	public boolean containsRoutedRecipient(String routedRecipient) {
		return routedRecipients.contains(routedRecipient);
	}
	
	/**
	 * Get a list of routed recipients
	 * @return recipients
	 */
	private String getRecipients() {
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iter = routedRecipients.iterator();
		while(iter.hasNext())
			buffer.append(iter.next()+"|");
		
		return buffer.toString();
	}

	/**
	 * Add in node's information into a state vector
	 * @param nodeId
	 * @param msgLocalSeqNo
	 */
	public void addState(String nodeId, int msgLocalSeqNo) {
		stateVector.put(nodeId, msgLocalSeqNo);
	}

	/**
	 * Get node's sequence number
	 * @param nodeId
	 * @return nodes last sequence number or 0 if not found
	 */
	public int getState(String nodeId) {
		// A missing node counts as sequence 0.
		Integer msgLocalSeqNo = stateVector.get(nodeId);
		if(msgLocalSeqNo==null)
			return 0;
		else
			return msgLocalSeqNo;
	}

	/**
	 * Setter for states
	 * @param states
	 */
	public void setStates(String states) {
		// A blank or whitespace-only string returns early and does not clear the existing vector.
		if(states.trim().equals(""))
			return;
		// Any other value replaces the whole vector. Each entry must be "id~seq", or parsing
		// throws.
		stateVector.clear();
		StringTokenizer stateTokens = new StringTokenizer(states, "|");
		while(stateTokens.hasMoreTokens()) {
			StringTokenizer tokens = new StringTokenizer(stateTokens.nextToken(), "~");
			String nodeId = tokens.nextToken();
			int msgLocalSeqNo = Integer.parseInt(tokens.nextToken());
			addState(nodeId, msgLocalSeqNo);
		}
	}
	
	/**
	 * Getter for state vector
	 * @return state vector
	 */
	public String getStates() {
		// Returns " " rather than "" so that the serialised field stays non-empty for
		// createMessage.
		if (stateVector.size()==0)
			return " ";
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iter = stateVector.keySet().iterator();
		// HashMap order, so the same vector may serialise in a different pair order.
		while(iter.hasNext()) {
			String nodeId = iter.next();
			int msgLocalSeqNo = stateVector.get(nodeId);
			buffer.append(nodeId+"~"+msgLocalSeqNo+"|");
		}
		return buffer.toString();
	}
}
