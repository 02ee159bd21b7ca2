package multitree.simulation;

import multitree.algo.AllTreeVisitor;
import multitree.structure.Tree;

/**
 * Keeps the visited tree nearest the ideal point, with the bounds and the distance of
 * SimulatedAnnealing.
 */
public class GlobalOptTree implements AllTreeVisitor {
	private double bestLat;
	private double worstLat;
	private double bestCost;
	private double worstCost;
	private double bestStab;
	private double worstStab;

	private Tree bestTree;
	private double minDist = Double.POSITIVE_INFINITY;

	public GlobalOptTree(Tree bestLatTree, Tree bestCostTree, Tree bestStabTree) {
		bestLat = bestLatTree.compWeightedLatency();
		// Each worst bound is the larger value from the other two optimum trees, not a true
		// maximum, so a visited tree can scale above 1.
		worstLat = Math.max(bestCostTree.compWeightedLatency(), bestStabTree.compWeightedLatency());
		bestCost = bestCostTree.compCost(true);
		worstCost = Math.max(bestLatTree.compCost(true), bestStabTree.compCost(true));
		bestStab = bestStabTree.compStability();
		worstStab = Math.max(bestLatTree.compStability(), bestCostTree.compStability());
	}

	public void visit(Tree tree) {
		double dist = dist(tree);
		// The comparison is strict, so the first tree found at an equal distance is kept. bestTree
		// stays null until visit has run once, and toString needs it set.
		if (dist < minDist) {
			minDist = dist;
			bestTree = tree;
		}
	}

	/**
	 * Each objective is scaled so that its optimum maps to 0 and its worst bound to 1, an axis
	 * with equal bounds counting 0; the result is the Euclidean distance from the origin.
	 */
	private double dist(Tree t) {
		double latT = scale(t.compWeightedLatency(), bestLat, worstLat);
		double costT = scale(t.compCost(true), bestCost, worstCost);
		double stabT = scale(t.compStability(), bestStab, worstStab);
		return Math.sqrt(latT * latT + costT * costT + stabT * stabT);
	}

	private static double scale(double value, double best, double worst) {
		double scaled = (value - best) / (worst - best);
		// For example, value 12 with best 10 and worst 14 scales to 0.5. Equal bounds divide by
		// zero and give NaN or infinity, which is mapped to 0.
		return (Double.isNaN(scaled) || Double.isInfinite(scaled)) ? 0 : scaled;
	}

	public Tree getBestTree() {
		return bestTree;
	}

	/**
	 * @return weighted latency, cost, stability and distance of the best tree
	 */
	@Override
	public String toString() {
		return bestTree.compWeightedLatency() + ", " + bestTree.compCost() + ", " + bestTree.compStability() + ", " + minDist;
	}
}//GlobalOptTree
