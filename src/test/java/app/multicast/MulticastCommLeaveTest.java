package app.multicast;

import java.net.BindException;
import java.net.ServerSocket;

import junit.framework.TestCase;

/**
 * A peer that leaves frees its ports at once and closes its channel to its child (within the send
 * channel's 30 second poll).
 */
public class MulticastCommLeaveTest extends TestCase {

	/**
	 * A closed server socket frees its port once the thread waiting in accept has returned.
	 */
	private static void assertFreed(int port) throws Exception {
		// Gives up after 21 tries 100 ms apart, about two seconds, by rethrowing the last bind
		// failure.
		for (int tries = 0;; tries++) {
			try {
				new ServerSocket(port).close();
				return;
			} catch (BindException stillBound) {
				if (tries == 20)
					throw stillBound;
				Thread.sleep(100);
			}
		}
	}

	public void testLeaveClosesTheChannelToTheChild() throws Exception {
		int commPort = MulticastCommTest.freePort();
		int statusPort = MulticastCommTest.freePort();
		MulticastComm comm = new MulticastComm("L", commPort, statusPort);
		PlayedPeer child = new PlayedPeer("T");
		// The reply starting with "L," shows the child joined L.
		assertTrue(child.join(statusPort, commPort).getMsg().startsWith("L,"));

		comm.leave();
		// Both ports must be free again soon after leave returns.
		assertFreed(statusPort);
		assertFreed(commPort);
		// every line still sent is skipped until the channel ends
		assertNull(child.next("NONE"));
	}
}
