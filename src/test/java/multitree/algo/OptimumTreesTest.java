package multitree.algo;

import java.io.FileReader;

import junit.framework.TestCase;

import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

public class OptimumTreesTest extends TestCase {

	private Graph graph() throws Exception {
		return new Graph(new FileReader("dataset/9_node_symmetric_dataset_48.txt"));
	}

	public void testKrzyAlgoIsNeverDearerThanALastTreeFromAnyRoot() throws Exception {
		Graph g = graph();
		KrzyAlgo algo = new KrzyAlgo(g);
		Tree best = algo.optimumTree();
		assertSame(best, algo.getOptimizer().getLastTree());
		for (Node root : g.getNodes()) {
			Tree last = new CostLastTree(g, root).makeLast();
			assertTrue(best.compCost(true) <= last.compCost(true));
		}
	}

	public void testEdmundAlgoSpansTheGraphFromTheMostStableNode() throws Exception {
		Graph g = graph();
		Tree tree = new EdmundAlgo(g).optimumTree();
		assertEquals("7", tree.getRoot().getId());
		assertEquals(g.getNoOfNodes(), tree.getNoOfNodes());
		assertEquals(g.getNoOfNodes() - 1, tree.getNoOfEdges());
		assertTrue(tree.isConnectedGraph());
	}
}
