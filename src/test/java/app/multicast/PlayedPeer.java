package app.multicast;

import app.structure.Message;
import app.structure.Peer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays a peer over sockets for the tests, at 127.0.0.1: it joins the program's peer as a child
 * and then talks to it over the comm ports.
 */
public class PlayedPeer {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * Port 0 picks any free port, and both servers listen on loopback only.
	 */
	private ServerSocket statusServer = new ServerSocket(0, 50, LOOPBACK);
	private ServerSocket commServer = new ServerSocket(0, 50, LOOPBACK);
	private Peer me;
	private PrintWriter toPeer;
	private BufferedReader fromPeer;
	private LinkedBlockingQueue<String> statusLines = new LinkedBlockingQueue<String>();

	public PlayedPeer(String id) throws IOException {
		me = new Peer(id, Collections.singletonList(LOOPBACK), commServer.getLocalPort(), statusServer.getLocalPort(), 1, 1);
		// status connections (connection tests, latency measures, broadcasts) get one line back
		Thread status = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket sock = statusServer.accept();
						try {
							// A read timeout keeps one silent connection from stalling the accept
							// loop.
							sock.setSoTimeout(5000);
							String line = new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine();
							if (line != null)
								statusLines.add(line);
							// Every status connection gets one newline back, whether or not a line
							// was read.
							sock.getOutputStream().write("\n".getBytes());
						} catch (IOException ignored) {
						}
						sock.close();
					}
				} catch (IOException end) {
				}
			}
		};
		// A daemon thread, so the accept loop does not keep the JVM alive once the tests end.
		status.setDaemon(true);
		status.start();
	}

	/**
	 * Joins the program's peer listening on the given ports of this machine.
	 * @return the JOIN_REPLY
	 */
	public Message join(int statusPort, int commPort) throws Exception {
		Socket sock = connect(statusPort);
		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
		out.println(new Message("NO_FORWARD", me.getId(), "JOIN", me.toString()));
		Message reply = Message.createMessage(in.readLine());
		out.println(new Message("NO_FORWARD", me.getId(), "MISC", "1.0,0.01"));
		sock.close();

		// The outgoing channel goes to the program's comm port. The program's peer must then
		// connect back to commServer within 60 seconds.
		toPeer = new PrintWriter(connect(commPort).getOutputStream(), true);
		toPeer.println(new Message("NO_FORWARD", me.getId(), "LINKUP", me.toString()));
		commServer.setSoTimeout(60000);
		Socket back = commServer.accept();
		// The 45 second read timeout is what ends a wait in next when the peer sends nothing.
		back.setSoTimeout(45000);
		fromPeer = new BufferedReader(new InputStreamReader(back.getInputStream()));
		// Lines that arrive before LINKUP_ACK are dropped.
		next("LINKUP_ACK");
		return reply;
	}

	private Socket connect(int port) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				return new Socket(LOOPBACK, port);
			} catch (ConnectException notListeningYet) {
				// Retries for about five seconds while the other side's server socket is not open
				// yet.
				if (tries == 50)
					throw notListeningYet;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Sends a user message from <code>source</code>, stamped with its sequence number.
	 */
	public void send(String source, int localSeqNo, String contents) {
		Message msg = new Message("FORWARD_UP", source, "USER_DATA", localSeqNo, -1, contents);
		// The states list holds just the source's own entry.
		msg.setStates(source + "~" + localSeqNo + "|");
		toPeer.println(msg);
	}

	/**
	 * @return the next status message of this type that the program's peer sends, skipping others,
	 * or null when none comes within 45 seconds
	 */
	public Message nextStatus(String msgType) throws InterruptedException {
		String line;
		// Each poll waits up to 45 seconds, so skipping several lines can take longer in all.
		while ((line = statusLines.poll(45, TimeUnit.SECONDS)) != null) {
			Message msg = Message.createMessage(line);
			if (msg.getMsgType().equals(msgType))
				return msg;
		}
		return null;
	}

	/**
	 * @return the next message of this type that the program's peer sends, skipping others, or
	 * null when the peer closes the channel first
	 * @throws IOException when neither comes within 45 seconds
	 */
	public Message next(String msgType) throws IOException {
		long end = System.currentTimeMillis() + 45000;
		String line;
		// The deadline is checked only after a line that does not match. A silent peer ends the
		// wait through the socket timeout, which throws SocketTimeoutException.
		while ((line = fromPeer.readLine()) != null) {
			Message msg = Message.createMessage(line);
			if (msg.getMsgType().equals(msgType))
				return msg;
			if (System.currentTimeMillis() > end)
				throw new IOException("No " + msgType + " in time");
		}
		return null;
	}
}
