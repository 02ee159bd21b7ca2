/*
 * Compares the tree picked by SimulationWorker, labelled Monte Carlo, with the tree found by
 * simulated annealing on the same graph. runEdgeDiff writes both trees as visuals and logs their
 * roots and sorted edge ids side by side. runDistDiff scores both trees against one ideal point
 * and logs the difference and relative error. main runs only runEdgeDiff.
 */
package multitree.simulation;

import java.io.FileReader;

import multitree.algo.EdmundAlgo;
import multitree.algo.KrzyAlgo;
import multitree.algo.LatencyShortestPath;
import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Tree;
import multitree.util.EdgeQuickSort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimulatedDifference {

	private Log log = LogFactory.getLog(SimulatedDifference.class);
	
	private String[] filenames;

	public SimulatedDifference() {
		// Only one dataset is listed, so each run handles a single graph.
		filenames = new String[] { "9_node_symmetric_dataset_48.txt" };
	}
	
	public void runEdgeDiff() {
		for (String filename : filenames) {
			try {
				Graph g = new Graph(new FileReader("dataset/" + filename));
				// Drops the last four characters, so "9_node_symmetric_dataset_48.txt" becomes
				// "9_node_symmetric_dataset_48" before the _MC or _SA suffix is added.
				String visualFilename = filename.substring(0, filename.length() - 4);
				
				// monte carlo version
				SimulationWorker worker = new SimulationWorker(g);
				worker.runSimulation();
				Tree bestMCTree = worker.getBestTree();
				bestMCTree.outputVisual(visualFilename + "_MC");
				
				// simulated annealing version
				int maxIteration = 100;
				// 105 trials per iteration, unlike the 100 used in SimulatedAnnealingFrameWork.
				int maxTrial = 105;
				double temperature = 1;
				double factor = 0.95;
				
				SimulatedAnnealing sim = new SimulatedAnnealing(g, maxIteration, maxTrial, temperature, factor);
				Tree bestSATree = sim.getBestTree();
				bestSATree.outputVisual(visualFilename + "_SA");
				
				Edge[] edgesMC = bestMCTree.getEdges().toArray(new Edge[0]);
				Edge[] edgesSA = bestSATree.getEdges().toArray(new Edge[0]);
				// Both arrays are sorted with the same routine, so matching edges appear in the
				// same positions in the logged lists.
				EdgeQuickSort.quickSort(edgesMC);
				EdgeQuickSort.quickSort(edgesSA);
				
				// Builds a line of the form "Root: r|e1|e2, Root: r|e1|e2", with the Monte Carlo
				// tree first and the annealing tree second.
				StringBuffer buffer = new StringBuffer();
				buffer.append("Root: " + bestMCTree.getRoot().getId());
				for (Edge e : edgesMC) {
					buffer.append("|" + e.getId());
				}
				buffer.append(", ");
				
				buffer.append("Root: " + bestSATree.getRoot().getId());
				for (Edge e : edgesSA) {
					buffer.append("|" + e.getId());
				}
				
				log.debug(filename + ", " + buffer.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void runDistDiff() {
		log.debug("Start of Dist Diff test");
		
		for (String filename : filenames) {
			try {
				Graph g = new Graph(new FileReader("dataset/" + filename));
				
				// to compute the best latency tree
				LatencyShortestPath latTest = new LatencyShortestPath();
				Tree bestLatTree = latTest.optimumTree(g);

				// to compute the best cost tree
				KrzyAlgo costTest = new KrzyAlgo(g);
				Tree bestCostTree = costTest.optimumTree();

				// to compute the best stability tree
				EdmundAlgo stabTest = new EdmundAlgo(g);
				Tree bestStabTree = stabTest.optimumTree();
				
				// These bounds repeat SimulatedAnnealing.setup, so both trees are scored on the
				// same scale the annealing used.
				double bestLat = bestLatTree.compWeightedLatency();
				double worstLat = (bestCostTree.compWeightedLatency() > bestStabTree.compWeightedLatency()) ? bestCostTree.compWeightedLatency() : bestStabTree.compWeightedLatency();
				double bestCost = bestCostTree.compCost(true);
				double worstCost = (bestLatTree.compCost(true) > bestStabTree.compCost(true)) ? bestLatTree.compCost(true) : bestStabTree.compCost(true);
				double bestStab = bestStabTree.compStability();
				double worstStab = (bestLatTree.compStability() > bestCostTree.compStability()) ? bestLatTree.compStability() : bestCostTree.compStability();
				

				SimulationWorker worker = new SimulationWorker(g);
				worker.runSimulation();
				Tree bestMCTree = worker.getBestTree();
				
				int maxIteration = 100;
				int maxTrial = 105;
				double temperature = 1;
				double factor = 0.95;
				
				SimulatedAnnealing sim = new SimulatedAnnealing(g, maxIteration, maxTrial, temperature, factor);
				Tree bestSATree = sim.getBestTree();
				
				double distMC = dist(bestMCTree, bestLat, worstLat, bestCost, worstCost, bestStab, worstStab);
				double distSA = dist(bestSATree, bestLat, worstLat, bestCost, worstCost, bestStab, worstStab);
				
				// A positive diff means the annealing tree lies further from the ideal point. For
				// example, distMC 0.20 and distSA 0.25 give diff 0.05 and errorPercentage 0.25. A
				// distMC of 0 makes the ratio infinite or NaN, and that value is logged as it is.
				double diff = (distSA - distMC);
				double errorPercentage = diff / distMC;
				
				log.debug(filename + ", " + diff + ", " + errorPercentage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gives the same value as SimulatedAnnealing.dist for finite ranges. Here a zero range is
	 * tested before dividing instead of catching NaN or infinity afterwards.
	 */
	private double dist(Tree t, double bestLat, double worstLat, double bestCost, double worstCost, double bestStab, double worstStab) {
		double lat = t.compWeightedLatency();
		double cost = t.compCost(true);
		double stab = t.compStability();

		double latT;
		if (worstLat - bestLat == 0) {
			latT = 0;
		} else {
			latT = (lat - bestLat) / (worstLat - bestLat);
		}

		double costT;
		if (worstCost - bestCost == 0) {
			costT = 0;
		} else {
			costT = (cost - bestCost) / (worstCost - bestCost);
		}

		double stabT;
		if (worstStab - bestStab == 0) {
			stabT = 0;
		} else {
			stabT = (stab - bestStab) / (worstStab - bestStab);
		}

		double dist = Math.sqrt(Math.pow(latT, 2) + Math.pow(costT, 2) + Math.pow(stabT, 2));
		return dist;
	}
	
	public static void main(String args[]) {
		SimulatedDifference app = new SimulatedDifference();
		app.runEdgeDiff();
	}
}
