/*
 * Accepts incoming TCP connections on one port in its own thread and hands each socket to a new
 * RcvChannel, keeping the channels so they can be stopped one peer at a time or all at once. The
 * constructor starts the thread, and run binds the server socket and then loops on accept.
 * stopListening clears the flag, closes the socket and stops every channel. removeChannel stops
 * the channel tied to a peer and prunes channels whose threads have ended.
 */
package app.comms;

import app.structure.Peer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RcvListener extends Thread
{
	private Log	log	= LogFactory.getLog(RcvListener.class);
	private volatile ServerSocket server;
	private int	port;
	// copied on write, so the channels can be walked while the listener thread adds one
	private List<RcvChannel> channels;
	/**
	 * Accept timeout in milliseconds: 300000 ms is five minutes, after which isListening is
	 * checked again.
	 */
	private final int	TIMEOUT	= 300000;
	private volatile boolean	isListening;
	
	public RcvListener(int port)
	{
		this.port	= port;
		this.isListening	= true;
		this.channels	= new CopyOnWriteArrayList<RcvChannel>();
		this.start();
	}
	
	@Override
	public void run()
	{
		log.info("Rcv Server starts");
		try 
		{
			server = new ServerSocket();
			server.bind(new InetSocketAddress(this.port));
			server.setSoTimeout(TIMEOUT);
			while(isListening)
			{
				try 
				{
					Socket	sock = null;
					// this line below will wait till a linker child connects
					while( ( sock = server.accept()) != null)
					{
						channels.add(new RcvChannel(sock));
					}
				} 
				catch(SocketTimeoutException ste)
				{
					log.debug("SocketTimeoutException", ste);
				}
				catch(Exception e)
				{
					log.error("Exception", e);
					this.stopListening();
				}
			}
		} 
		catch(Exception e)
		{
			log.error("Exception", e);
			this.stopListening();
		}
		log.info("Rcv Server ends");
	}

	/**
	 * Closing the server socket ends a waiting accept and frees the port.
	 */
	public void stopListening()
	{
		this.isListening = false;
		try
		{
			if(server != null)
			{
				server.close();
			}
		}
		catch(IOException ioe)
		{
			log.error("IOException", ioe);
		}
		this.removeAllChannels();
	}

	public void removeAllChannels()
	{
		Iterator<RcvChannel>	iter	= channels.iterator();
		while(iter.hasNext())
		{
			iter.next().stopRcving();
		}
		channels.clear();
	}
	
	public boolean removeChannel(Peer peer)
	{
		Iterator<RcvChannel>	iter	= channels.iterator();
		while(iter.hasNext())
		{
			RcvChannel	channel	= iter.next();
			if(channel.isSameAssociatedPeer(peer))
			{
				channel.stopRcving();
				// Only channels whose thread has already ended are dropped, so the channel just
				// stopped can stay listed until a later sweep.
				this.removeDeadListener();
				log.info("Rcv Channel of peer: " + peer.toString() + ", being removed");
				return true;
			}
		}
		
		return false;
	}
	
	public void removeDeadListener()
	{
		// CopyOnWriteArrayList iterators do not support remove, so dead channels are gathered
		// first and then removed in one call.
		Vector<RcvChannel>	deadChannels	= new Vector<RcvChannel>();
		Iterator<RcvChannel>	iter	= channels.iterator();
		while(iter.hasNext())
		{
			RcvChannel	channel	= iter.next();
			if(channel.isAlive() == false)
			{
				deadChannels.add(channel);
			}
		}
		channels.removeAll(deadChannels);
	}
}
