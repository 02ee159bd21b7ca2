/*
 * Runs simulated annealing over 600 dataset files, covering six graph sizes with 100 files each.
 * For each file it logs the latency, cost and stability of the resulting tree. A file that fails
 * to load or process has its stack trace printed, and the loop moves on to the next file.
 */
package multitree.simulation;

import java.io.FileReader;

import multitree.structure.Graph;
import multitree.structure.Tree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimulatedAnnealingFrameWork {
	private Log log = LogFactory.getLog(SimulatedAnnealingFrameWork.class);
	
	private String[] filenames;

	/**
	 * Index i maps to size 5 + i / 100 and file number i % 100 + 1. For example, i = 250 gives
	 * 7_node_symmetric_dataset_51.txt.
	 */
	public SimulatedAnnealingFrameWork() {
		filenames = new String[600];
		int counter = 1;
		for (int i = 0; i < filenames.length; i++) {
			if (i < 100) {
				filenames[i] = "5_node_symmetric_dataset_" + counter + ".txt";
			} else if (i < 200) {
				filenames[i] = "6_node_symmetric_dataset_" + counter + ".txt";
			} else if (i < 300) {
				filenames[i] = "7_node_symmetric_dataset_" + counter + ".txt";
			} else if (i < 400) {
				filenames[i] = "8_node_symmetric_dataset_" + counter + ".txt";
			} else if (i < 500) {
				filenames[i] = "9_node_symmetric_dataset_" + counter + ".txt";
			} else if (i < 600) {
				filenames[i] = "10_node_symmetric_dataset_" + counter + ".txt";
			}
			counter++;
			if (counter > 100)
				counter = 1;
		}
	}
	
	public void run() {
		for (String filename : filenames) {
			try {
				Graph g = new Graph(new FileReader("dataset/" + filename));
				
				// simulated annealing parameter below
				int maxIteration = 100;
				int maxTrial = 100;
				// Starts at 1 rather than the default of 100.
				double temperature = 1;
				double factor = 0.95;
				
				SimulatedAnnealing sim = new SimulatedAnnealing(g, maxIteration, maxTrial, temperature, factor);
				Tree bestTree = sim.getBestTree();
				
				// Logs compCost() without the true flag that SimulatedAnnealing uses when scoring
				// trees.
				log.info(filename + ", " + bestTree.compWeightedLatency() + ", " + bestTree.compCost() + ", " + bestTree.compStability());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String args[]) {
		SimulatedAnnealingFrameWork app = new SimulatedAnnealingFrameWork();
		app.run();
	}
}
