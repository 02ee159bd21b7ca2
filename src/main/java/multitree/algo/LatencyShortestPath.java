/*
 * Builds a latency shortest-path tree: the Dijkstra-style loop inherited from ModifiedDijkstra
 * grows the tree from one root and calObjCost labels each candidate, while optimumTree(Graph) runs
 * that loop once per node as root and keeps the tree with the lowest compWeightedLatency.
 */
package multitree.algo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * calculate tree with latency shortest path
 */
public class LatencyShortestPath extends ModifiedDijkstra {
	private Log log = LogFactory.getLog(CostShortestPath.class);

	/**
	 * tries every node as root and keeps the tree with the lowest weighted latency
	 */
	public Tree optimumTree(Graph graph){
		Node [] nodes = graph.getNodes().toArray(new Node[0]);
		if (nodes.length == 0) {
			return null;
		}		
		Tree initTree = optimumTree(graph, nodes[0]);
		
		
		for (int i = 1; i < nodes.length; i++) {
			Tree nextTree = optimumTree(graph, nodes[i]);
			// Strict > keeps the earlier root on ties; an empty graph has already returned null
			// before any tree is built.
			if (initTree.compWeightedLatency() > nextTree.compWeightedLatency()) {
				initTree = nextTree;
			}
		}
		return initTree;
	}

	@Override
	public double calObjCost(LinkedHashSet<Node> S, Node node,
			LinkedHashSet<Edge>Et, Edge edgeToAdd, LinkedHashMap<Node, Double> labels) {
		Node inTree = null;
		// The endpoint other than node is the settled one, whose label the caller still holds; for
		// example, label 2 plus an edge latency of 3 gives 5.
		if (edgeToAdd.getHeadNode().equals(node)) {
			inTree = edgeToAdd.getTailNode();
		} else {
			inTree = edgeToAdd.getHeadNode();
		}
		double currLatency = labels.get(inTree);
		double adjLatency = currLatency + edgeToAdd.getLatency(inTree);
		return adjLatency;
	}
}
