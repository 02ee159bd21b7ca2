/*
 * Serves one incoming status connection on its own thread: it reads a single line, parses it into
 * a Message and dispatches on forward type and then message type. BROADCAST messages are checked
 * against the shared RcvMsgHistory, acted on locally and then passed on through
 * StatusManager.broadcast. NO_FORWARD requests (JOIN, GET_PEERS, LATENCY_MEASURE) are answered on
 * the same socket. Peer list changes go to the StatusManager singleton, and election and structure
 * work goes to the CommsManager singleton. The socket and its streams are closed once handling
 * ends, whether it succeeded or failed.
 */
package app.status;

import app.comms.CommsManager;
import app.comms.Delayer;
import app.config.AppConfig;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusHandler extends Thread {
	
	/**
	 * Read timeout in milliseconds (2 minutes); a readLine waiting longer throws
	 * SocketTimeoutException, which run logs.
	 */
	private final int TIMEOUT = 120000;
	private Log log = LogFactory.getLog(StatusHandler.class);
	private Socket sock;
	private BufferedReader in;
	private PrintWriter out;
	private RcvMsgHistory history;
	private StatusManager statusManager;
	private CommsManager commsManager;
	
	public StatusHandler(Socket sock) throws IOException {
		this.sock = sock;
		sock.setSoTimeout(TIMEOUT);
		in = new BufferedReader(new InputStreamReader(sock.getInputStream()));		
		out = new PrintWriter(sock.getOutputStream(), true);
		history = RcvMsgHistory.getInstance();
		statusManager = StatusManager.getInstance();
		commsManager = CommsManager.getInstance();
		start();
	}
	
	public void run() {
		log.debug("StatusHandler starts for " + sock.getInetAddress().getHostAddress());
		
		try {
			// Only one request line is read per connection; null means the sender closed without
			// sending anything, and nothing is handled.
			String data = in.readLine();
			if(data != null) {
				Message msg = Message.createMessage(data);
				if(msg == null) {
					// UnsupportedEncodingException is an IOException, so an unparsable line ends
					// up in the first catch and is logged.
					throw new UnsupportedEncodingException();
				}
				handle(msg);
			}
		} catch(IOException ioe) {
			log.error("IOException", ioe);
		} catch(Exception e) {
			log.error("Exception", e);
		}
		
		// Runs after both success and failure, so each connection is released once handling ends.
		try {
			in.close();
			out.close();
			sock.close();
		} catch(IOException ioe) {
			log.error("IOException", ioe);
		}
		log.debug("StatusHandler ends for " + sock.getInetAddress().getHostAddress());
	}
	
	private boolean hasRcvedBefore(Message msg) {
		return history.contains(msg);
	}
	
	private void storeMsg(Message msg) {
		history.store(msg);
	}

	private void handleBroadcast(Message msg) {
		if(msg.getMsgType().equals("NEW_PEER_LINKUP")) {
			replyNewPeerLinkup(msg);
		} else if(msg.getMsgType().equals("GENERAL_ELECTION")) {
			replyGeneralElection(msg);
		} else if(msg.getMsgType().equals("NEW_STRUCTURE")) {
			replyNewStructure(msg);
		} else if(msg.getMsgType().equals("RESTRUCTURE_REQUIRED")) {
			replyRestructureRequired(msg);
		} 
	}
	
	private void handle(Message msg) throws IOException {
		// A broadcast can arrive over several paths; the history check makes each one act only
		// once here.
		if(msg.getForwardType().equals("BROADCAST")) {
			if(!hasRcvedBefore(msg)) {
				// Stored before acting and forwarding, so a copy that comes back through another
				// peer is logged as IGNORED.
				storeMsg(msg);
				handleBroadcast(msg);
				statusManager.broadcast(msg);
			} else {
				log.debug("IGNORED: " + msg.toString());
			}
		} else if(msg.getForwardType().equals("NO_FORWARD")) {
			// NO_FORWARD requests are answered on this socket and are not passed on; unknown types
			// get no reply.
			if(msg.getMsgType().equals("JOIN")) {
				replyJoin(msg);
			} else if(msg.getMsgType().equals("GET_PEERS")){
				replyGetPeers(msg);
			} else if(msg.getMsgType().equals("LATENCY_MEASURE")){
				replyLatMeasure(msg);
			}
		}
	}
	
	private void replyJoin(Message msg) throws IOException {
		log.debug("Replying Join");
		Peer me = AppConfig.getInstance().getMe();
		Peer peer = Peer.createPeer(msg.getMsg());
		// Timing starts before the JOIN_REPLY goes out and stops when the joiner's next line
		// arrives, so the latency covers one full round trip.
		long start = System.currentTimeMillis();
		// The body is this peer and the current root joined by "|", which joinToNetwork on the
		// joining side splits into parent and root.
		Message msgToSend = new Message("NO_FORWARD", me.getId(), "JOIN_REPLY", me.toString() +"|" + statusManager.getRoot().toString());
		out.println(msgToSend.toString());
		out.flush();
		// The line's content (the joiner's MISC message) is discarded; it is read only to time the
		// round trip.
		in.readLine();
		long end = System.currentTimeMillis();
		double lat = LatencyMeasurement.calculateMeasuredLatency(start, end);
		// Cost is one hundredth of the latency, e.g. a latency of 40 gives a cost of 0.4, the same
		// rule joinToNetwork uses.
		double cost = 0.01 * lat;
		PeerLink link = new PeerLink(peer.getId() + ":" + me.getId(), peer, me, cost, lat);
		CommsManager.getInstance().addPendingJoinChild(peer, link);
	}
	
	private void replyGetPeers(Message msg) throws IOException {
		log.debug("Replying Get Peers Info");
		StringBuffer buffer = new StringBuffer();
		Iterator<Peer> iter = statusManager.getPeers().iterator();
		while(iter.hasNext()) {
			// Each peer is followed by "|", e.g. "P1|P2|"; the empty token after the last bar is
			// skipped by StringTokenizer on the reading side.
			buffer.append(iter.next().toString() + "|");
		}
		out.println(new Message("NO_FORWARD",
				AppConfig.getInstance().getId(),
				"GET_PEERS_REPLY", 
				buffer.toString()).toString());
		out.flush();
	}
	
	private void replyLatMeasure(Message msg) throws IOException {
		log.debug("Replying Lat Measure");
		out.println(new Message("NO_FORWARD",
				AppConfig.getInstance().getId(),
				"LATENCY_MEASURE_REPLY", 
				"").toString());
		out.flush();
	}
	
	private void replyNewPeerLinkup(Message msg) {
		try {
			log.debug("NEW_PEER_LINKUP: " + msg.getMsg());
			// The body is "peer|source,dest,cost,lat"; a missing token or an unparsable number
			// throws and is logged by the catch below.
			StringTokenizer tokens = new StringTokenizer(msg.getMsg(), "|");
			Peer peer = Peer.createPeer(tokens.nextToken());
			StringTokenizer stLink = new StringTokenizer(tokens.nextToken(), ",");
			String source_id = stLink.nextToken();
			String dest_id = stLink.nextToken();
			double cost = Double.parseDouble(stLink.nextToken());
			double lat = Double.parseDouble(stLink.nextToken());
			
			// A linkup announcing this node itself changes nothing here.
			if(!peer.getId().equals(AppConfig.getInstance().getId())) {
				statusManager.addPeer(peer);
				statusManager.addLatMeasureThread(peer);
				statusManager.addPeerLink(source_id, dest_id, cost, lat);
			}
		} catch(Exception e) {
			log.error("Exception", e);
		}
	}
	
	private void replyGeneralElection(Message msg) {
		Delayer.getInstance().delayMsgSent();
		commsManager.stopElectionTimeout();
		commsManager.startElection("GENERAL_ELECTION");
		// The body is "peer|candidateId"; a non-numeric id throws NumberFormatException, which
		// reaches run's generic catch.
		StringTokenizer tokens = new StringTokenizer(msg.getMsg(), "|");
		Peer.createPeer(tokens.nextToken());
		int candidateId = Integer.parseInt(tokens.nextToken());
		commsManager.vote(candidateId);
	}
	
	private void replyNewStructure(Message msg) {
		commsManager.restructure(msg);
	}
	
	private void replyRestructureRequired(Message msg) {
		String id = msg.getMsg();
		log.info("Leaver id: " + id);
		
		// Only a leaver still in the peer list triggers cleanup and restructuring; an unknown id
		// is just logged.
		if(statusManager.isPeerExist(id)) {
			Delayer.getInstance().delayMsgSent();
			statusManager.removeAssociationOnPeer(id);
			commsManager.removeAssociationOnPeer(id);
			commsManager.restructureRequired(msg);
		} else {
			log.info("Leaver wasnt in peer list");
		}
	}

}
