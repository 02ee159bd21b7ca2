package multitree.simulation;

import multitree.algo.EdgesMstSptValidator;
import multitree.algo.EdmundAlgo;
import multitree.algo.KrzyAlgo;
import multitree.algo.LatencyShortestPath;
import multitree.structure.Graph;
import multitree.structure.Tree;
import multitree.util.JackAlgo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the three single-objective optimum trees once, then enumerates spanning trees of the
 * graph with visitors that follow the best combined tree and validate the results.
 */
public class SimulationWorker {
	private Log log = LogFactory.getLog(SimulationWorker.class);
	
	// the graph the simulation runs on
	private Graph orgGraph;
	
	// class variables for determining what is the best tree
	private Tree bestLatTree;
	private Tree bestCostTree;
	private Tree bestStabTree;
	private JackAlgo algo;
	private GlobalOptTree globalOptTree;
	private DijkstraValidator validator;
	private EdgesMstSptValidator edgeValidator;

	public SimulationWorker(Graph g) {
		// init the graph
		this.orgGraph = g;
		
		// to compute the best latency tree
		LatencyShortestPath latTest = new LatencyShortestPath();
		bestLatTree = latTest.optimumTree(orgGraph);
		
		// to compute the best cost tree
		KrzyAlgo costTest = new KrzyAlgo(orgGraph);
		bestCostTree = costTest.optimumTree();
		
		// to compute the best stability tree
		EdmundAlgo stabTest = new EdmundAlgo(orgGraph);
		bestStabTree = stabTest.optimumTree();		
		
		// The visitors must be registered before generateSpanningGraph runs, since only visitors
		// already added see the enumerated trees.
		algo = new JackAlgo();
		
		// to compute the best combined tree
		globalOptTree = new GlobalOptTree(bestLatTree, bestCostTree, bestStabTree);
		algo.addVisitor(globalOptTree);
		
		validator = new DijkstraValidator(bestLatTree, bestCostTree, bestStabTree, costTest.getOptimizer());
		algo.addVisitor(validator);
	}
	
	public String run() {
		algo.generateSpanningGraph(orgGraph);	
		
		// This calls generateSpanningGraph again on each call, repeating the enumeration over the
		// same visitors.
		return globalOptTree.toString() + ", " + validator;
	}
	
	public void runSimulation() {
		algo.generateSpanningGraph(orgGraph);	
	}
	
	/**
	 * This is only meaningful after run() or runSimulation() has enumerated the trees.
	 */
	public Tree getBestTree() {
		return globalOptTree.getBestTree();
	}
}
