/*
 * Checks that JackAlgo hands every spanning tree of a graph to its visitors. One visitor counts
 * visits, checks the edge count and collects distinct edge sets in the test's fields. A complete
 * four-node graph and a disconnected graph are enumerated.
 */
package multitree.util;

import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

import multitree.algo.AllTreeVisitor;
import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

public class JackAlgoTest extends TestCase {

	/**
	 * These fields start fresh for each test, since JUnit 3 builds a new instance per test method.
	 */
	private int visits;
	private Set<Set<Edge>> edgeSets = new HashSet<Set<Edge>>();

	private void enumerate(Graph g) {
		JackAlgo algo = new JackAlgo();
		algo.addVisitor(new AllTreeVisitor() {
			public void visit(Tree tree) {
				visits++;
				assertEquals(tree.getNoOfNodes() - 1, tree.getNoOfEdges());
				// Edge sets compare by content, so the same tree reached from several roots is
				// counted once.
				edgeSets.add(tree.getEdges());
			}
		});
		algo.generateSpanningGraph(g);
	}

	/**
	 * The complete graph on 4 nodes has 4^(4-2) = 16 spanning trees.
	 */
	public void testEverySpanningTreeOnceForEveryRoot() {
		Node[] n = new Node[4];
		for (int i = 0; i < n.length; i++) {
			n[i] = new Node("" + i, 0.25, 1);
		}
		Graph g = new Graph();
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				g.add(new Edge(i + "-" + j, n[i], n[j], 1, 1, 1, 1));
			}
		}
		enumerate(g);
		assertEquals(16, edgeSets.size());
		// Each of the 16 trees is visited once per root; with 4 roots that gives 64 visits.
		assertEquals(16 * 4, visits);
	}

	public void testDisconnectedGraphHasNoSpanningTree() {
		Graph g = new Graph();
		g.add(new Edge("ab", new Node("a", 0.5, 1), new Node("b", 0.5, 1), 1, 1, 1, 1));
		// c has no edge, so no tree can span all three nodes.
		g.add(new Node("c", 0, 1));
		enumerate(g);
		assertEquals(0, visits);
	}
}
