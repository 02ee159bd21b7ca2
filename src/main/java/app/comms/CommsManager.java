package app.comms;

import app.config.AppConfig;
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.status.ElectionTimeout;
import app.status.RootElection;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.util.ConnectionTest;
import app.util.FileOutput;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class responsible to manager the communication aspect of the cluster.
 * 
 */
public class CommsManager {
	/**
	 * Log
	 */
	private Log log = LogFactory.getLog(CommsManager.class);
	/**
	 * Its singleton
	 */
	private static CommsManager manager;
	/**
	 * Receiving channel
	 */
	private RcvListener listener;
	/**
	 * All the variables in this class is synchronized
	 */
	private Peer parent = null;
	/**
	 * All the variable in this class is synchronized
	 */
	private HashMap<String, Peer> childrenMap = new HashMap<String, Peer>();
	/**
	 * All the variable in this class is synchronized
	 */
	private HashMap<String, SendChannel> sendChannel;
	/**
	 * All the variable in this class is synchronized
	 */
	private HashMap<String, Peer> pendingJoinChild = new HashMap<String, Peer>();
	/**
	 * All the variable in this class is synchronized
	 */
	private HashMap<String, PeerLink> pendingJoinChildLink = new HashMap<String, PeerLink>();
	/**
	 * Election object when it is running
	 */
	private RootElection elector;
	/**
	 * Election timeout object when it is waiting for a new election
	 */
	private ElectionTimeout electionTimeout;
	/**
	 * Msg receive listener is responsible for the client App
	 */
	private MsgRcvListener msgListener;

	/**
	 * Constructor for{@link #CommsManager()}
	 */
	private CommsManager() {
		sendChannel = new HashMap<String, SendChannel>();
	}

	/**
	 * Return {@link #CommsManager()} instance
	 * 
	 * @return {@link #CommsManager()} instance
	 */
	public static CommsManager getInstance() {
		if (manager == null) {
			manager = new CommsManager();
		}
		return manager;
	}

	/**
	 * Method to set the msg listener
	 * 
	 * @param msgListener
	 */
	public synchronized void setMsgListener(MsgRcvListener msgListener) {
		this.msgListener = msgListener;
	}

	/**
	 * Method to pass the msg to the client app. This method will translate the
	 * {@link Message} into {@link Msg} in order to give it to the app
	 * developer.
	 * 
	 * @param message
	 */
	public synchronized void rcvMsg(Message message) {
		if (msgListener != null) {
			Msg msg = new Msg(message.getSourceId(), message.getMsg());
			msgListener.msgReceived(msg);
		}
	}

	/**
	 * Method to pass the lost msg to the client app.
	 * 
	 * @param lostMsg
	 */
	public synchronized void msgLost(Map<String, Set<Integer>> lostMsg) {
		if (msgListener != null) {
			msgListener.msgLost(lostMsg);
		}
	}

	/**
	 * Method to setup a receiving channel for this Peer
	 */
	public synchronized void listen() {
		this.listener = new RcvListener(AppConfig.getInstance().getCommPort());
	}

	public synchronized void stopListening() {
		if (listener != null) {
			this.listener.stopListening();
			this.listener = null;
		}
	}

	/**
	 * listener must be non-null here; every send channel is stopped and then the map is cleared.
	 */
	public synchronized void stopAllComms() {
		this.listener.stopListening();

		Set<String> keys = this.sendChannel.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			this.sendChannel.get(iter.next()).stopSending();
		}
		this.sendChannel.clear();
	}

	/**
	 * Method to set my parent in the cluster
	 * 
	 * @param parent
	 */
	public synchronized void setParent(Peer parent) {
		this.parent = parent;
		if (parent != null) {
			Peer root = StatusManager.getInstance().getRoot();
			if (root != null) {
				if (parent.getId().equals(root.getId())) {
					this.log.info("My new parent is the root: " + parent.getId());
					FileOutput.getInstance().logToFile("structure.log", "My new parent is the root: " + parent.getId());
				} else {
					this.log.info("My new parent is: " + parent.getId());
					FileOutput.getInstance().logToFile("structure.log", "My new parent is: " + parent.getId());
				}
			} else {
				this.log.info("My new parent is: " + parent.getId());
				FileOutput.getInstance().logToFile("structure.log", "My new parent is: " + parent.getId());
			}
		}
	}

	/**
	 * Method to add a child into the cluster
	 * 
	 * @param peer
	 */
	public synchronized void addChild(Peer peer) {
		childrenMap.put(peer.getId(), peer);
		FileOutput.getInstance().logToFile("structure.log", "My new child is: " + peer.getId());
	}

	/**
	 * Method to get a child from the cluster
	 * 
	 * @param id
	 * @return Return a Peer object
	 */
	public synchronized Peer getChild(String id) {
		return this.childrenMap.get(id);
	}

	/**
	 * Method to get the children from the cluster
	 * 
	 * @return Return a list of all the children in the cluster
	 */
	public synchronized Collection<Peer> getChildren() {
		// This is a read-only view of the live map values, not a snapshot, so it changes as
		// children are added or removed.
		return Collections.unmodifiableCollection(this.childrenMap.values());
	}

	/**
	 * Method to get my parent in the cluster
	 * 
	 * @return Return a Peer object
	 */
	public synchronized Peer getParent() {
		return this.parent;
	}

	/**
	 * Method to check if the id is a parent or not
	 * 
	 * @param id
	 * @return True if the id is a parent, False otherwise
	 */
	public synchronized boolean isParent(String id) {
		if (parent != null && parent.getId().equals(id)) {
			return true;
		}
		return false;
	}

	/**
	 * Method to check if the id is a child or not
	 * 
	 * @param id
	 * @return True if the id is a child, False otherwise
	 */
	public synchronized boolean isChild(String id) {
		if (childrenMap.get(id) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Method to store a Peer object as a pending candidate to join the cluster
	 * 
	 * @param peer
	 */
	public synchronized void addPendingJoinChild(Peer peer, PeerLink link) {
		this.pendingJoinChild.put(peer.getId(), peer);
		this.pendingJoinChildLink.put(peer.getId(), link);
	}

	/**
	 * Method to get a pended child to join, and remove it
	 * 
	 * @param id
	 * @return Return a Peer object
	 */
	public synchronized Peer removePendingJoinChild(String id) {
		return this.pendingJoinChild.remove(id);
	}

	public synchronized PeerLink removePendingJoinChildLink(String id) {
		return this.pendingJoinChildLink.remove(id);
	}

	/**
	 * Method to remove all association of a Peer in the cluster. This will be
	 * done by removing all channel association of it. If the Peer is a parent
	 * or a child, it will it do differently. If Parent, then triggering off an
	 * election. If child, then triggering off a restructure
	 * 
	 * @param id
	 */
	public synchronized void removeAssociationOnPeer(String id) {
		log.debug("removeAssociationOnPeer");
		StatusManager statusManager = StatusManager.getInstance();

		// Stop on receiving channel
		this.listener.removeDeadListener();

		if (this.isParent(id)) {
			// Dealing with parent. Election has to happen here
			log.debug("Removing parent assoication");

			this.removeParentChannel(true);
			this.removeParent();

			// A peer count of one means only this peer is left, so it takes the root role at once
			// and no election timeout is needed.
			if (statusManager.getPeers().size() == 1) {
				log.info("I m the only guy left in the network");
				statusManager.setMeAsRoot();
				stopElectionTimeout();

				log.info("I m freeing the delay - removeAssiociationOnPeer");
				// Messages held back while the structure was changing are released here, because
				// no restructure message will arrive to free them.
				Delayer.getInstance().freeDelay();

			} else {
				// Send restructure msg thro status channel
				log.info("Parent leaves. Send restructure msg thro status channel");
				statusManager.broadcast(new Message("BROADCAST", AppConfig.getInstance()
						.getId(), "RESTRUCTURE_REQUIRED", id));

				log.info("who started my election timeout?");
				// Election timeout
				this.startElectionTimeout();
			}

		} else if (this.getChild(id) != null) {
			// Dealing with child. Restructure will happen here
			log.debug("Removing child assoication");
			this.removeChildrenChannel(id, true);
			this.removeChild(id);

			if (statusManager.getPeers().size() == 1) {
				log.info("I m the only guy left in the network");
				statusManager.setMeAsRoot();
				stopElectionTimeout();

				Delayer.getInstance().freeDelay();

			} else if (statusManager.isRoot()) {
				// Root start the restructure
				this.startRestructure();
			} else {
				// Tell root to start election
				log.info("Child leaves. Send restructure msg thro status channel");
				statusManager.broadcast(new Message("BROADCAST", AppConfig.getInstance()
						.getId(), "RESTRUCTURE_REQUIRED", id));

				log.info("who started my election timeout?");
				// Election timeout
				this.startElectionTimeout();
			}
		}
	}

	/**
	 * Method to start the election
	 * 
	 * @param electionType
	 * @return True if election can be started, False otherwise
	 */
	public synchronized boolean startElection(String electionType) {
		// Trying to start an election while one is already running
		if (this.elector != null && this.elector.isAlive()) {
			return false;
		} else {
			this.elector = new RootElection();
			this.elector.setElectionType(electionType);
			this.elector.start();
			// Starting timeout, in case the root fails
			this.startElectionTimeout();

			return true;
		}
	}

	/**
	 * Method to start the election timeout. This will be triggered if the
	 * election fails in a certain period of time.
	 * 
	 * @return True if election timeout can be started, False otherwise
	 */
	public synchronized boolean startElectionTimeout() {
		// Trying to start a timeout while one is already running
		if (this.electionTimeout != null && this.electionTimeout.isAlive()) {
			return false;
		} else {
			this.electionTimeout = new ElectionTimeout();
			this.electionTimeout.start();
			return true;
		}
	}

	/**
	 * Method to stop the election when a root is found.
	 */
	public synchronized void stopElection() {
		if (this.elector != null && this.elector.isAlive()) {
			this.elector.stopEvent();
			log.info("Stop Election");
		}
	}

	/**
	 * Method to stop the election timeout when the election was declared
	 * complete
	 */
	public synchronized void stopElectionTimeout() {
		if (this.electionTimeout != null && this.electionTimeout.isAlive()) {
			this.electionTimeout.stopEvent();
			log.info("Stop Election Timeout");
		}
	}

	/**
	 * Method to pass the vote to the election object
	 * 
	 * @param candidateId
	 */
	public synchronized void vote(int candidateId) {
		if (this.elector != null) {
			this.elector.storeCandidateId(candidateId);
		}
	}

	/**
	 * Method to get the parent channel
	 * 
	 * @return Channel of the parent
	 */
	public synchronized SendChannel getParentChannel() {
		if (parent != null) {
			return this.sendChannel.get(parent.getId());
		} else {
			// No parent, so probably root
			return null;
		}
	}

	/**
	 * Method to get all the children channels
	 * 
	 * @return List of children channels
	 */
	public synchronized Set<SendChannel> getChildrenChannel() {
		Set<SendChannel> set = new HashSet<SendChannel>();
		if (!StatusManager.getInstance().isRoot()) {
			// Not a root, so leave out your parent
			Set<String> keys = this.sendChannel.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				// When not root, every channel except the parent's counts as a child; this.parent
				// must be non-null here or getId() throws NullPointerException.
				String id = iter.next();
				if (!id.equals(this.parent.getId())) {
					set.add(this.sendChannel.get(id));
				}
			}

		} else {
			// Root, everyone is your child
			set.addAll(this.sendChannel.values());
		}
		return Collections.unmodifiableSet(set);
	}

	/**
	 * Method to remove all association of an id
	 * 
	 * @param id
	 * @return
	 */
	public synchronized boolean remove(String id, boolean stopSending) {
		if (isParent(id)) {
			// The dead guy is a parent
			removeParentChannel(stopSending);
			removeParent();

			return true;

		} else if (isChild(id)) {
			// The dead guy is a child
			removeChildrenChannel(id, stopSending);
			removeChild(id);

			return true;

		} else {
			// The dead guy is an ex member/or never
			return false;
		}
	}

	/**
	 * Method to remove parent and its channels
	 */
	private synchronized void removeParent() {
		this.setParent(null);
	}

	/**
	 * Method to remove a child from the cluster
	 * 
	 * @param id
	 * @return
	 */
	private synchronized boolean removeChild(String id) {
		if (this.childrenMap.remove(id) != null) {
			// Removing successful
			return true;
		} else {
			// Removing not successful
			return false;
		}
	}

	/**
	 * Method to remove the parent channel
	 * 
	 * @param stopSending
	 */
	private synchronized void removeParentChannel(boolean stopSending) {
		if (parent != null) {
			if (stopSending) {
				// This assumes the parent always has a channel in sendChannel, otherwise get()
				// returns null and this throws NullPointerException.
				this.sendChannel.get(parent.getId()).stopSending();
			}
			this.sendChannel.remove(parent.getId());
		}
	}

	/**
	 * Method to remove the child channel
	 * 
	 * @param id
	 * @param stopSending
	 */
	private synchronized void removeChildrenChannel(String id, boolean stopSending) {
		// Unlike the parent case, a missing child channel is tolerated here.
		if (stopSending && this.sendChannel.get(id) != null) {
			this.sendChannel.get(id).stopSending();
		}
		this.sendChannel.remove(id);
	}

	/**
	 * Method to join a new parent in the cluster
	 * 
	 * @param parent
	 * @throws IOException
	 */
	public synchronized void joinNewParent(Peer parent) throws IOException {
		// A null parent, or one with no reachable address, is reported as ConnectException so that
		// restructure() treats it like an unreachable parent and triggers the leave handling.
		if (parent == null) {
			throw new ConnectException("Parent is null");
		}
		InetAddress address = parent.getAddressToUse();
		if (address == null) {
			ConnectionTest testConnection = new ConnectionTest(parent);
			address = testConnection.testConnection();

			parent.setAddressToUse(address);
		}

		if (parent.getAddressToUse() == null) {
			throw new ConnectException("Parent is unreachable");
		}

		Peer me = AppConfig.getInstance().getMe();

		// The channel is registered and the parent set before NEW_PARENT is sent, so
		// getParentChannel() already returns this channel when the message goes out.
		SendChannel parentChannel = new SendChannel(parent.getAddressToUse(), parent.getCommPort());
		sendChannel.put(parent.getId(), parentChannel);
		this.setParent(parent);

		Message msg = new Message("NO_FORWARD", me.getId(),
				"NEW_PARENT", me.toString());
		parentChannel.put(msg.toString());
	}

	/**
	 * Method to receive a join request from a new child, then send it an ack
	 * 
	 * @param child
	 * @throws IOException
	 */
	public synchronized void ackJoinNewParent(Peer child) throws IOException {
		this.addChild(child);

		Peer me = AppConfig.getInstance().getMe();

		InetAddress address = child.getAddressToUse();
		if (address == null) {
			ConnectionTest testConnection = new ConnectionTest(child);
			address = testConnection.testConnection();

			child.setAddressToUse(address);
		}

		if (child.getAddressToUse() == null) {
			throw new IOException();
		}

		SendChannel childChannel = new SendChannel(child.getAddressToUse(), child.getCommPort());
		sendChannel.put(child.getId(), childChannel);

		childChannel.put(new Message("NO_FORWARD", me.getId(),
				"NEW_PARENT_ACK", me.toString()).toString());
	}

	/**
	 * Method to link up with a new parent and send it a link request
	 * 
	 * @param parent
	 * @param link
	 * @throws IOException
	 */
	public synchronized void linkup(Peer parent, PeerLink link) throws IOException {
		log.debug("Linkup");
		SendChannel parentChannel = new SendChannel(parent.getAddressToUse(), parent.getCommPort());
		sendChannel.put(parent.getId(), parentChannel);

		StatusManager statusManager = StatusManager.getInstance();
		this.setParent(parent);
		statusManager.addPeer(parent);
		statusManager.addPeerLink(link);

		Peer me = AppConfig.getInstance().getMe();

		Message msg = new Message("NO_FORWARD", me.getId(),
				"LINKUP", me.toString());
		parentChannel.put(msg.toString());
	}

	/**
	 * Method to return the new link request of the child
	 * 
	 * @param child
	 * @param link
	 * @throws IOException
	 */
	public synchronized void ackLinkup(Peer child, PeerLink link) throws IOException {
		log.debug("Ack Linkup");
		this.addChild(child);

		StatusManager statusManager = StatusManager.getInstance();
		Peer me = AppConfig.getInstance().getMe();
		statusManager.addPeer(child);
		statusManager.addPeerLink(link);

		InetAddress address = child.getAddressToUse();
		if (address == null) {
			ConnectionTest testConnection = new ConnectionTest(child);
			address = testConnection.testConnection();

			child.setAddressToUse(address);
		}

		if (child.getAddressToUse() == null) {
			throw new IOException();
		}

		SendChannel childChannel = new SendChannel(child.getAddressToUse(), child.getCommPort());
		sendChannel.put(child.getId(), childChannel);

		childChannel.put(new Message("NO_FORWARD", me.getId(),
				"LINKUP_ACK", me.toString()).toString());

		// Broadcast a message to everyone that there is a new peer
		// And the link
		StatusManager.getInstance().broadcast(
				new Message("BROADCAST", me.getId(),
						"NEW_PEER_LINKUP", child.toString() + "|" + link.toString()));

		// Request for latency measurement threads
		statusManager.addLatMeasureThread(child);
	}

	/**
	 * Method to direct forward msg to a particular peer
	 * 
	 * @param peer
	 * @param msg
	 */
	public void directForward(Peer peer, Message msg) {
		log.debug("Trying to direct a msg of \"" + msg.toString() + "\" to peer: " + peer.getId());
		msg.setForwardType("NO_FORWARD");
		SendChannel channel = sendChannel.get(peer.getId());
		if (channel != null) {
			channel.put(msg.toString());
		}
	}

	/**
	 * Method to send a msg out. If Peer is a root, then its a forward down. If
	 * not, its a forward up
	 * 
	 * @param msg
	 */
	private void send(Message msg) {
		if (StatusManager.getInstance().isRoot()) {
			// This Peer is a root
			// Forward down
			msg.setForwardType("FORWARD_DOWN");
			this.forwardDown(msg);
		} else {
			// This Peer is a normal Peer
			// Forward up
			msg.setForwardType("FORWARD_UP");
			this.forwardUp(msg);
		}
	}

	/**
	 * Method to start a msg forward from its source. Msg is either from its
	 * parent or a child or from internal
	 * 
	 * @param msg
	 */
	public void sourceForward(Message msg, boolean toBeStamped) {
		log.debug("sourceForward");
		if (toBeStamped) {
			// Send to peers
			CommsHistory.getInstance().stampOwnMessage(msg);

			// Stamped messages are held back while a delay is active and are sent by
			// Delayer.freeDelay() in the order they were stored.
			if (Delayer.getInstance().isDelayed()) {
				// Need to store msg
				log.info("Msg: " + msg.toString() + " is being delayed");
				Delayer.getInstance().storeDelayedMsg(msg);

			} else {
				this.send(msg);
			}

		} else {
			// No need to stamp msg
			this.send(msg);
		}
	}

	/**
	 * This method has intentional 40/100 errors in forwarding a message
	 * 
	 * @param msg
	 * @param toBeStamped
	 */
	public void sourceForwardWithError(Message msg, boolean toBeStamped) {
		log.debug("sourceForwardWithError");
		if (toBeStamped) {
			// Send to peers
			CommsHistory.getInstance().stampOwnMessage(msg);
		}

		if (StatusManager.getInstance().isRoot()) {
			// This Peer is a root
			// Forward down
			msg.setForwardType("FORWARD_DOWN");
			log.debug("Forward Down: " + msg.toString());

			Collection<SendChannel> set = this.getChildrenChannel();
			if (set.size() <= 0) {
				log.debug("No children to forward down");
			}
			Iterator<SendChannel> iter = set.iterator();
			while (iter.hasNext()) {
				SendChannel channel = iter.next();
				// Each send goes through with a probability of 0.6, so about 40 in 100 forwards
				// are dropped on purpose; delayed state is ignored here.
				double random = Math.random();
				if (random < 0.6d) {
					channel.put(msg.toString());
				}
			}

		} else {
			msg.setForwardType("FORWARD_UP");
			log.debug("Forward Up: " + msg.toString());

			SendChannel parentChannel = this.getParentChannel();
			if (parentChannel != null) {
				double random = Math.random();
				if (random < 0.6d) {
					log.debug("Putting msg into parent");
					log.debug("My parent is: " + this.getParent());
					parentChannel.put(msg.toString());
				}
			} else {
				log.debug("No Parent to forward up");
			}
		}
	}

	/**
	 * Method to forward up. First you find the parent channel, then put the msg
	 * there
	 * 
	 * @param msg
	 */
	public void forwardUp(Message msg) {
		log.debug("Forward Up: " + msg.toString());
		SendChannel parentChannel = this.getParentChannel();
		if (parentChannel != null) {
			log.debug("Putting msg into parent");
			log.debug("My parent is: " + this.getParent());
			parentChannel.put(msg.toString());
		} else {
			log.debug("No Parent to forward up");
		}
	}

	/**
	 * Method to forward down. Find all the children channels, then put the msg
	 * there
	 * 
	 * @param msg
	 */
	public void forwardDown(Message msg) {
		log.debug("Forward Down: " + msg.toString());
		Collection<SendChannel> set = this.getChildrenChannel();
		if (set.size() <= 0) {
			log.debug("No children to forward down");
		}
		Iterator<SendChannel> iter = set.iterator();
		while (iter.hasNext()) {
			iter.next().put(msg.toString());
		}
	}

	/**
	 * Method to restructure the cluster when the root broadcast a new structure
	 * since a Peer has joined or left the cluster
	 * 
	 * @param msg
	 */
	public synchronized void restructureRequired(Message msg) {
		if (StatusManager.getInstance().isRoot()) {
			// Initiate the restructure with this peer as root
			this.startRestructure();

		} else {
			// Start the election timeout as other peer will be invoking it
			log.info("who started my election timeout?");
			this.startElectionTimeout();
		}
	}

	/**
	 * Method to start the restructure of the cluster
	 */
	public synchronized void startRestructure() {
		// The elector is created lazily and reused; restructure() is only called when no election
		// thread is running.
		if (elector == null) {
			// Start a new election
			elector = new RootElection();
		}

		if (!elector.isAlive()) {
			// Start a restructure
			elector.restructure();
		}
	}

	/**
	 * Method to create a structure of the cluster in the Peer
	 * 
	 * @param msg
	 */
	public synchronized void restructure(Message msg) {
		// Stop the timeout
		this.stopElectionTimeout();

		StatusManager statusManager = StatusManager.getInstance();
		Peer me = AppConfig.getInstance().getMe();
		Peer currParent = this.getParent();
		StringTokenizer tokens = new StringTokenizer(msg.getMsg(), "|");
		Peer root = Peer.createPeer(tokens.nextToken());
		statusManager.setRoot(root);

		// After the root token the payload is read as child/parent pairs, so an odd number of
		// remaining tokens makes nextToken() throw NoSuchElementException.
		while (tokens.hasMoreTokens()) {
			Peer child = Peer.createPeer(tokens.nextToken());
			Peer parent = Peer.createPeer(tokens.nextToken());

			if (me.getId().equals(child.getId())) {
				// This is me so...
				if (currParent != null && currParent.getId().equals(parent.getId())) {
					// Do nothing
					this.log.info("Same parent as prev structure");
					FileOutput.getInstance().logToFile("structure.log", "Same parent as prev structure");
				} else {
					// Join a new parent
					this.log.info("Diff parent as prev structure. Trying to join new parent");
					FileOutput.getInstance().logToFile("structure.log",
							"Diff parent as prev structure. Trying to join new parent");

					// Try to close connection to the new parent if you have
					if (this.isChild(parent.getId())) {
						this.log.info("Special case: the new parent is currently my child");
						this.log.info("Breaking the channel connection between this child");
						FileOutput.getInstance().logToFile("structure.log",
								"Special case: the new parent is currently my child");
						FileOutput.getInstance().logToFile("structure.log",
								"Breaking the channel connection between this child");
						Message toChild = new Message("NO_FORWARD", me.getId(),
								"CLOSE_CONNECTION", me.toString());
						this.directForward(parent, toChild);

						// Remove the channel connections first
						listener.removeChannel(parent);
						// stopSending is false so the CLOSE_CONNECTION just queued by
						// directForward is not cut off when the channel is dropped.
						this.remove(parent.getId(), false);
					}

					// Try to close the connection with the old parent
					if (this.getParent() != null) {
						this.log.info("Breaking the channel connection between my current parent");
						FileOutput.getInstance().logToFile("structure.log",
								"Breaking the channel connection between my current parent");
						Message toParent = new Message("NO_FORWARD", me.getId(),
								"CLOSE_CONNECTION", me.toString());
						this.directForward(this.getParent(), toParent);

						// Remove the channel connections first
						listener.removeChannel(this.getParent());
						// Same reason as above: the channel is removed without stopSending so the
						// queued CLOSE_CONNECTION can still be delivered.
						this.removeParentChannel(false);
						this.removeParent();

					} else {
						// Maybe it has failed
						this.log.info("Parent not found. Channel was not broken for parent");
						FileOutput.getInstance().logToFile("structure.log",
								"Parent not found. Channel was not broken for parent");
					}

					// Trying to send a request to join the new parent
					try {
						this.joinNewParent(parent);

					} catch (ConnectException ce) {
						// On ConnectException the new parent is treated as gone; if only this peer
						// remains it becomes root, otherwise a restructure is requested and a
						// timeout guards it.
						statusManager.removeAssociationOnPeer(parent.getId());
						if (statusManager.getPeers().size() == 1) {
							this.log.info("I m the only guy left in the network");
							FileOutput.getInstance().logToFile("structure.log",
									"I m the only guy left in the network");
							statusManager.setMeAsRoot();
							this.stopElectionTimeout();
						} else {
							// Send restructure msg thro status channel
							log.info("Parent unable to join. Send restructure msg thro status channel");
							StatusManager.getInstance().broadcast(
									new Message("BROADCAST", me.getId(),
											"RESTRUCTURE_REQUIRED", parent
													.getId()));

							log.info("who started my election timeout?");
							// Election timeout
							this.startElectionTimeout();
						}

					} catch (IOException ioe) {
						log.error("IOException", ioe);
					}
				}
			}
		}

		// The five second sleep runs while this monitor is held, so every synchronized method of
		// this class blocks until the delay is freed.
		try {
			// Put some delay time out in case tcp successful connect delay
			Thread.sleep(5000);
			log.info("I m freeing the delay - Restructure");
			Delayer.getInstance().freeDelay();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
