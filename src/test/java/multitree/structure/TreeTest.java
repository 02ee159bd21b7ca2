/*
 * Exercises Graph parsing and Tree operations. Parsing covers comments, blank lines and padded
 * fields, and bad input is refused with IOException. The tests also prune a graph to one
 * component, work out the three objectives of small trees by hand, swap an edge, move the root and
 * write a Graphviz DOT file.
 */
package multitree.structure;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import junit.framework.TestCase;

public class TreeTest extends TestCase {

	public void testReadsDatasetWithCommentsBlankLinesAndSpaces() throws Exception {
		// The layout is a node count, then lines of id, workload, stability and name. An edge
		// count follows, then lines of id, two node ids, the cost at the first node and at the
		// second, the latency at the first and at the second, and a name.
		String desc = "# two sites\n" +
				" 2\n" +
				"  a , 0.4 , 0.1 , Site a\n" +
				"b,0.6,0.2,Site b\n" +
				"\n" +
				"1\n" +
				"# the link\n" +
				"e1, a, b, 3.0, 5.0, 30.0, 50.0, WAN Edge\n";
		Graph g = new Graph(new StringReader(desc));
		Node a = g.getNode("a");
		Node b = g.getNode("b");
		assertEquals(0.4, a.getWorkload(), 1e-9);
		assertEquals(0.2, b.getStability(), 1e-9);
		// The lookup uses the nodes in reverse order, so finding an edge ignores its direction.
		Edge e = g.getEdge(b, a);
		assertEquals("e1", e.getId());
		assertEquals(3.0, e.getCost(a), 1e-9);
		assertEquals(5.0, e.getCost(b), 1e-9);
		assertEquals(50.0, e.getLatency(b), 1e-9);
		// The costs 3 and 5 differ by end, so the graph is not cost-symmetric.
		assertFalse(g.isSymmetricCost());

		try {
			new Graph(new StringReader("1\na, 1, 1, x\n1\ne, a, c, 1, 1, 1, 1, x\n"));
			fail("an edge to an unknown node is refused");
		} catch (IOException expected) {
		}
		try {
			// Two nodes are declared but only one is given.
			new Graph(new StringReader("2\na, 1, 1, x\n"));
			fail("a dataset that ends early is refused");
		} catch (IOException expected) {
		}
	}

	public void testLeftConnectedGraphDropsWhatIsCutOff() {
		Node a = new Node("a", 0.2, 1);
		Node b = new Node("b", 0.2, 1);
		Node c = new Node("c", 0.2, 1);
		Node d = new Node("d", 0.2, 1);
		Graph g = new Graph();
		g.add(new Edge("ab", a, b, 1, 1, 1, 1));
		g.add(new Edge("cd", c, d, 1, 1, 1, 1));
		g.add(new Node("e", 0.2, 1));
		assertFalse(g.isConnectedGraph());

		// Only the component holding b survives: a, b and ab. Nodes c, d and e and edge cd go,
		// including from the per-node edge lookup.
		g.leftConnectedGraph(b);
		assertTrue(g.isConnectedGraph());
		assertEquals(2, g.getNoOfNodes());
		assertEquals(1, g.getNoOfEdges());
		assertNull(g.getNode("c"));
		assertTrue(g.getEdgesOfNode(c).isEmpty());
	}

	/**
	 * Chain r -> a -> b, worked out by hand:
	 * cost = (2 + 3 * 0.5) + (4 * 0.8 + 1 * 0.2) = 6.9,
	 * weighted latency = 0.3 * 10 + 0.2 * (10 + 5) = 6,
	 * stability = 0.2 * 2 + 0.4 * 1 = 0.8
	 */
	public void testObjectivesOfATreeWorkedOutByHand() {
		Node r = new Node("r", 0.5, 0.2);
		Node a = new Node("a", 0.3, 0.4);
		Node b = new Node("b", 0.2, 0.9);
		Tree tree = new Tree(r);
		tree.add(new Edge("ra", r, a, 2, 3, 10, 20));
		tree.add(new Edge("ab", a, b, 4, 1, 5, 7));

		assertEquals(6.9, tree.compCost(), 1e-9);
		assertEquals(6.0, tree.compWeightedLatency(), 1e-9);
		assertEquals(0.8, tree.compStability(), 1e-9);
	}

	public void testSwappedEdgeAndNewRootAreFollowed() throws Exception {
		Node r = new Node("r", 0.5, 0.2);
		Node a = new Node("a", 0.3, 0.4);
		Node b = new Node("b", 0.2, 0.9);
		Edge ra = new Edge("ra", r, a, 2, 3, 10, 20);
		Edge ab = new Edge("ab", a, b, 4, 1, 5, 7);
		Edge rb = new Edge("rb", r, b, 6, 6, 1, 1);
		Tree tree = new Tree(r);
		tree.add(ra);
		// Adding with an explicit parent a gives the same tree as a plain add here, so the cost is
		// still 6.9.
		tree.add(ab, a);
		assertEquals(6.9, tree.compCost(), 1e-9);

		// The clone is independent: removing ab from it leaves ab in the original, as checked
		// below.
		Tree swapped = tree.clone();
		assertTrue(swapped.compare(tree));
		// rb would close the cycle r-a-b while ab is present.
		assertTrue(swapped.hasCycle(rb));
		swapped.remove(ab);
		assertFalse(swapped.hasCycle(rb));
		swapped.add(rb);
		assertTrue(tree.contains(ab));
		assertSame(r, swapped.getParent(b));
		assertEquals(2, swapped.getChildren(r).size());
		// both a and b are leaves now: (2 * 0.7 + 3 * 0.3) + (6 * 0.8 + 6 * 0.2)
		assertEquals(8.3, swapped.compCost(true), 1e-9);

		// Re-rooting at b reverses the parent links along b-r-a, so b has no parent, r hangs under
		// b and a under r.
		swapped.changeRoot(b);
		assertFalse(swapped.compare(tree));
		assertNull(swapped.getParent(b));
		assertSame(r, swapped.getParent(a));
		assertSame(b, swapped.getParent(r));
		// latencies read from the parent's side: r at 1, a at 1 + 10
		assertEquals(0.5 * 1 + 0.3 * 11, swapped.compWeightedLatency(), 1e-9);

		File dot = new File("target", "swapped");
		swapped.outputVisual(dot.getPath());
		// The DOT file is written to the given path with .dot appended.
		String text = new String(Files.readAllBytes(new File(dot.getPath() + ".dot").toPath()), "UTF-8");
		assertTrue(text.startsWith("digraph"));
		// The root is drawn as a double circle, and each edge points from parent to child,
		// labelled with its id.
		assertTrue(text.contains("\"b\" [shape=doublecircle]"));
		assertTrue(text.contains("\"b\" -> \"r\" [label=\"rb\"]"));
		assertTrue(text.contains("\"r\" -> \"a\" [label=\"ra\"]"));
	}
}
