package multitree.algo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import multitree.structure.Edge;
import multitree.structure.Node;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class calculates a shortest path tree, using the path cost
 * from the root as the label of a node.
 *
 */
public class CostShortestPath extends ModifiedDijkstra {
	private Log log = LogFactory.getLog(CostShortestPath.class);

	public CostShortestPath(){
	}

	/**
	 * assumes that pathcost is calculated to tail(edge) (or the node in S)
	 */
	@Override
	public double calObjCost(LinkedHashSet<Node> S, Node node,
			LinkedHashSet<Edge> Et, Edge edgeToAdd,
			LinkedHashMap<Node, Double> labels) {

		Node inTree = null;

		// inTree is the end of the edge already in the tree, and its label is its path cost from
		// the root.
		if (edgeToAdd.getHeadNode().equals(node)) inTree = edgeToAdd.getTailNode();
		else inTree = edgeToAdd.getHeadNode();

		double currCost = labels.get(inTree);
		// The new label is the parent's path cost plus the edge cost read from the parent's side,
		// which gives a shortest-path tree.
		double adjCost = currCost + 
		edgeToAdd.getCost(inTree);
		
		return adjCost;
	}//calObjCost
	
	
	
}//CostShortestPath
