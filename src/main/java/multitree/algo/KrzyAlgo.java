package multitree.algo;

import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

/**
 * Calculates the minimum cost tree: a LAST tree is built from every node as the root and the
 * cheapest is kept.
 */
public class KrzyAlgo {
	private Graph graph;
	//the CostLastTree that built the cheapest tree
	private CostLastTree optimizer;

	public KrzyAlgo(Graph graph) {
		this.graph = graph;
	}

	/**
	 * Returns null, and leaves the optimizer null, when the graph has no nodes.
	 */
	public Tree optimumTree() {
		Tree bestTree = null;
		for (Node root : graph.getNodes()) {
			CostLastTree lastTree = new CostLastTree(graph, root);
			Tree tree = lastTree.makeLast();
			// The comparison is strict, so on a tie the root that comes first in graph order wins.
			// compCost(true) stores the new tree's cost, and bestTree.compCost() later reads that
			// stored value.
			if (bestTree == null || tree.compCost(true) < bestTree.compCost()) {
				bestTree = tree;
				optimizer = lastTree;
			}
		}
		return bestTree;
	}//optimumTree

	public CostLastTree getOptimizer() {
		return optimizer;
	}
}//KrzyAlgo
