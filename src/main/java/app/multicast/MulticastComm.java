package app.multicast;

import app.comms.CommsManager;
import app.config.AppConfig;
import app.config.ResourceConfig;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public class MulticastComm {
	private MsgRcvListener listener;

	/**
	 * Use Default Communication Port and Status Port (defined in ResourceConfig singleton class) 
	 * to initialize the first Peer
	 */
	public MulticastComm(){
		List<InetAddress> listIP =  ResourceConfig.getIPAddress();
		int commPort = ResourceConfig.getCommPort();
		int statusPort = ResourceConfig.getStatusPort();
		
		//create myself, me to share
		Peer me = new Peer(listIP, commPort, statusPort,1,1);
		// Workload and stability are fixed at 1 for the local peer.
		AppConfig.getInstance().setMe(me);
		
		StatusManager statusManager = StatusManager.getInstance();
		CommsManager commsManager = CommsManager.getInstance();
		
		// The status listener starts before the comms listener in every constructor.
		statusManager.listen();
		commsManager.listen();
	}
	/**
	 * User defined Communication Port and Status Port to initialize the first Peer
	 * 
	 * @param commPort
	 * @param statusPort
	 */
	public MulticastComm(int commPort, int statusPort){
		List<InetAddress> listIP =  ResourceConfig.getIPAddress();
		
		//create myself, me to share
		Peer me = new Peer(listIP, commPort, statusPort,1,1);
		AppConfig.getInstance().setMe(me);
		
		StatusManager statusManager = StatusManager.getInstance();
		CommsManager commsManager = CommsManager.getInstance();
		
		statusManager.listen();
		commsManager.listen();
	}

	/**
	 * User defined ID
	 * 
	 * @param id
	 * @param commPort
	 * @param statusPort
	 */
	public MulticastComm(String id, int commPort, int statusPort){
		List<InetAddress> listIP =  ResourceConfig.getIPAddress();
		
		//create myself, me to share
		Peer me = new Peer(id,listIP, commPort, statusPort,1,1);
		AppConfig.getInstance().setMe(me);
		
		StatusManager statusManager = StatusManager.getInstance();
		CommsManager commsManager = CommsManager.getInstance();

		statusManager.listen();
		commsManager.listen();
	}
	
	/**
	 * The host name is resolved here; an unknown host throws before any join request is sent.
	 */
	public void connect(String host, int statusPort) throws IOException{
		InetAddress ip = InetAddress.getByName(host);
		StatusManager.getInstance().joinRequest(ip, statusPort);
	}
	/**
	 * Stops status traffic first, then data channels.
	 */
	public void leave(){
		StatusManager.getInstance().stopAllComms();
		CommsManager.getInstance().stopAllComms();
	}
	
	public void send(String contents){
		// Needs setMe to have run, which every constructor does, or getId throws.
		Message msg = new Message("NO_FORWARD", AppConfig.getInstance().getId(), "USER_DATA", contents);
		CommsManager.getInstance().sourceForward(msg, true);
	}
	
	/**
	 * Only one listener is allowed; a second call throws instead of replacing the first.
	 */
	public void addMsgRcvListener(MsgRcvListener newListener){
		if(listener!=null){
			throw new IllegalStateException("Listener has already been registered");
		}
		this.listener = newListener;
		
		CommsManager.getInstance().setMsgListener(listener);
	}
	
}
