/*
 * Enumerates every spanning tree of the nine-node dataset with the GlobalOptTree and
 * DijkstraValidator visitors attached, and records each tree in a list as well. Their results are
 * then recomputed from that list and compared. The latency, cost and stability optimum trees are
 * the reference points: each objective is scaled between its optimum tree's value and the worse of
 * the other two optimum trees' values. The nearest tree is the one closest to the origin in that
 * scaled space. A second test checks that simulated annealing returns a valid spanning tree of the
 * graph that no optimum tree strictly beats on that distance.
 */
package multitree.simulation;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import multitree.algo.AllTreeVisitor;
import multitree.algo.EdmundAlgo;
import multitree.algo.KrzyAlgo;
import multitree.algo.LatencyShortestPath;
import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Tree;
import multitree.util.JackAlgo;

public class SimulationTest extends TestCase {

	private Graph graph() throws Exception {
		return new Graph(new FileReader("dataset/9_node_symmetric_dataset_48.txt"));
	}

	/**
	 * Maps value to 0 at best and 1 at worst; for example, best 10, worst 20 and value 15 give
	 * 0.5. Values beyond either bound fall outside 0..1, and equal bounds give 0 instead of
	 * dividing by zero.
	 */
	private static double scale(double value, double best, double worst) {
		return worst == best ? 0 : (value - best) / (worst - best);
	}

	/**
	 * Checks both visitors against every spanning tree, scored here on its own.
	 */
	public void testVisitorsKeepTheBestOfAllTrees() throws Exception {
		Graph g = graph();
		final Tree bestLat = new LatencyShortestPath().optimumTree(g);
		KrzyAlgo krzy = new KrzyAlgo(g);
		final Tree bestCost = krzy.optimumTree();
		final Tree bestStab = new EdmundAlgo(g).optimumTree();
		GlobalOptTree global = new GlobalOptTree(bestLat, bestCost, bestStab);
		DijkstraValidator validator = new DijkstraValidator(bestLat, bestCost, bestStab, krzy.getOptimizer());
		final List<Tree> all = new ArrayList<Tree>();
		JackAlgo algo = new JackAlgo();
		algo.addVisitor(global);
		algo.addVisitor(validator);
		algo.addVisitor(new AllTreeVisitor() {
			public void visit(Tree tree) {
				all.add(tree);
			}
		});
		algo.generateSpanningGraph(g);

		// The worst values come only from the other two optimum trees, not from all trees, so some
		// enumerated trees scale above 1.
		double worstLat = Math.max(bestCost.compWeightedLatency(), bestStab.compWeightedLatency());
		double worstCost = Math.max(bestLat.compCost(true), bestStab.compCost(true));
		double worstStab = Math.max(bestLat.compStability(), bestCost.compStability());
		double minLat = Double.MAX_VALUE, minCost = Double.MAX_VALUE, minStab = Double.MAX_VALUE, minDist = Double.MAX_VALUE;
		Tree nearest = null;
		for (Tree t : all) {
			minLat = Math.min(minLat, t.compWeightedLatency());
			minCost = Math.min(minCost, t.compCost(true));
			minStab = Math.min(minStab, t.compStability());
			// Euclidean distance in three dimensions as hypot of hypot; for example, scaled values
			// 0.3, 0.4 and 1.2 give hypot(0.5, 1.2) = 1.3.
			double dist = Math.hypot(Math.hypot(scale(t.compWeightedLatency(), bestLat.compWeightedLatency(), worstLat),
					scale(t.compCost(true), bestCost.compCost(true), worstCost)),
					scale(t.compStability(), bestStab.compStability(), worstStab));
			// The 1e-12 margin keeps the first of near-equal trees in enumeration order, so
			// rounding noise cannot switch the pick.
			if (dist < minDist - 1e-12) {
				minDist = dist;
				nearest = t;
			}
		}
		// A zero distance would mean one tree is optimal on all three objectives at once; this
		// dataset must not have such a tree.
		assertTrue(minDist > 0);
		assertSame(nearest, global.getBestTree());
		// The fourth comma-separated field of the visitor's text is its smallest distance.
		String[] fields = global.toString().split(", ");
		assertEquals(minDist, Double.parseDouble(fields[3]), 1e-9);

		fields = validator.toString().split(", ");
		// Each validator field is how far an optimum tree lies above the true minimum over all
		// trees; zero means the optimizer found the best.
		assertEquals(bestLat.compWeightedLatency() - minLat, Double.parseDouble(fields[0]), 1e-9);
		assertEquals(bestCost.compCost(true) - minCost, Double.parseDouble(fields[1]), 1e-9);
		assertEquals(bestStab.compStability() - minStab, Double.parseDouble(fields[2]), 1e-9);
		// The fourth field measures the optimizer's shortest-path tree against the true minimum
		// cost.
		assertEquals(krzy.getOptimizer().getSptTree().compCost(true) - minCost, Double.parseDouble(fields[3]), 1e-9);
	}

	public void testAnnealingIsNoFartherFromTheIdealPointThanTheOptimumTrees() throws Exception {
		Graph g = graph();
		// The annealed result must span g using only g's edges.
		Tree best = new SimulatedAnnealing(g, 20, 20, 1, 0.95).getBestTree();
		assertEquals(g.getNoOfNodes(), best.getNoOfNodes());
		assertEquals(g.getNoOfNodes() - 1, best.getNoOfEdges());
		assertTrue(best.isConnectedGraph());
		for (Edge e : best.getEdges()) {
			assertTrue(g.contains(e));
		}

		Tree bestLat = new LatencyShortestPath().optimumTree(g);
		Tree bestCost = new KrzyAlgo(g).optimumTree();
		Tree bestStab = new EdmundAlgo(g).optimumTree();
		GlobalOptTree global = new GlobalOptTree(bestLat, bestCost, bestStab);
		// a later tree replaces the kept one only when it is strictly nearer
		global.visit(best);
		global.visit(bestLat);
		global.visit(bestCost);
		global.visit(bestStab);
		assertSame(best, global.getBestTree());
	}
}
