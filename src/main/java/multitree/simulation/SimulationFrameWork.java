/*
 * Runs SimulationWorker on 100 files named 9_1_node_symmetric_dataset_N.txt and logs the string
 * each run returns, one line per file.
 */
package multitree.simulation;

import java.io.FileReader;

import multitree.structure.Graph;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimulationFrameWork {
	private Log log = LogFactory.getLog(SimulationFrameWork.class);
	
	private String[] filenames;

	public SimulationFrameWork() {
		// Offset for the file numbers: 0 gives files 1 to 100, while 100 would give 101 to 200.
		int start_range = 0;
		int size_per_test = 100;
		
		filenames = new String[size_per_test];
		for (int i = 0; i < filenames.length; i++) {
			filenames[i] = "9_1_node_symmetric_dataset_" + (i + 1 + start_range) + ".txt";
		}
	}
	
	public void run() {
		for (String filename : filenames) {
			try {
				Graph g = new Graph(new FileReader("dataset/" + filename));				
				SimulationWorker worker = new SimulationWorker(g);
				log.info(filename + ", " + worker.run());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String args[]) {
		SimulationFrameWork app = new SimulationFrameWork();
		app.run();
	}
}
