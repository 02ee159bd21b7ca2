package multitree.algo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

/**
 * This class implements an approximation algorithm to calculate a minimum cost tree.
 * Modification based on ModifiedDijkstra
 */
public class CostDijkstra extends ModifiedDijkstra
		implements OptimumTreeCalculation {

	public CostDijkstra() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Tree optimumTree(Graph graph) {

		// Every node is tried in turn as the root, and the cheapest tree is kept. An empty graph
		// returns null.
		Node[] nodes = graph.getNodes().toArray(new Node[0]);
		if (nodes.length == 0)
			return null;
		
		Tree initTree = optimumTree(graph, nodes[0]);

		for (int i = 1; i < nodes.length; i++) {
			Tree nextTree = optimumTree(graph, nodes[i]);
			// Only a strictly lower cost replaces the current tree, so on ties the earliest node
			// in iteration order wins.
			if(initTree.compCost() > nextTree.compCost()){
				initTree = nextTree;
			}
		}
		return initTree;
	}//optimumTree
	
	/**
	 * Applies the appropriate label as that in Calculating a specific minimum cost tree
	 * D(t) = C(T) + C(t)
	 * The cost of the set S of nodes and the set Et of edges in the tree
	 * being constructed is C(T).
	 * The cost associated with t is C(t)
	 */
	@Override
	public double calObjCost(LinkedHashSet<Node> S, Node node, 
			LinkedHashSet<Edge> Et, Edge edgeToAdd,
			LinkedHashMap<Node,Double> labels) {

		Node[] nodes = S.toArray(new Node[0]);
		// The first node added to S is taken as the root. This relies on S being a LinkedHashSet,
		// which keeps insertion order.
		Node root = nodes[0];

		// The label is the full cost of the tree built so far plus the candidate node and edge, so
		// labels is not used.
		Graph g = new Graph();
		for(Node n: nodes){
			g.add(n);
		}
		g.add(node);
		
		for(Edge e: Et){
			g.add(e);
		}
		g.add(edgeToAdd);
		Tree tree = new Tree(root,g);
		
		return tree.compCost();

	}//calObjCost

}//CostDijkstra
