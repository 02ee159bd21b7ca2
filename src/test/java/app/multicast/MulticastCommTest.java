package app.multicast;

import app.structure.Message;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * One peer of the program, as MulticastComm starts it, joined by a peer that the test plays.
 */
public class MulticastCommTest extends TestCase {
	private static LinkedBlockingQueue<Msg> received = new LinkedBlockingQueue<Msg>();
	private static PlayedPeer child;
	private static Message joinReply;

	static int freePort() throws Exception {
		ServerSocket sock = new ServerSocket(0);
		int port = sock.getLocalPort();
		sock.close();
		return port;
	}

	protected void setUp() throws Exception {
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
}
