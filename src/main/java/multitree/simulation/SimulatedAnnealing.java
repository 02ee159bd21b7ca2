/*
 * Searches for a spanning tree of graph g that balances weighted latency, cost and stability,
 * using simulated annealing. The constructor builds three reference trees, one optimised for each
 * metric, and records each metric's best and worst values. It then starts from whichever reference
 * tree is closest to the ideal point. getBestTree repeatedly perturbs the current tree with swap,
 * scores each candidate with dist, and returns the lowest-scoring tree it has seen. A fixed seed
 * makes the random choices repeat from run to run.
 */
package multitree.simulation;

import java.util.Random;
import java.util.Set;
import java.util.Vector;

import multitree.algo.EdmundAlgo;
import multitree.algo.KrzyAlgo;
import multitree.algo.LatencyShortestPath;
import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimulatedAnnealing {
	
	/**
	 * Defaults used by the one-argument constructor. The temperature is multiplied by the factor
	 * once per outer iteration, so with these values it falls from 100 to about 100 × 0.95^100 ≈
	 * 0.59 by the last iteration.
	 */
	final static int DEFAULT_MAXITERATION = 100;
	final static int DEFAULT_MAXTRIAL = 100;
	final static double DEFAULT_TEMPERATURE = 100;
	final static double DEFAULT_FACTOR = 0.95;
	
	private Log log = LogFactory.getLog(SimulatedAnnealing.class);
	
	private Graph g;
	
	// class variables for determining what is the best tree
	private Tree bestLatTree;
	private Tree bestCostTree;
	private Tree bestStabTree;
	private Tree initBestTree;
	/**
	 * Each best value comes from the tree optimised for that metric. Each worst value is the
	 * larger of the other two reference trees' values. dist uses each pair to rescale its metric
	 * to a 0-to-1 range.
	 */
	private double bestLat;
	private double bestCost;
	private double bestStab;
	private double worstLat;
	private double worstCost;
	private double worstStab;
	
	// seeding of random number, this will give constant result over different runs
	private final long RANDOM_SEED = 894563218;
	private Random rand;
	private long seed;
	
	// simulated annealing parameter
	private int maxIteration;
	private int maxTrial;
	/**
	 * The private getBestTree receives this as a parameter and cools only that copy, so every
	 * public call starts again at this temperature.
	 */
	private double temperature;
	private double factor;
	
	public SimulatedAnnealing(Graph g, int maxIteration, int maxTrial, double temperature, double factor) {
		this.g = g;
		this.maxIteration = maxIteration;
		this.maxTrial = maxTrial;
		this.temperature = temperature;
		this.factor = factor;
		// setup must run before initBestTree, because dist divides by the best-to-worst ranges
		// that setup fills in.
		setup();
		initBestTree();
		seed = RANDOM_SEED;
		rand = new Random(seed);
	}
	
	public SimulatedAnnealing(Graph g) {
		this(g, DEFAULT_MAXITERATION, DEFAULT_MAXTRIAL, DEFAULT_TEMPERATURE, DEFAULT_FACTOR);
	}
	
	/**
	 * Each call starts again from initBestTree but continues the same random stream, so a second
	 * call can return a different tree.
	 */
	public Tree getBestTree() {
		return getBestTree(maxIteration, maxTrial, temperature, factor);
	}
	
	private void setup() {
		// to compute the best latency tree
		LatencyShortestPath latTest = new LatencyShortestPath();
		bestLatTree = latTest.optimumTree(g);
					
		// to compute the best cost tree
		KrzyAlgo costTest = new KrzyAlgo(g);
		bestCostTree = costTest.optimumTree();
					
		// to compute the best stability tree
		EdmundAlgo stabTest = new EdmundAlgo(g);
		bestStabTree = stabTest.optimumTree();
		
		bestLat = bestLatTree.compWeightedLatency();
		// The worst latency is taken from the cost and stability trees only. The latency tree
		// already supplies the best value.
		worstLat = (bestCostTree.compWeightedLatency() > bestStabTree.compWeightedLatency()) ? bestCostTree.compWeightedLatency() : bestStabTree.compWeightedLatency();
		bestCost = bestCostTree.compCost(true);
		worstCost = (bestLatTree.compCost(true) > bestStabTree.compCost(true)) ? bestLatTree.compCost(true) : bestStabTree.compCost(true);
		bestStab = bestStabTree.compStability();
		worstStab = (bestLatTree.compStability() > bestCostTree.compStability()) ? bestLatTree.compStability() : bestCostTree.compStability();
	}
	
	/**
	 * A candidate that beats the best score so far replaces only bestTree. Any other candidate
	 * becomes the current tree with probability exp((curFitness - newFitness) / temperature). For
	 * example, curFitness 0.30, newFitness 0.35 and temperature 0.95 give exp(-0.053) ≈ 0.95. A
	 * candidate no worse than the current tree gives a probability of at least 1, so it is always
	 * accepted.
	 */
	private Tree getBestTree(int maxIteration, int maxTrial, double temperature, double factor) {
		Tree bestTree = initBestTree;
		double initBestFitness = dist(initBestTree);
		Tree curTree = bestTree;
		double curFitness = initBestFitness;
		
		for (int iteration = 0; iteration < maxIteration; iteration++) {
			// Cooling happens before the first trial, so the first iteration already runs at
			// factor × the starting temperature.
			temperature = factor * temperature;
			for (int trial = 0; trial < maxTrial; trial++) {
				Tree newTree = swap(curTree);
				double newFitness = dist(newTree);
				
				if (newFitness < initBestFitness) {
					bestTree = newTree;
					initBestFitness = newFitness;
				} else {
					double random = rand.nextDouble();
					double probability = Math.exp((curFitness - newFitness) / temperature);
					if (probability > random) {
						curTree = newTree;
						curFitness = newFitness;
					}
				}
				log.debug(iteration + " " + " " + temperature + " " + trial + " " + curFitness);
			}
		}
		return bestTree;
	}
	
	/**
	 * Each metric is rescaled so that its best value maps to 0 and its worst to 1, and the result
	 * is the Euclidean length of the three scaled values. For example, latency 200 with range 150
	 * to 250 gives 0.5, cost at its best gives 0, and stability scaled to 0.3 gives sqrt(0.25 +
	 * 0.09) ≈ 0.58.
	 */
	private double dist(Tree t) {
		double lat = t.compWeightedLatency();
		double cost = t.compCost(true);
		double stab = t.compStability();
		
		double latT = (lat - bestLat) / (worstLat - bestLat);
		// A zero range produces NaN (0/0) or infinity; either is treated as 0 so that the metric
		// adds nothing.
		if (Double.isNaN(latT) || Double.isInfinite(latT))
			latT = 0;
		
		double costT = (cost - bestCost) / (worstCost - bestCost);
		if (Double.isNaN(costT) || Double.isInfinite(costT))
			costT = 0;
		
		double stabT = (stab - bestStab) / (worstStab - bestStab);
		if (Double.isNaN(stabT) || Double.isInfinite(stabT))
			stabT = 0;
		
		double dist = Math.sqrt(Math.pow(latT, 2) + Math.pow(costT, 2) + Math.pow(stabT, 2));
		return dist;
	}
	
	/**
	 * Picks the reference tree with the smallest dist. A tie goes to the later tree in the order
	 * latency, cost, stability.
	 */
	private void initBestTree() {
		double e1 = dist(bestLatTree);
		double e2 = dist(bestCostTree);
		double e3 = dist(bestStabTree);
		
		if (e1 < e2) {
			if (e1 < e3) {
				initBestTree = bestLatTree;
			} else {
				initBestTree = bestStabTree;
			}
		} else {
			if (e2 < e3) {
				initBestTree = bestCostTree;
			} else {
				initBestTree = bestStabTree;
			}
		}
	}
	
	/**
	 * A branch swap is chosen with probability edges / (edges + nodes), otherwise the root is
	 * changed. For example, 10 nodes and 9 edges give 9/19 ≈ 0.47.
	 */
	private Tree swap(Tree tree) {
		int noOfNodes = tree.getNoOfNodes();
		int noOfEdges = tree.getNoOfEdges();
		double probOfEdge = (double)noOfEdges / (noOfEdges + noOfNodes);
		double prob = rand.nextDouble();
		Tree newTree;

		if (prob <= probOfEdge) {
			newTree = swapBranch(tree);
		} else {
			newTree = swapRoot(tree);
		}
		
		return newTree;
	}
	
	/**
	 * Works on a clone so the caller's tree stays unchanged. The chosen node is uniform over all
	 * nodes and may be the current root.
	 */
	private Tree swapRoot(Tree tree) {
		Tree newTree = tree.clone();
		
		Node[] nodes = newTree.getNodes().toArray(new Node[0]);
		int pos = getRandNo(0, nodes.length - 1);
		newTree.changeRoot(nodes[pos]);
		
		return newTree;
	}
	
	/**
	 * Removes one random tree edge and tries graph edges that are not in the tree, in random order
	 * and each at most once. The first edge for which hasCycle is false is added. After each
	 * rejected candidate the removed edge is put back, so if none fits, the clone keeps its
	 * original edges.
	 */
	private Tree swapBranch(Tree tree) {
		Tree newTree = tree.clone();
		boolean swap = false;
		
		Vector<Edge> toRemove = getTreeEdges(newTree);
		int posToRemove = getRandNo(0, toRemove.size() - 1);
		Edge removalEdge = toRemove.remove(posToRemove);
		
		Vector<Edge> toSwap = getRemainingEdges(newTree);
		while (!swap && toSwap.size() > 0) {
			int posToSwap = getRandNo(0, toSwap.size() - 1);
			Edge swapEdge = toSwap.remove(posToSwap);
			
			newTree.remove(removalEdge);
			if (!newTree.hasCycle(swapEdge)) {
				newTree.add(swapEdge);
				swap = true;
			} else {
				newTree.add(removalEdge);
			}
		}
		
		return newTree;
	}
	
	/**
	 * Candidate edges for swapBranch: every edge of the full graph g that the tree does not
	 * contain.
	 */
	private Vector<Edge> getRemainingEdges(Tree tree) {
		Vector<Edge> vec = new Vector<Edge>();
		Set<Edge> graphSet = g.getEdges();
		for (Edge e : graphSet) {
			if (!tree.contains(e)) {
				vec.add(e);
			}
		}
		return vec;
	}
	
	/**
	 * Copies the edges into a Vector so swapBranch can pick and remove one by index without
	 * altering the tree's own set.
	 */
	private Vector<Edge> getTreeEdges(Tree tree) {
		Vector<Edge> vec = new Vector<Edge>();
		Set<Edge> treeSet = tree.getEdges();
		vec.addAll(treeSet);
		return vec;
	}
	
	/**
	 * Returns a value from the inclusive range low to high; for example, getRandNo(0, 4) calls
	 * nextInt(5) and yields 0 to 4. When high is low - 1 the bound becomes 0, and Random.nextInt
	 * throws IllegalArgumentException.
	 */
	public int getRandNo(int low, int high) {
		return rand.nextInt(high - low + 1) + low;
	}
}
