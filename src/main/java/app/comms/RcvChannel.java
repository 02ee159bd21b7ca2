package app.comms;

import app.config.AppConfig;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.util.FileOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One reader thread per accepted socket. It handles one message per line until stopRcving() sets
 * the flag.
 */
public class RcvChannel extends Thread
{
	private Log													log	= LogFactory.getLog(RcvChannel.class);
	/**
	 * A read timeout only loops, so the stop flag is rechecked at least every 30 s.
	 */
	private final int											readTimeout	= 30000;
	private volatile boolean									interrupted	= false;
	private Socket												sock;
	private BufferedReader										in;
	private CommsManager										commsManager;
	private StatusManager										statusManager;
	private Peer												associatedPeer;
	private String												hisIP;
	private int													hisPort;

	/**
	 * Leaves every field null and starts no thread, so only helpers that use no fields can be
	 * called.
	 */
	protected RcvChannel()
	{

	}

	public RcvChannel(Socket sock) throws IOException
	{
		this.sock = sock;
		sock.setSoTimeout(readTimeout);
		in = new BufferedReader(new InputStreamReader(sock.getInputStream()));

		hisIP = sock.getInetAddress().getHostAddress();
		hisPort = sock.getPort();

		commsManager = CommsManager.getInstance();
		statusManager = StatusManager.getInstance();

		// Starts last, so the thread sees every field already set.
		start();
	}

	@Override
	public void run()
	{

		log.info("RcvChannel STARTS for " + hisIP + ":" + hisPort);
		FileOutput.getInstance().logToFile("structure.log", "RcvChannel STARTS for " + hisIP + ":" + hisPort);
		while (!interrupted)
		{
			try
			{
				// null means end of stream: the peer closed its side.
				String data = in.readLine();
				if (data != null)
				{
					Message msg = Message.createMessage(data);
					if (msg != null) // proper message
					{
						this.handle(msg);
					}
					else
					// error message
					{
						// An unparsable line is an IOException, so the catch below ends and closes
						// the channel.
						throw new UnsupportedEncodingException();
					}
				}
				else
				{
					// NOTE: it may imply an unkind leave with no data at all
					// send to socket
					log.info(hisIP + ":" + hisPort + ": Data rcved is null");
					FileOutput.getInstance().logToFile("structure.log", hisIP + ":" + hisPort + ": Data rcved is null");
					handleUnkindLeave();
					// stop this rcver thread
					this.stopRcving();
				}
			} catch (SocketTimeoutException ste)
			{
				log.debug(hisIP + ":" + hisPort + ": SocketTimeoutException", ste);
			} catch (SocketException se)
			{
				log.debug(hisIP + ":" + hisPort + ": SocketException", se);
				// unkind leave
				handleUnkindLeave();
				// stop this rcver thread
				this.stopRcving();
			} catch (IOException ioe)
			{
				log.error(hisIP + ":" + hisPort + ": IOException", ioe);
				// stop this rcver thread
				this.stopRcving();
				break;
			} catch (RuntimeException re)
			{
				// a message that cannot be handled ends the channel, which is then closed below
				log.error(hisIP + ":" + hisPort + ": RuntimeException", re);
				this.stopRcving();
				break;
			}
		}

		// Always reached once the loop ends, whatever ended it.
		try
		{
			in.close();
			sock.close();
		} catch (IOException ioe)
		{
			log.error(hisIP + ":" + hisPort + ": IOException", ioe);
		}

		log.info("RcvChannel ENDS for " + hisIP + ":" + hisPort);
		FileOutput.getInstance().logToFile("structure.log", "RcvChannel ENDS for " + hisIP + ":" + hisPort);
	}

	/**
	 * Does nothing without an associated peer. stopRcving() clears the peer, so a second call
	 * after a stop is a no-op.
	 */
	private void handleUnkindLeave()
	{
		if (associatedPeer != null)
		{
			log.info("handleUnkindLeave");
			String id = associatedPeer.getId();
			log.info("Leaver id: " + id);
			FileOutput.getInstance().logToFile("structure.log", "Leaver id: " + id);
			
			//delay outgoing messages before the leaver's associations are dropped
			Delayer.getInstance().delayMsgSent();

			//remove all associations
			statusManager.removeAssociationOnPeer(id);
			commsManager.removeAssociationOnPeer(id);
		}
	}

	/**
	 * Message types not listed here are ignored.
	 */
	private void handle(Message msg) throws IOException
	{
		log.debug("Rcved: " + msg.toString());
		if (msg.getForwardType().equals("FORWARD_DOWN"))
		{
			log.debug(hisIP + ":" + hisPort + ": Rcved msgType: FORWARD_DOWN");
			this.rcvRemoteMsg(msg);
			commsManager.forwardDown(msg);
		}
		else if (msg.getForwardType().equals("FORWARD_UP"))
		{
			log.debug(hisIP + ":" + hisPort + ": Rcved msgType: FORWARD_UP");
			// is root?
			if (statusManager.isRoot())
			{
				log.debug(hisIP + ":" + hisPort + ": Root rcved msg from children (directly / indirectly)");
				msg.setForwardType("FORWARD_DOWN");
				this.rcvRemoteMsg(msg);
				commsManager.forwardDown(msg);
			}
			else
			{
				log.debug(hisIP + ":" + hisPort + ": Parent rcved msg from child");
				commsManager.forwardUp(msg);
			}
		}
		else if (msg.getForwardType().equals("NO_FORWARD"))
		{
			if (msg.getMsgType().equals("LINKUP"))
			{
				this.replyLinkup(msg);
			}
			else if (msg.getMsgType().equals("LINKUP_ACK"))
			{
				// rcv Linkup_ack means this receiver thread is created by link
				// initiator.
				// he is the parent of the link
				this.replyAckLinkup(msg);
			}
			else if (msg.getMsgType().equals("CLOSE_CONNECTION"))
			{
				this.replyCloseConnection(msg);
			}
			else if (msg.getMsgType().equals("NEW_PARENT"))
			{
				this.replyNewParent(msg);
			}
			else if (msg.getMsgType().equals("NEW_PARENT_ACK"))
			{
				this.replyAckNewParent(msg);
			}
			else if (msg.getMsgType().equals("MESSAGE_REQUEST"))
			{
				this.replyMessageReq(msg);
			}
			else if (msg.getMsgType().equals("MESSAGE_REPLY"))
			{
				this.replyMessageReply(msg);
			}
		}
	}

	// deal with top-layered messages
	private void rcvRemoteMsg(Message msg)
	{
		log.debug(hisIP + ":" + hisPort + ": Apply Remote Operation");
		// Messages whose states are blank are forwarded but not applied here.
		if (!msg.getStates().trim().equals(""))
		// if this message is physically sent from gateway
		{
			this.handleRemoteMsg(msg);
		}
	}

	private void handleRemoteMsg(Message msg)
	{
		List<Message>	listMsg	= CommsHistory.getInstance().rcvMsg(msg);
		// Only UPDATE_PEER_LINK and USER_DATA entries are acted on; other types in the list are
		// dropped.
		Iterator<Message>	iter	= listMsg.iterator();
		while(iter.hasNext())
		{
			Message	message	= iter.next();
			if(message.getMsgType().equals("UPDATE_PEER_LINK"))
			{
				this.replyUpdatePeerLink(message);
			}
			else if(message.getMsgType().equals("USER_DATA"))
			{
				commsManager.rcvMsg(message);
			}
		}
	}

	public boolean isSameAssociatedPeer(Peer peer)
	{
		if (associatedPeer == null || peer == null)
		{
			return false;
		}
		else if (this.associatedPeer.getId().equals(peer.getId()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void replyLinkup(Message msg) throws IOException
	{
		log.debug(hisIP + ":" + hisPort + ": Reply Linkup");
		// May block this reader thread for up to 25 s while waiting for the child to be
		// registered.
		Peer p = this.foundPendingChild(msg.getMsg());

		if (p != null) // join success
		{
			// now real link existed
			associatedPeer = p;
			log.debug(hisIP + ":" + hisPort + ": Founding Pending Child: " + this.associatedPeer.getId());
			PeerLink pl = commsManager.removePendingJoinChildLink(p.getId());
			commsManager.ackLinkup(p, pl);
		}
		else
		{
			log.debug(hisIP + ":" + hisPort + ": Fail to find Pending Child");
			// An unknown child ends the channel.
			this.stopRcving();
		}
	}

	private void replyAckLinkup(Message msg) throws IOException
	{
		log.debug(hisIP + ":" + hisPort + ": Reply AckLinkup");
		associatedPeer = Peer.createPeer(msg.getMsg());
		log.debug(hisIP + ":" + hisPort + ": Associtaed Child: " + this.associatedPeer.getId());
	}

	private Peer foundPendingChild(String data)
	{
		Peer p = Peer.createPeer(data);
		Peer pendingChild;
		// Five tries with a 5 s sleep after each miss, the last included, so failing takes about
		// 25 s. An interrupt is only logged, and retrying continues.
		for (int i = 0; i < 5; i++)
		{
			pendingChild = commsManager.removePendingJoinChild(p.getId());
			if (pendingChild != null)
			{
				return pendingChild;
			}
			else
			{
				try
				{
					Thread.sleep(5000);
				} catch (InterruptedException ie)
				{
					log.error(hisIP + ":" + hisPort + ": InterruptedException", ie);
				}
			}
		}
		return null;
	}

	private void replyUpdatePeerLink(Message msg)
	{
		log.debug(hisIP + ":" + hisPort + ": Update Peer Link");
		// Format "source,dest,cost,lat", for example "A,B,1.5,-1". A negative latency removes the
		// link instead of adding it.
		StringTokenizer	tokens	= new StringTokenizer(msg.getMsg(), ",");
		String	source_id	= tokens.nextToken();
		String	dest_id	= tokens.nextToken();
		double	cost	= Double.parseDouble(tokens.nextToken());
		double	lat	= Double.parseDouble(tokens.nextToken());
		
		if(lat < 0)
		{
			statusManager.removePeerLink(source_id, dest_id);
			statusManager.removeLatMeasureThread(associatedPeer.getId());
		}
		else
		{
			statusManager.addPeerLink(source_id, dest_id, cost, lat);
		}
	}

	private void replyCloseConnection(Message msg)
	{
		Peer peerToClose = Peer.createPeer(msg.getMsg());
		log.info(hisIP + ":" + hisPort + ": Close Connection: " + peerToClose.getId());
		// Stopped before the peer is removed.
		this.stopRcving();
		commsManager.remove(peerToClose.getId(), false);
	}
	
	private void replyNewParent(Message msg) throws IOException
	{
		log.debug(hisIP + ":" + hisPort + ": Reply New Parent");
		Peer p = Peer.createPeer(msg.getMsg());
		this.associatedPeer = p;
		commsManager.ackJoinNewParent(p);
	}
	
	private void replyAckNewParent(Message msg)
	{
		log.debug(hisIP + ":" + hisPort + ": Reply AckNewParent");
		associatedPeer = Peer.createPeer(msg.getMsg());
		log.debug(hisIP + ":" + hisPort + ": Associtaed Child: " + this.associatedPeer.getId());
	}
	
	/**
	 * Format "nodeId~ids". For example, "N1~3,7-9" asks for 3, 7, 8 and 9. Found ids are answered
	 * one by one; any that remain are sent on in the same request.
	 */
	private void replyMessageReq(Message msg)
	{
		log.info("Rcved: Message_Request, Source: " + msg.getSourceId() + ", Contents: " + msg.getMsg());
		
		StringTokenizer	tokens	= new StringTokenizer(msg.getMsg(), "~");
		String	nodeId	= tokens.nextToken();
		String	msgReqSeqNos	= tokens.nextToken();
		
		List<Integer>	missingIds	= new LinkedList<Integer>();
		StringTokenizer	commaTokens	= new StringTokenizer(msgReqSeqNos, ",");
		while(commaTokens.hasMoreTokens())
		{
			String	data	= commaTokens.nextToken();
			int	hyphenPos	= data.indexOf("-");
			if(hyphenPos < 0)
			{
				int	msgLocalSeqNo	= Integer.parseInt(data);
				missingIds.add(msgLocalSeqNo);
			}
			else
			{
				int	start	= Integer.parseInt(data.substring(0, hyphenPos));
				int	end	= Integer.parseInt(data.substring(hyphenPos + 1));
				// The range is inclusive. If start > end, nothing is added.
				for(int i = start; i <= end; i++)
				{
					missingIds.add(i);
				}
			}
		}
		
		ListIterator<Integer>	idsIter	= missingIds.listIterator();
		while(idsIter.hasNext())
		{
			int	reqId	= idsIter.next();
			log.debug("missing message id: " + reqId);
			Message m = CommsHistory.getInstance().getMessage(nodeId, reqId);
			// NOTE: even in the case m is null, it is not meant to deliver a message "MESSAGE_REPLY"
			//but since it is going to use the same way to propagate the message request
			//hence, we good have a choice to send an empty message back, or just don't send because answer is NOT found
			if(m == null)	//no message found, nothing to do
			{
				log.debug("requested message id: " + reqId + " not in cache");
			}
			else	//message found
			{
				log.debug("requested message id: " + reqId + " found in local cache");
				//m is the actual message, not the wrapped MESSAGE_REPLY one
				
				idsIter.remove();
				//this newly created message is got ready for backward propagation
				//ids are not put here because in the case of msg not found, we want to prevent it to be remained in the package
				Message msgToRet	= new Message("NO_FORWARD", AppConfig.getInstance().getId(), "MESSAGE_REPLY", msg.getSourceId() + "," + m.toString());
				
				//reuse the forwarding algorithm for backward propagation
				if(statusManager.isRoot(msg.getSourceId()))
				{
					commsManager.forwardUp(msgToRet);
				}
				else
				{
					commsManager.forwardDown(msgToRet);
				}
				
				log.debug("requested message id: " + reqId + " found and forwarded");
			}
		}
		
		if(missingIds.size() == 0)
		{
			//all missing id
			log.info("all missing ids sent");
		}
		else
		{
			StringBuffer	missingIdsBuf	= this.convertIdsToPrintFormat(missingIds);
			//prepend id in front of it
			missingIdsBuf.insert(0, nodeId + "~");
			log.info("still missing ids: " + missingIdsBuf);
			
			//propagate its unresolved missing msg request further
			//no forwarding process here because every node should transfer THIS request further
			msg.setMsg(missingIdsBuf.toString());
			if(statusManager.isRoot(msg.getSourceId()))
			{
				commsManager.forwardDown(msg);
			}
			else
			{
				commsManager.forwardUp(msg);
			}
			log.info("message with still missing ids forwarded");
		}
	}
	
	/**
	 * Collapses ascending ids into ranges: [1,2,3,4,8,10,11] gives "1-4,8,10-11". A repeated id
	 * merges into its series. It is only called with a non-empty list; an empty one would give
	 * "-1".
	 */
	protected StringBuffer convertIdsToPrintFormat(List<Integer> missingIds)
	{
		StringBuffer	missingIdsBuf	= new StringBuffer();
		int startSeries = -1;
		// two below the lowest id, so that id 0 starts a series of its own
		int lastSeen = -2;
		for (int stillMissing : missingIds)
		{
			 // A gap larger than one closes the open series.
			 if (stillMissing - lastSeen > 1)
			 {
			  // -1 means no series is open yet (first id).
			  if (startSeries != -1)
			  {
				  	if(lastSeen - startSeries > 0)
					{
				  		missingIdsBuf.append(startSeries);
						missingIdsBuf.append("-");
				  		missingIdsBuf.append(lastSeen);
					}
					else
					{
						missingIdsBuf.append(startSeries);
					}
			  		missingIdsBuf.append(",");
			  }
			  startSeries = stillMissing;
			 }
			 lastSeen = stillMissing;
		}
		// Flushes the series still open after the loop.
		if(lastSeen - startSeries > 0)
		{
			missingIdsBuf.append(startSeries);
			missingIdsBuf.append("-");
			missingIdsBuf.append(lastSeen);
		}
		else	 //put back the last missing
		{
			missingIdsBuf.append(startSeries);
		}
		return missingIdsBuf;
	}
	
	/**
	 * Contents are "requesterId,serializedMessage". Splitting at the first comma lets the message
	 * itself contain commas.
	 */
	private void replyMessageReply(Message msg)
	{
		String	contents	= msg.getMsg();
		int	index	= contents.indexOf(",");
		String	sourceId	= contents.substring(0, index);
		Message	m	= Message.createMessage(contents.substring(index + 1));
		
		log.debug("\nRcved Reply from source: " + msg.getSourceId() +
				"\nTo: " + sourceId +
				"\nWanted Missing Msg: " + m.getLocalSeqNo());
		
		//if not to me
		if(!sourceId.equals(AppConfig.getInstance().getId()))
		{
			//deliver further
			if(statusManager.isRoot(sourceId))
			{
				commsManager.forwardUp(msg);
			}
			else
			{
				commsManager.forwardDown(msg);
			}
		}
				
		//apply the message to this end here regardless of its specified id destination. The communication history will validate it
		
		this.handleRemoteMsg(m);
	}

	/**
	 * Takes effect once the current readLine returns or times out, so within 30 s.
	 */
	public void stopRcving()
	{
		this.interrupted = true;
		associatedPeer = null;
	}
}
