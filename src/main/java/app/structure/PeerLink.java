package app.structure;

import multitree.structure.Edge;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PeerLink represents link between two peer and store link details
 * @extends Edge - refer to MultiTree Library Edge Class for details
 */
public class PeerLink extends Edge {
	private Log log = LogFactory.getLog(PeerLink.class);
	private Peer source;
	private Peer dest;
	private double cost;
	private double latency;
	
	/**
	 * Constructor for PeerLink
	 * @param id - link id
	 * @param source - link`s source peer
	 * @param dest - link`s dest peer
	 * @param cost - link`s cost value 
	 * @param latency - link lantency value
	 */
	public PeerLink(String id, Peer source, Peer dest, double cost, double latency) {
		// The same cost and latency are passed for both endpoints, so the link is symmetric.
		super(id, source, dest, cost, cost, latency, latency);
		this.source = source;
		this.dest = dest;
		this.cost = cost;
		this.latency = latency;
	}
	
	/**
	 * Constructor using with default link id = source.getId() + "-" dest.getId()
	 * @param source - link`s source peer
	 * @param dest - link`s dest peer
	 * @param cost - link`s cost value 
	 * @param latency - link lantency value
	 */
	public PeerLink(Peer source, Peer dest, double cost, double latency) {
		// Example: peers "a" and "b" give link id "a-b".
		this(source.getId()+"-"+dest.getId(), source, dest, cost, latency);
	}
	
	/**
	 * Getter for source peer
	 * @return source peer
	 */
	public Peer getSource() {
		return source;
	}

	/**
	 * Getter for dest peer
	 * @return dest peer
	 */
	public Peer getDest() {
		return dest;
	}

	/**
	 * Setter for link cost
	 * @param cost
	 */
	public void setCost(double cost) {
		// The local copy and both endpoint values in Edge are updated together so they stay equal;
		// getCost reads only the local copy.
		this.cost = cost;
		super.setCost(source, cost);
		super.setCost(dest, cost);
	}
	
	/**
	 * Getter for link cost
	 * @return cost
	 */
	public double getCost() {
		return cost;
	}
	
	/**
	 * Setter for link latency
	 * @param latency
	 */
	public void setLatency(double latency) {
		// Kept in step with the per-endpoint latency in Edge, as setCost does.
		this.latency = latency;
		super.setLatency(source, latency);
		super.setLatency(dest, latency);
	}
	
	/**
	 * Getter for link latency
	 * @return latency
	 */
	public double getLatency() {
		return latency;
	}
	
	@Override
	public String toString() {
		return source.getId()+","+dest.getId()+","+cost+","+latency;
	}
}
