package multitree.algo;

import multitree.structure.Graph;
import multitree.structure.Tree;

/**
 * Calculates the most stable tree through {@link StabilityOptCal}.
 */
public class EdmundAlgo {
	private Graph graph;

	public EdmundAlgo(Graph graph) {
		this.graph = graph;
	}

	/**
	 * Each call builds a new StabilityOptCal and returns the tree it gives back.
	 */
	public Tree optimumTree() {
		return new StabilityOptCal().optimumTree(graph);
	}
}//EdmundAlgo
