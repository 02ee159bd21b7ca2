/*
 * Process-wide singleton that owns this node's view of the network: the peer and link graph in a
 * PeerList, the current root, and one LatencyMeasurement per peer id. Construction makes this node
 * the root, adds it as a peer and starts a LatencyPoolThread. Joining runs in a fixed order: a
 * JOIN handshake with a known peer learns the parent and root and links up through CommsManager, a
 * GET_PEERS request fills the peer list, and latency measurement then starts for every other peer.
 * Most methods synchronize on the instance, so StatusHandler threads and other callers update the
 * graph one at a time. The join steps themselves hold no lock while doing network I/O.
 */
package app.status;

import app.comms.CommsManager;
import app.config.AppConfig;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.structure.PeerList;
import app.util.FileOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusManager {
	
	private Log log = LogFactory.getLog(StatusManager.class);
	private static StatusManager manager;
	private StatusListener listener;
	private PeerList peerList = new PeerList();
	private Peer root;
	/**
	 * Keyed by peer id, holding at most one measurement per peer.
	 */
	private HashMap<String,LatencyMeasurement> latMeasureMap = new HashMap<String,LatencyMeasurement>();
	
	/**
	 * Order matters: the root must be set before anything calls isRoot, which reads root.getId().
	 */
	private StatusManager() {
		setMeAsRoot();
		addPeer(AppConfig.getInstance().getMe());
		new LatencyPoolThread();
	}
	
	/**
	 * Synchronized, so the LatencyPoolThread that the constructor starts waits for this instance
	 * instead of making a second one.
	 */
	public static synchronized StatusManager getInstance() {
		if(manager == null) {
			manager = new StatusManager();
		}
		return manager;
	}
	
	/**
	 * Creates the listener only once; further calls do nothing while it exists.
	 */
	public synchronized void listen() {
		if(listener == null) {
			listener = new StatusListener(AppConfig.getInstance().getStatusPort());
		}
	}
	
	public synchronized void stopListening() {
		if(listener != null) {
			listener.stopListening();
			listener = null;
		}
	}
	
	/**
	 * Stops the listener and every latency measurement, then empties the map so later
	 * addLatMeasureThread calls create fresh ones.
	 */
	public synchronized void stopAllComms() {
		stopListening();
		Set<String> keys = latMeasureMap.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()) {
			latMeasureMap.get(iter.next()).stopMeasuring();
		}
		latMeasureMap.clear();
	}

	public synchronized void addLatMeasureThread(Peer peer) {
		// A duplicate id is ignored, so repeated linkup announcements for the same peer start only
		// one measurement.
		if(!latMeasureMap.containsKey(peer.getId())) {
			LatencyMeasurement latMeasure = new LatencyMeasurement(peer);
			latMeasureMap.put(peer.getId(), latMeasure);
		}
	}
	
	public synchronized boolean removeLatMeasureThread(String id) {
		LatencyMeasurement latMeasure = latMeasureMap.get(id);
		// Returns false when no measurement exists for the id.
		if(latMeasure == null) return false;
		latMeasure.stopMeasuring();
		latMeasureMap.remove(id);
		return true;
	}
	
	public synchronized boolean addPeer(Peer peer) {
		return peerList.add(peer);
	}
	
	public synchronized boolean addPeerLink(PeerLink link) {
		return peerList.addPeerLink(link);
	}
	
	public synchronized boolean addPeerLink(String source_id, String dest_id, double cost, double lat) {
		log.debug("addPeerLink("+source_id+", "+dest_id+", "+cost+", "+lat+")");
		return peerList.addPeerLink(source_id, dest_id, cost, lat);
	}
	
	public synchronized boolean updatePeerWorkload(String id, double workload) {
		return peerList.updatePeerWorkload(id, workload);
	}
	
	public synchronized boolean updatePeerStability(String id, double stability) {
		return peerList.updatePeerStability(id, stability);
	}
	
	public synchronized boolean updatePeer(String id, double workload, double stability) {
		return peerList.updatePeer(id, workload, stability);
	}
	
	public synchronized boolean updatePeerAddressToUse(String id, InetAddress addressToUse) {
		return peerList.updatePeerAddressToUse(id, addressToUse);
	}
	
	public synchronized boolean updatePeerLinkCost(String source_id, String dest_id, double cost) {
		return peerList.updatePeerLinkCost(source_id, dest_id, cost);
	}
	
	public synchronized boolean updatePeerLinkLatency(String source_id, String dest_id, double latency) {
		return peerList.updatePeerLinkLatency(source_id, dest_id, latency);
	}
	
	public synchronized boolean updatePeerLink(String source_id, String dest_id, double cost, double latency) {
		return peerList.updatePeerLink(source_id, dest_id, cost, latency);
	}
	
	public synchronized boolean remove(Peer peer) {
		return peerList.remove(peer);
	}
	
	public synchronized boolean remove(PeerLink link) {
		return peerList.remove(link);
	}
	
	public synchronized boolean removePeer(String id) {
		return peerList.removePeer(id);
	}
	
	public synchronized boolean removePeerLink(String source_id, String dest_id) {
		return peerList.removePeerLink(source_id, dest_id);
	}
	
	/**
	 * Drops the peer from the graph and stops its measurement, as done for a leaver in
	 * StatusHandler.
	 */
	public synchronized void removeAssociationOnPeer(String id) {
		removePeer(id);
		removeLatMeasureThread(id);
	}
	
	public synchronized Set<Peer> getPeers() {
		return peerList.getPeers();
	}
	
	public synchronized Set<PeerLink> getPeerLinks() {
		return peerList.getPeerLinks();
	}
	
	public synchronized PeerList getPeerList() {
		return peerList;
	}
	
	public synchronized boolean isPeerExist(String id) {
		return peerList.isPeerExist(id);
	}
		
	public synchronized void setMeAsRoot() {
		setRoot(AppConfig.getInstance().getMe());
	}
	
	public synchronized void setRoot(Peer newRoot) {
		root = newRoot;
		// Logs to the console and to structure.log, saying whether this node is now the root.
		if(AppConfig.getInstance().getId().equals(root.getId())) {
			log.info("I AM THE ROOT: " + root.getId());
			FileOutput.getInstance().logToFile("structure.log", "I AM THE ROOT: " + root.getId());
		} else {
			log.info("Root is: " + root.getId());
			FileOutput.getInstance().logToFile("structure.log", "Root is: " + root.getId());
		}
	}
	
	public synchronized Peer getRoot() {
		return root;
	}
	
	public synchronized boolean isRoot() {
		// Roots are compared by id, not by object.
		if(AppConfig.getInstance().getId().equals(this.root.getId())) {
			return true;
		}
		return false;
	}
	
	public synchronized boolean isRoot(String id) {
		if(id.equals(this.root.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * The steps must run in this order: the join sets the root and the parent link, the peer list
	 * is then filled, and only then are measurements started for the peers now known.
	 */
	public void joinRequest(InetAddress ip, int statusPort) throws IOException {
		log.info("Join Request to " + ip.getHostAddress() + ":" + statusPort);
		joinToNetwork(ip, statusPort);
		getPeerInfo(ip, statusPort);
		measureLatency();
	}
	
	private void joinToNetwork(InetAddress ip, int statusPort) throws IOException {
		log.debug("JoinToNetwork");
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(ip, statusPort), 30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));		
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			// Timing covers sending JOIN and reading the JOIN_REPLY, the round trip that sets both
			// latency and cost.
			long start = System.currentTimeMillis();
			Message msg = new Message("NO_FORWARD", 
					AppConfig.getInstance().getId(), 
					"JOIN", 
					AppConfig.getInstance().getMe().toString());
		
			out.println(msg.toString());
			out.flush();
			String data = in.readLine();
			Message rcvMsg = Message.createMessage(data);
			log.debug(rcvMsg.toString());
			long end = System.currentTimeMillis();
			double lat = LatencyMeasurement.calculateMeasuredLatency(start, end);
			double cost = 0.01 * lat;
			// The reply body is "parent|root", as built by replyJoin on the other side.
			StringTokenizer tokens = new StringTokenizer(rcvMsg.getMsg(), "|");
			Peer parent = Peer.createPeer(tokens.nextToken());
			// The parent is reached through the address this join just used.
			parent.setAddressToUse(ip);
			Peer newRoot = Peer.createPeer(tokens.nextToken());
			setRoot(newRoot);
			// This MISC line is what replyJoin waits for to end its own round-trip timing.
			out.println(new Message("NO_FORWARD", AppConfig.getInstance().getId(), "MISC", lat + "," + cost).toString());
			out.flush();
			out.close();
			in.close();
			sock.close();
			log.debug("Parent Id: " + parent.getId());
			log.debug("me Id: " + AppConfig.getInstance().getId());
			// The link id is "parentId:myId", with the parent as source and this node as
			// destination.
			PeerLink link = new PeerLink(parent.getId() + ":" + AppConfig.getInstance().getMe().getId(), parent, AppConfig.getInstance().getMe(), cost, lat);
			CommsManager.getInstance().linkup(parent, link);
		} finally {
			// closed on a failed join too
			sock.close();
		}
	}
	
	private void getPeerInfo(InetAddress ip, int statusPortToConnect) throws IOException {
		log.debug("getPeerInfo");
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(ip, statusPortToConnect), 30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
		
			out.println(new Message("NO_FORWARD", AppConfig.getInstance().getId(), "GET_PEERS", "").toString());
			out.flush();
		
			String data = in.readLine();
			Message msg = Message.createMessage(data);
			// E.g. a reply body "P1|P2|" yields two tokens, and each is parsed into a peer and
			// added.
			StringTokenizer tokens = new StringTokenizer(msg.getMsg(), "|");
			while(tokens.hasMoreTokens()) {
				Peer peer = Peer.createPeer(tokens.nextToken());
				addPeer(peer);
			}
			out.close();
			in.close();
		} finally {
			sock.close();
		}
	}
	
	private void measureLatency() {
		log.debug("measure Latency");
		Set<Peer> set = peerList.getPeers();
		Iterator<Peer> iter = set.iterator();
		while(iter.hasNext()) {
			Peer p = iter.next();
			// Skips the entry that is the same object as AppConfig's own peer, so no measurement
			// targets this node.
			if(p != AppConfig.getInstance().getMe()) {
				addLatMeasureThread(p);
			}
		}
	}

	public synchronized Collection<LatencyMeasurement> getLatMeasureMap() {
		// Callers get a read-only view of the measurements and cannot change the map through it.
		return Collections.unmodifiableCollection(latMeasureMap.values());
	}
	
	public synchronized void broadcast(Message msg) {
		// Adding this node's id first tells receivers not to send the message back here.
		msg.addToRoutedList(AppConfig.getInstance().getId());
		Iterator<Peer> iter = getPeers().iterator();
		while(iter.hasNext()) {
			Peer peer = iter.next();
			// E.g. with this node B, peers A, B and C, and A already in the routed list, only C is
			// sent the message.
			if(!peer.getId().equals(AppConfig.getInstance().getId()) && !msg.containsRoutedRecipient(peer.getId())) {
				// Each send runs on its own thread, so broadcast returns without waiting for any
				// peer.
				new SendStatusMsgThread(peer, msg.toString());
			}
		}
	}
	
	public synchronized void removeUnconnectedPeers() {
		log.info("remove Unconnected Peers from graph");
		// Graph pruning is done entirely in PeerList, starting from this node.
		peerList.leftConnectedGraph(AppConfig.getInstance().getMe());
	}
	
	public void displayPeer() {
		// Builds one log entry with one line per peer, so the list stays together in the log.
		StringBuffer buffer = new StringBuffer();
		buffer.append("displayPeer method");
		Set<Peer> set = getPeers();
		Iterator<Peer> iter = set.iterator();
		while(iter.hasNext()) {
			buffer.append("\n" + iter.next().toString());
		}
		log.info(buffer.toString());
	}
	
	public void displayPeerLink() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("displayPeerLink method");
		Set<PeerLink> set = getPeerLinks();
		Iterator<PeerLink> iter = set.iterator();
		while(iter.hasNext()) {
			buffer.append("\n" + iter.next().toString());
		}
		log.info(buffer.toString());
	}	
}
