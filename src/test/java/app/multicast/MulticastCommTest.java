/*
 * Starts one MulticastComm peer "P" on two free ports and joins it with a PlayedPeer "T" as its
 * child. The first setUp makes both and keeps them in static fields, so every test reuses the same
 * pair. The listener queues each delivered Msg for nextContents. The tests cover the join reply,
 * forwarding down to the child, holding back out-of-order messages, latency measurement and a
 * restructure to an unreachable parent.
 */
package app.multicast;

import app.comms.CommsManager;
import app.status.LatencyMeasurement;
import app.structure.Message;
import app.structure.Peer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * One peer of the program, as MulticastComm starts it, joined by a peer that the test plays.
 */
public class MulticastCommTest extends TestCase {
	/**
	 * Static, since JUnit makes a new test object for each method while the comm keeps delivering
	 * to the listener added once.
	 */
	private static LinkedBlockingQueue<Msg> received = new LinkedBlockingQueue<Msg>();
	private static PlayedPeer child;
	private static Message joinReply;

	/**
	 * Binding port 0 lets the system pick a port, and closing frees it for the caller; the
	 * restructure test uses such ports as places where nothing listens.
	 */
	static int freePort() throws Exception {
		ServerSocket sock = new ServerSocket(0);
		int port = sock.getLocalPort();
		sock.close();
		return port;
	}

	protected void setUp() throws Exception {
		// A null child means the shared peer is not up yet.
		if (child == null) {
			int commPort = freePort();
			int statusPort = freePort();
			MulticastComm comm = new MulticastComm("P", commPort, statusPort);
			comm.addMsgRcvListener(new MsgRcvListener() {
				public void msgReceived(Msg msg) {
					received.add(msg);
				}

				public void msgLost(Map<String, Set<Integer>> map) {
				}
			});
			child = new PlayedPeer("T");
			joinReply = child.join(statusPort, commPort);
		}
	}

	/**
	 * Waits up to 20 seconds for the next delivery and renders it as "source: contents", for
	 * example "X: first".
	 */
	private String nextContents() throws InterruptedException {
		Msg msg = received.poll(20, TimeUnit.SECONDS);
		return msg.getSource() + ": " + msg.getContents();
	}

	public void testJoinedPeerIsServedAndForwardedItsMessages() throws Exception {
		assertEquals("JOIN_REPLY", joinReply.getMsgType());
		// the reply names this peer, then the root, which it is too
		assertTrue(joinReply.getMsg().startsWith("P,"));
		assertTrue(joinReply.getMsg().contains("|P,"));

		child.send("T", 1, "Hi, this is jackson");
		assertEquals("T: Hi, this is jackson", nextContents());
		Message down = child.next("USER_DATA");
		assertEquals("FORWARD_DOWN", down.getForwardType());
		assertEquals("T", down.getSourceId());
		assertEquals("Hi, this is jackson", down.getMsg());
	}

	/**
	 * Sequence 1 is delivered at once. Then 4 finds 2 and 3 missing, so the peer asks for "X~2-3"
	 * and holds 4 back, as the one-second poll confirms. Once 2 and 3 arrive, all three come out
	 * in order.
	 */
	public void testMessageAheadOfItsPredecessorsWaitsForThem() throws Exception {
		child.send("X", 1, "first");
		assertEquals("X: first", nextContents());

		child.send("X", 4, "fourth");
		Message request = child.next("MESSAGE_REQUEST");
		assertEquals("X~2-3", request.getMsg());
		assertNull(received.poll(1, TimeUnit.SECONDS));

		child.send("X", 2, "second");
		child.send("X", 3, "third");
		assertEquals("X: second", nextContents());
		assertEquals("X: third", nextContents());
		assertEquals("X: fourth", nextContents());
	}

	/**
	 * @return a peer whose status port answers the first request after the given time
	 */
	private static Peer peerAnsweringAfter(final long millis) throws Exception {
		final ServerSocket status = new ServerSocket(0, 50, PlayedPeer.LOOPBACK);
		// Answers only the first connection, with one newline after the delay, then closes.
		new Thread() {
			public void run() {
				try {
					Socket sock = status.accept();
					Thread.sleep(millis);
					sock.getOutputStream().write('\n');
					sock.close();
				} catch (Exception ignored) {
				}
			}
		}.start();
		return new Peer("S" + millis, Collections.singletonList(PlayedPeer.LOOPBACK), PlayedPeer.LOOPBACK, 0, status.getLocalPort(), 1, 1);
	}

	public void testLatencyWaitsForItsOwnPeersAnswer() throws Exception {
		LatencyMeasurement slow = new LatencyMeasurement(peerAnsweringAfter(2000));
		new LatencyMeasurement(peerAnsweringAfter(300));
		// The slow peer answers after 2000 ms and the other after 300 ms, so a result of at least
		// 1000 ms shows the faster reply was not taken.
		assertTrue(slow.getMeasuredLatency() >= 1000);
	}

	public void testUnreachableNewParentAsksForAnotherStructure() throws Exception {
		String me = "P,127.0.0.1~,1,2,1.0,1.0";
		// Both ports were just freed, so nothing answers at Q.
		String unreachable = "Q,127.0.0.1~," + freePort() + "," + freePort() + ",1.0,1.0";
		CommsManager.getInstance().restructure(new Message("BROADCAST", "P", "NEW_STRUCTURE", me + "|" + me + "|" + unreachable + "|"));
		CommsManager.getInstance().stopElectionTimeout();

		Message required = child.nextStatus("RESTRUCTURE_REQUIRED");
		assertEquals("P", required.getSourceId());
		assertEquals("Q", required.getMsg());
	}
}
