package multitree.algo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an implementation of a tree that balances a minimum
 * spanning tree and a shortest-path tree (LAST).
 */
public class CostLastTree {
	private Log log = LogFactory.getLog(CostLastTree.class);

	
	private Tree sptTree;
	private Tree mstTree;
	private Graph graph;
	private Node root;

	//edits to the mst tree to check if it becomes a last
	private Tree lastTree;
	private HashMap<Node,Double> lastDistances;
	
	//the distances as specified in the sptTree
	private HashMap<Node,Double> sptDistances;

	
	
	public CostLastTree(Graph graph, Node root){
		this.lastDistances = new LinkedHashMap<Node,Double>();
		this.sptDistances = new LinkedHashMap<Node,Double>();
		this.graph = graph;
		this.root = root;

		//calculate spt and mst
		mstTree = new PrimMinSpanTree().mstCostTree(graph,root);
		//calculate mst first so that the if none succeeds, a mst is returned
		lastTree = mstTree.clone();
		
		log.debug("mst tree:" +lastTree);
		sptTree = new CostShortestPath().optimumTree(graph, root);
		log.debug("spt tree:" + sptTree);

		sptDistances = computeDistances(sptTree);
		lastDistances = computeDistances(lastTree);
	}

	/**
	 * 
	 * @param tree
	 * @return 	return the root distance from the tree.
	 */
	protected HashMap<Node,Double> computeDistances(Tree tree) {
		HashMap<Node,Double> result = new LinkedHashMap<Node,Double>();

		// The root's distance is 0; the recursion then adds each edge's cost taken from the
		// parent's side.
		result.put(root,0d);
		computeDistances(tree,result,root);

		return result;
	}//computeDistances
	
	private void computeDistances(Tree tree, 
			HashMap<Node,Double> distances, Node parent){
		double parentDistance = distances.get(parent);
		
		for (Edge edge : tree.getEdgesOfNode(parent)) {
			Node otherNode = edge.nextNode(parent);
			// Nodes already in the map are skipped, so the edge back to the parent is not followed
			// again.
			if (!distances.containsKey(otherNode)){

				distances.put(otherNode,
						parentDistance + edge.getCost(parent));

				computeDistances(tree,distances,otherNode);
			}
		}//foreach

	}//computeDistances

	
	protected void addToSptPath(Tree tree, Node node, HashMap<Node,Double> distances){
		// Only nodes that are farther from the root than in the SPT are re-hung onto their SPT
		// parent.
		if(distances.get(node) > sptDistances.get(node)){
			Node sptParent = sptTree.getParent(node);
			
			Node currParent = tree.getParent(node);
			
			log.debug("Replacing parent; child: " + node.getId() +
					" oldParent: " + currParent.getId() + 
					" sptParent: " + sptParent.getId());
			
			//recursively check for all the parents until the root
			//(otherwise <newParent> can not be connected)
			addToSptPath(tree,sptParent,distances);
			
			//disconnect node from it's currParent and
			Edge toCurrParent = tree.getEdge(node, currParent);
			tree.remove(toCurrParent);

			//connect it up to the sptParent (sptParent is already in the 
			// tree because addToSptPath was already called for it)
			Edge toSptParent = graph.getEdge(node, sptParent);
			tree.add(toSptParent, sptParent);

			//fix up the distances array to include the differece because
			//of this
			distances.put(node, distances.get(sptParent) +
					toSptParent.getCost(sptParent));
		}
	}//addToSptPath

	
	/**
	 * Basically, for edge(a->b):
	 * 		if((currDistance(a) + edge(a->b) length) < currDistance(b))
	 * 		{set b's parent to a}
	 * @param tree
	 * @param formerChild
	 * @param formerParent
	 * @param distances
	 */
	protected void switchParent(Tree tree, 
			Node formerChild, Node formerParent, HashMap<Node,Double> distances){
		Edge edge = graph.getEdge(formerChild, formerParent);
		double adjDistance =  distances.get(formerChild) + edge.getCost(formerChild);
		
		// Going through formerChild is shorter for formerParent, so the edge is reversed and the
		// check continues up the old parent chain.
		if(adjDistance < distances.get(formerParent)){
			log.debug("switching edge; new edge: " + formerChild.getId() +
					"<-" + formerParent.getId());
			
			Node parentParent = tree.getParent(formerParent);
			Edge parentParentEdge = tree.getEdge(formerParent, parentParent);
			tree.remove(parentParentEdge);
			tree.add(edge, formerChild);
			distances.put(formerParent, adjDistance);
			switchParent(tree,
					formerParent, parentParent, distances);
		}
		
	}//switchParent
	
	protected void checkSwitchParent(Node newChild, Node newParent){
		log.debug("checkSwitchParent: " + 
				newChild.getId() + "<-?-" + newParent.getId());
		
		//make a clone and make the edit, accept or reject changes
		Tree tree = lastTree.clone();
		
		//copy the distances array
		HashMap<Node,Double> treeDistances = new LinkedHashMap<Node,Double>(lastDistances);
				
		//disconnect newChild from it's currParent and
		Node currParent = tree.getParent(newChild);
		Edge toCurrParent = tree.getEdge(newChild, currParent);
		tree.remove(toCurrParent);
				
		//connect it up to the newParent 
		Edge toNewParent = graph.getEdge(newChild, newParent);
		
		// An edge that would close a cycle is skipped, leaving lastTree and lastDistances as they
		// were.
		if(tree.hasCycle(toNewParent)){
			log.debug("switchParentCycle: " + 
					newChild.getId() + "<-X-" + newParent.getId());
			return;
		}else{
			tree.add(toNewParent, newParent);
			
			//if this improves the cost do it,
			//otherwise don't
			double lastCost = lastTree.compCost(true);
			double currCost = tree.compCost(true);

			
			log.debug("switchPCosts: last: " + lastCost + " curr: " + currCost);
			// A strict decrease is required, so equal-cost edits are not taken.
			if(currCost < lastCost){
				log.debug("switchParentAccepted: " + 
						newChild.getId() + "<---" + newParent.getId());
				
				treeDistances.put(newChild,
						treeDistances.get(newParent) + toNewParent.getCost(newParent));
						
				lastTree = tree;
				lastDistances = treeDistances;
				
			}else{				
				log.debug("switchParentRejected: " + 
						newChild.getId() + "<-X-" + newParent.getId());
				
			}
		}
	}//checkSwitchParent
	
	protected void checkSpt(Node node){
		log.debug("check spt for node: " + node.getId());
		
		//make a clone and make the edit, accept or reject changes
		Tree tree = lastTree.clone();
		
		//copy the distances array
		HashMap<Node,Double> treeDistances = new LinkedHashMap<Node,Double>(lastDistances);
		
		addToSptPath(tree,node,treeDistances);

		double lastCost = lastTree.compCost(true);
		double currCost = tree.compCost(true);

		if(currCost < lastCost){
			log.debug("spt path accepted");
			
			lastTree = tree;
			lastDistances = treeDistances;
		}else{
			log.debug("spt path rejected");
		}
				
		// The children are read from lastTree after the accept or reject above, so the traversal
		// follows whichever tree was kept.
		Collection<Node> currChildren = lastTree.getChildren(node);
		Iterator<Node> iter = currChildren.iterator();
		while(iter.hasNext()){		
			Node child = iter.next();
			checkSpt(child);

			// When recursion moved child away from node, the reverse link node<-child is tried.
			// The root is never re-parented.
			if((node != root) &&
					!lastTree.getChildren(node).contains(child))
				checkSwitchParent(node,child);
		}
	}//checkSpt
	
	

	
	/**
	 * Does a depth first traversal from the root. For each node the path
	 * to the root is replaced by its path in the shortest path tree, and
	 * parents are switched, whenever this lowers the cost of the tree.
	 */
	public Tree makeLast() {
		checkSpt(root);

		return lastTree;
	}//makeLast

	public Tree getSptTree(){return sptTree;}
	public Tree getMstTree(){return mstTree;}
	public Tree getLastTree(){return lastTree;}


}//CostLastTree
