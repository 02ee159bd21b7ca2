package app.structure;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import multitree.structure.Node;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Peer class represent peers and store peer's node details
 * @extends Node - refer to MultiTree Library Node Class for more details
 */
public class Peer extends Node {
	private Log log = LogFactory.getLog(Peer.class);
	private int commPort;
	private int statusPort;
	private Vector<InetAddress> vecIP;
	/**
	 * Not included in toString, so it is null on any peer rebuilt by createPeer.
	 */
	private InetAddress addressToUse;
	
	/**
	 * Constructor for Peer with specified nodeId
	 * @param id - Node id
	 * @param listIPs - A list of ip address
	 * @param addressToUse - IP address peer prefer to use
	 * @param commPort - Peer`s  communication port
	 * @param statusPort - Peer`s status port
	 * @param workload - Peer's workload
	 * @param stability - Peer's stability value  
	 */
	public Peer(String id, List<InetAddress> listIPs, InetAddress addressToUse, int commPort, int statusPort, double workload, double stability) {
		// The addresses are copied into this peer's own vector, so later changes to the caller's
		// list do not affect it.
		super(id, workload, stability);
		vecIP = new Vector<InetAddress>();
		this.addressToUse = addressToUse;
		this.commPort = commPort;
		this.statusPort = statusPort;
		Iterator<InetAddress> iter = listIPs.iterator();
		while(iter.hasNext())
			this.vecIP.add(iter.next());
	}
	
	/**
	 * Constructor for generating nodeId using system defined method
	 * @param listIPs - A list of ip address
	 * @param commPort - Peer`s  communication port
	 * @param statusPort - Peer`s status port
	 * @param workload - Peer's workload
	 * @param stability - Peer's stability value  
	 */
	public Peer(List<InetAddress> listIPs, int commPort, int statusPort, double workload, double stability) {
		this(listIPs.get(0).getHostAddress() + ":" + statusPort + ":" + new Random().nextInt(), listIPs, null, commPort, statusPort, workload, stability);
	}
	
	/**
	 * Constructor for Peer using specified id
	 * @param id - Node id
	 * @param listIPs - A list of ip address 
	 * @param commPort - Peer`s  communication port
	 * @param statusPort - Peer`s status port
	 * @param workload - Peer's workload
	 * @param stability - Peer's stability value 
	 */
	public Peer(String id, List<InetAddress> listIPs, int commPort, int statusPort, double workload, double stability) {
		this(id, listIPs, null, commPort, statusPort, workload, stability);
	}
	
	/**
	 * Construct a peer from its string data
	 * @param data
	 * @return Peer, or null if the data cannot be parsed
	 */
	public static Peer createPeer(String data){
		// Reads the toString layout: id,ips,commPort,statusPort,workload,stability, where ips is
		// "~"-separated and empty for a peer with no address. Returns null on any parse failure.
		try {
			String[] fields = data.split(",");
			String id = fields[0];
			String ips = fields[1];
			int commPort = Integer.parseInt(fields[2]);
			int statusPort = Integer.parseInt(fields[3]);
			double workload = Double.parseDouble(fields[4]);
			double stability = Double.parseDouble(fields[5]);
			
			// construct the vector
			Vector<InetAddress> vec = new Vector<InetAddress>();
			
			StringTokenizer ipTokens = new StringTokenizer(ips, "~");
			while(ipTokens.hasMoreTokens()){
				// An address that cannot be resolved is logged and skipped, so the peer may end up
				// with fewer addresses than were sent.
				try {
					vec.add(InetAddress.getByName(ipTokens.nextToken()));
				} catch (UnknownHostException uhe) {
					Log log = LogFactory.getLog(Peer.class);
					log.error("UnknownHostException", uhe);
				}
			}
			
			return new Peer(id, vec, null, commPort, statusPort, workload, stability);
		} catch (Exception e){
			Log log = LogFactory.getLog(Peer.class);
			log.error("Exception", e);
			return null;
		}
	}

	/**
	 * Getter for commPort
	 * @return commPort
	 */
	public int getCommPort() {
		return commPort;
	}

	/**
	 * Setter for commPort
	 * @param commPort
	 */
	public void setCommPort(int commPort) {
		this.commPort = commPort;
	}

	/**
	 * Getter for statusPort
	 * @return statusPort
	 */
	public int getStatusPort() {
		return statusPort;
	}

	/**
	 * Setter for statusPort
	 * @param statusPort
	 */
	public void setStatusPort(int statusPort) {
		this.statusPort = statusPort;
	}
	
	/**
	 * Getter for addressToUse
	 * @return addressToUse
	 */
	public InetAddress getAddressToUse() {
		return addressToUse;
	}

	/**
	 * Setter for addressToUse
	 * @param addressToUse
	 */
	public void setAddressToUse(InetAddress addressToUse) {
		this.addressToUse = addressToUse;
	}
	
	/**
	 * Setter for addressToUse
	 * @param addressToUse
	 * @throws UnknownHostException
	 */
	public void setAddressToUse(String addressToUse) throws UnknownHostException {
		this.addressToUse = InetAddress.getByName(addressToUse);
	}

	/**
	 * Get a List of available IP address of this peer
	 * @return unmodifiable vector of IPs
	 */
	public List<InetAddress> getAvailableIP(){
		// A read-only view backed by the live vector.
		return Collections.unmodifiableList(vecIP);
	}
	
	/**
	 * Get a list of IP addresses separated by ~
	 * @return list of IP address
	 */
	private String getAddress(){
		StringBuffer buffer = new StringBuffer();
		Iterator<InetAddress> iter = vecIP.iterator();
		while(iter.hasNext())
			buffer.append(iter.next().getHostAddress()+"~");
		return buffer.toString();
	}
	
	@Override
	public String toString() {
		// Field order must match createPeer.
		return super.getId()+","+getAddress()+","+commPort+","+statusPort+","+super.getWorkload()+","+super.getStability();
	}
}
