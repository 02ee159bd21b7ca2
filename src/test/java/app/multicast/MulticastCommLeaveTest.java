package app.multicast;

import java.net.ServerSocket;

import junit.framework.TestCase;

/**
 * A peer that leaves frees its ports at once and closes its channel to its child (within the send
 * channel's 30 second poll).
 */
public class MulticastCommLeaveTest extends TestCase {

	public void testLeaveClosesTheChannelToTheChild() throws Exception {
		int commPort = MulticastCommTest.freePort();
		int statusPort = MulticastCommTest.freePort();
		MulticastComm comm = new MulticastComm("L", commPort, statusPort);
		PlayedPeer child = new PlayedPeer("T");
		assertTrue(child.join(statusPort, commPort).getMsg().startsWith("L,"));

		comm.leave();
		new ServerSocket(statusPort).close();
		new ServerSocket(commPort).close();
		// every line still sent is skipped until the channel ends
		assertNull(child.next("NONE"));
	}
}
