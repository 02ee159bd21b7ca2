package app.structure;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PeerList stores list of peers and link and perform retrieval of information by accessing the GraphBase
 * @extends Graph - refer to MultiTree Library Graph class for more details 
 */
public class PeerList extends Graph {
	private Log log = LogFactory.getLog(PeerList.class);
	
	/**
	 * Add peer into PeerList
	 * @param peer
	 * @return true if peer added else false
	 */
	public boolean add(Peer peer) {
		// Peers are unique by id; a second peer with an existing id is rejected, not replaced.
		if(!isPeerExist(peer.getId()))
			return super.add(peer);
		else
			return false;
	}
	
	/**
	 * Add peerlink into PeerList
	 * @param link
	 * @return true if peerlink added else false
	 */
	public boolean add(PeerLink link) {
		// Only one link is allowed per source and destination pair; getPeerLink returns null when
		// either peer is absent, in which case the call is left to the superclass.
		if(getPeerLink(link.getSource().getId(), link.getDest().getId())==null)
			return super.add(link);
		else
			return false;
	}
	
	/**
	 * Add a peerlink into PeerList or update it if it exists
	 * @param link
	 * @return true if link added or updated else false
	 */
	public boolean addPeerLink(PeerLink link) {
		// Looks up the stored peers by id, so a link whose peers are not in this list is not
		// added.
		return addPeerLink(link.getSource().getId(), link.getDest().getId(), link.getCost(), link.getLatency());
	}
	
	/**
	 * Add a peerlink into PeerList or update peerlink link if peerlink exist.
	 * @param source_id - link source id
	 * @param dest_id 	- link dest id
	 * @param cost 		- link cost value
	 * @param lat 		- link latency value
	 * @return true if link added or updated else false
	 */
	public boolean addPeerLink(String source_id, String dest_id, double cost, double lat) {
	    log.debug("source_id: " + source_id);
	    log.debug("dest_id: " + dest_id);
		// Adds a new link if none exists, otherwise overwrites cost and latency. Returns false if
		// either peer id is unknown.
		if(getPeerLink(source_id, dest_id)==null) {
			Peer source = getPeer(source_id);
			Peer dest = getPeer(dest_id);
			if (source!=null && dest!=null) {
				// The new link is built from the stored Peer objects, not from any caller-supplied
				// instances.
				PeerLink link = new PeerLink(source, dest, cost, lat);
				return super.add(link);
			}
			else {
				return false;
			}
		}
		else {
			return updatePeerLink(source_id, dest_id, cost, lat);
		}
	}
	
	/**
	 * Update a peer`s workload value
	 * @param id - node id
	 * @param workload - workload value
	 * @return true if updates were successful else false
	 */
	public boolean updatePeerWorkload(String id, double workload) {
		if(isPeerExist(id)) {
			Peer p = getPeer(id);
			p.setWorkload(workload);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Update a peer`s stability value
	 * @param id - node id
	 * @param stability - stabiity value
	 * @return true if updates were succesful else false
	 */
	public boolean updatePeerStability(String id, double stability) {
		if(isPeerExist(id)) {
			Peer p = getPeer(id);
			p.setStability(stability);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Update a peer's workload and stability
	 * @param id - node id
	 * @param workload - workload value
	 * @param stability - stabiity value
	 * @return true if updates were successful else false
	 */
	public boolean updatePeer(String id, double workload, double stability) {
		if(isPeerExist(id)) {
			Peer p = getPeer(id);
			p.setWorkload(workload);
			p.setStability(stability);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Update a peer's address to use
	 * @param id - node id
	 * @param addressToUse - IP Address value
	 * @return true if updates were successful else false
	 */
	public boolean updatePeerAddressToUse(String id, InetAddress addressToUse) {
		if(isPeerExist(id)) {
			Peer p = getPeer(id);
			p.setAddressToUse(addressToUse);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Update a peerlink`s cost value
	 * @param source_id 	- link source id
	 * @param dest_id 		- link dest id
	 * @param cost 			- link cost value
	 * @return true if updates were successfull or else false
	 */
	public boolean updatePeerLinkCost(String source_id, String dest_id, double cost){
		PeerLink link = getPeerLink(source_id, dest_id);
		if(link!=null){
			link.setCost(cost);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Update a peerlink`s latency value
	 * @param source_id 	- link source id
	 * @param dest_id 		- link dest id
	 * @param latency 		- link latency value
	 * @return true - if updates were successful or else false
	 */
	public boolean updatePeerLinkLatency(String source_id, String dest_id, double latency){
		PeerLink link = getPeerLink(source_id, dest_id);
		if(link!=null){
			link.setLatency(latency);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Update a peerlink`s cost & latency
	 * @param source_id 	- link source id
	 * @param dest_id 		- link dest id
	 * @param cost 			- link cost value
	 * @param latency		- link latency value
	 * @return true - if updates were successful or else false
	 */
	public boolean updatePeerLink(String source_id, String dest_id, double cost, double latency){
		// Cost is set before latency; each setter updates both endpoints.
		PeerLink link = getPeerLink(source_id, dest_id);
		if(link!=null){
			link.setCost(cost);
			link.setLatency(latency);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Remove the peer who`s node id matches the provided id
	 * @param id - node id
	 * @return true - if peer exist and removed
	 * 			 false - if peer cannot be found
	 */
	public boolean removePeer(String id) {
		Peer peer = getPeer(id);
		if(peer!=null)
			return super.remove(peer);
		else
			return false;
	}
	
	/**
	 * Remove the peerlink by matching peerlink`s source id and dest id
	 * @param source_id - link source id
	 * @param dest_id 	- link dest id
	 * @return true - if peerlink exist and removed
	 * 			 false - if peerlink cannot be found
	 */
	public boolean removePeerLink(String source_id, String dest_id) {
		PeerLink link = getPeerLink(source_id, dest_id);
		if(link!=null)
			return super.remove(link);	
		else
			return false;
	}
	
	/**
	 * Remove the peer who`s node id matches the provided peer
	 * @param peer 
	 * @return true - if peer removed successfully else false
	 */
	public boolean remove(Peer peer) {
		// Removal is by id, so it removes the stored peer even if a different instance with the
		// same id is passed.
		return removePeer(peer.getId());
	}
	
	/**
	 * Remove the peerlink by maching source id and dest id of peer
	 * @param link
	 * @return true - if peerlink removed successfully else false 
	 */
	public boolean remove(PeerLink link) {
		return removePeerLink(link.getSource().getId(), link.getDest().getId());
	}
	
	/**
	 * Checks if peer exist in current peerlist
	 * @param id - node id
	 * @return true or false
	 */
	public boolean isPeerExist(String id) {
		// A linear scan over a fresh copy of the nodes on every call; getPeer and getPeerLink both
		// go through it.
		Set<Peer> set = getPeers();
		Iterator<Peer> iter = set.iterator();
		while (iter.hasNext())
			if (iter.next().getId().equals(id))
				return true;
		return false;
	}
	
	/**
	 * Retrieve node by matching id
	 * @param id - node id
	 * @return Peer if found or else null
	 */
	public Peer getPeer(String id) {
		if(isPeerExist(id))
			return (Peer)super.getNode(id);
		else
			return null;
	}
	
	/**
	 * Retrieve link by matching source id and dest id
	 * @param source_id - link source id
	 * @param dest_id 	- link dest id
	 * @return PeerLink if found else null
	 */
	public PeerLink getPeerLink(String source_id, String dest_id) {
		Peer p1 = getPeer(source_id);
		Peer p2 = getPeer(dest_id);
		if(p1!=null && p2!=null)
			return (PeerLink)super.getEdge(p1, p2);
		else
			return null;
	}
	
	/**
	 * Get a set of peers
	 * @return unmodifiable set of peers
	 */
	public Set<Peer> getPeers() {
		// A snapshot: later adds or removes are not reflected in the returned set.
		Set<Peer> set = new LinkedHashSet<Peer>();
		Iterator<Node> iter = super.getNodes().iterator();
		while(iter.hasNext())
			set.add((Peer)iter.next());
		
		return Collections.unmodifiableSet(set);
	}
	

	/**
	 * Get a set of peerlink
	 * @return unmodifiable set of peerlink
	 */
	public Set<PeerLink> getPeerLinks() {
		// Every edge is cast to PeerLink, so only PeerLink edges may be stored in this graph.
		Set<PeerLink> linkSet = new LinkedHashSet<PeerLink>();
		Iterator<Edge> iter = super.getEdges().iterator();
		while(iter.hasNext())
			linkSet.add((PeerLink)iter.next());
		
		return Collections.unmodifiableSet(linkSet);
	}
}
