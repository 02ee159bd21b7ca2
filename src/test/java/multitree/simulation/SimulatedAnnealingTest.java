/*
 * Runs simulated annealing on one 10-node dataset and prints the tree's metrics, its distance from
 * the ideal point, and its relative error against a fixed Monte Carlo distance. The test has no
 * assertions and catches every Exception, so it fails only on an Error.
 */
package multitree.simulation;

import java.io.FileReader;

import junit.framework.TestCase;

import multitree.structure.Graph;
import multitree.structure.Tree;

public class SimulatedAnnealingTest extends TestCase {

	public void testGetBestTree() {
		try {
			int maxIteration = 100;
			int maxTrial = 100;
			double temperature = 1;
			double factor = 0.95;
			
			String filename = "10_node_symmetric_dataset_55.txt";
			Graph graph = new Graph(new FileReader("dataset/" + filename));
			
			SimulatedAnnealing app = new SimulatedAnnealing(graph, maxIteration, maxTrial, temperature, factor);
			Tree bestTree = app.getBestTree();
			double lat = bestTree.compWeightedLatency();
			// Uses compCost() without the true flag that SimulatedAnnealing.dist uses.
			double cost = bestTree.compCost();
			double stab = bestTree.compStability();
			
			// Fixed bounds for this dataset, typed in rather than computed from the reference
			// trees as SimulatedAnnealing.setup does.
			double bestLat = 167.2;
			double worstLat = 769.7;
			double bestCost = 151.5;
			double worstCost = 863;
			double bestStab = 0.923247405;
			double worstStab = 4.780583679;
			
			double latT = (lat - bestLat) / (worstLat - bestLat);
			if (Double.isNaN(latT) || Double.isInfinite(latT))
				latT = 0;
			
			double costT = (cost - bestCost) / (worstCost - bestCost);
			if (Double.isNaN(costT) || Double.isInfinite(costT))
				costT = 0;
			
			double stabT = (stab - bestStab) / (worstStab - bestStab);
			if (Double.isNaN(stabT) || Double.isInfinite(stabT))
				stabT = 0;
			
			double MC_DistFromIdeaPt = 0.215094736;		// set this value according to previous MC test otherwise it's irrelevant
			double SA_DistFromIdeaPt = Math.sqrt(Math.pow(latT, 2) + Math.pow(costT, 2) + Math.pow(stabT, 2));
			
			double diff = SA_DistFromIdeaPt - MC_DistFromIdeaPt;
			// Relative error against the Monte Carlo distance. For example, SA 0.25 gives (0.25 -
			// 0.215) / 0.215 ≈ 0.16.
			double error = diff / MC_DistFromIdeaPt;
			if (Double.isNaN(error) || Double.isInfinite(error))
				error = 0;
			
			System.out.println("Lat: " + lat);
			System.out.println("Cost: " + cost);
			System.out.println("Stab: " + stab);
			System.out.println("SA: " + SA_DistFromIdeaPt);
			System.out.println("MC: " + MC_DistFromIdeaPt);
			System.out.println("diff: " + diff);
			System.out.println("error: " + error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
