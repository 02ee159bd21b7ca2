/*
 * Checks the three optimum-tree builders on the nine-node dataset and on one small inline graph.
 * The cost optimizer's result must be its optimizer's last tree, and no dearer than what
 * CostLastTree builds from any root. The stability optimizer's result must be rooted at node 7 and
 * be a connected spanning tree.
 */
package multitree.algo;

import java.io.FileReader;
import java.io.StringReader;

import junit.framework.TestCase;

import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

public class OptimumTreesTest extends TestCase {

	/**
	 * Each test reads a fresh Graph from the dataset file, which is resolved against the working
	 * directory, so the tests share no graph state.
	 */
	private Graph graph() throws Exception {
		return new Graph(new FileReader("dataset/9_node_symmetric_dataset_48.txt"));
	}

	public void testKrzyAlgoIsNeverDearerThanALastTreeFromAnyRoot() throws Exception {
		Graph g = graph();
		KrzyAlgo algo = new KrzyAlgo(g);
		Tree best = algo.optimumTree();
		// The same object is required here, not just an equal tree.
		assertSame(best, algo.getOptimizer().getLastTree());
		for (Node root : g.getNodes()) {
			Tree last = new CostLastTree(g, root).makeLast();
			// Both sides are costed with the same flag, true, so the comparison uses one measure.
			assertTrue(best.compCost(true) <= last.compCost(true));
		}
	}

	public void testEdmundAlgoSpansTheGraphFromTheMostStableNode() throws Exception {
		Graph g = graph();
		Tree tree = new EdmundAlgo(g).optimumTree();
		assertEquals("7", tree.getRoot().getId());
		assertEquals(g.getNoOfNodes(), tree.getNoOfNodes());
		// With n nodes, exactly n - 1 edges plus the connectivity check below means the result has
		// no cycle and no missing node.
		assertEquals(g.getNoOfNodes() - 1, tree.getNoOfEdges());
		assertTrue(tree.isConnectedGraph());
	}

	public void testEdmundAlgoKeepsTheEdgesOfIdsThatJoinAlike() throws Exception {
		// the pairs 1,12 and 11,2 join to the same string
		String desc = "6\n1, 0.2, 0.1, a\n11, 0.2, 0.2, b\n12, 0.2, 0.3, c\n2, 0.2, 0.5, d\n" +
				"3, 0.1, 0.9, e\n4, 0.1, 0.9, f\n" +
				"5\n1, 1, 11, 1, 1, 1, 1, x\n2, 1, 12, 1, 1, 1, 1, x\n3, 11, 2, 1, 1, 1, 1, x\n" +
				"4, 12, 3, 1, 1, 1, 1, x\n5, 2, 4, 1, 1, 1, 1, x\n";
		// The five edges already form a tree on the six nodes, so the optimum must keep every one
		// of them; dropping either colliding edge would cut the tree apart.
		Graph g = new Graph(new StringReader(desc));
		Tree tree = new EdmundAlgo(g).optimumTree();
		assertEquals(g.getNoOfNodes() - 1, tree.getNoOfEdges());
		assertTrue(tree.isConnectedGraph());
	}
}
