package multitree.algo;

import multitree.structure.Graph;
import multitree.structure.Tree;

/**
 * Interface for calculating optimum spanning tree
 */
public interface OptimumTreeCalculation { 
	/**
	 * Returns a spanning tree of the graph chosen by the implementing criterion.
	 */
	public Tree optimumTree(Graph graph);

}
