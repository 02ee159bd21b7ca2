package multitree.simulation;

import multitree.algo.AllTreeVisitor;
import multitree.algo.CostLastTree;
import multitree.structure.Tree;

/**
 * Checks the optimum trees against all the spanning trees: tells how far each lies above the
 * lowest value of its own objective.
 */
public class DijkstraValidator implements AllTreeVisitor {
	private Tree bestLatTree;
	private Tree bestCostTree;
	private Tree bestStabTree;
	private CostLastTree optimizer;

	private double minLat = Double.POSITIVE_INFINITY;
	private double minCost = Double.POSITIVE_INFINITY;
	private double minStab = Double.POSITIVE_INFINITY;

	public DijkstraValidator(Tree bestLatTree, Tree bestCostTree, Tree bestStabTree, CostLastTree optimizer) {
		this.bestLatTree = bestLatTree;
		this.bestCostTree = bestCostTree;
		this.bestStabTree = bestStabTree;
		this.optimizer = optimizer;
	}

	/**
	 * Only the three minima are kept, so the order of visits does not matter.
	 */
	public void visit(Tree tree) {
		minLat = Math.min(minLat, tree.compWeightedLatency());
		minCost = Math.min(minCost, tree.compCost(true));
		minStab = Math.min(minStab, tree.compStability());
	}

	/**
	 * @return the latency, cost and stability trees above the lowest latency, cost and stability,
	 * then the optimizer's shortest path tree above the lowest cost
	 */
	@Override
	public String toString() {
		// Each difference is 0 when the given tree is the best among the visited ones. With no
		// visits every minimum is still positive infinity, so each result is negative infinity.
		// Cost is recomputed because the trees may have been edited since their cost was stored.
		return (bestLatTree.compWeightedLatency() - minLat) + ", " + (bestCostTree.compCost(true) - minCost) + ", "
				+ (bestStabTree.compStability() - minStab) + ", " + (optimizer.getSptTree().compCost(true) - minCost);
	}
}//DijkstraValidator
