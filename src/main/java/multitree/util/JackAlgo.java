package multitree.util;

import java.util.Vector;

import multitree.algo.AllTreeVisitor;
import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

/**
 * Enumerates all spanning trees of a graph and hands each of them, once for every node as its
 * root, to the visitors.
 */
public class JackAlgo {
	private Vector<AllTreeVisitor> visitors = new Vector<AllTreeVisitor>();

	public void addVisitor(AllTreeVisitor visitor) {
		visitors.add(visitor);
	}

	public void generateSpanningGraph(Graph g) {
		Node[] nodes = g.getNodes().toArray(new Node[0]);
		if (nodes.length == 0)
			return;
		//the forest being built, holding every node
		Tree forest = new Tree(nodes[0]);
		for (Node n : nodes) {
			forest.add(n);
		}
		generate(forest, g.getEdges().toArray(new Edge[0]), 0, nodes);
	}

	/**
	 * Each edge from <code>next</code> on is either taken, when it joins two parts of the forest,
	 * or left out.
	 */
	private void generate(Tree forest, Edge[] edges, int next, Node[] nodes) {
		// Taken edges never close a cycle, so n-1 edges means the forest spans all n nodes. A
		// single node is visited at once, and a disconnected graph yields no trees.
		int missing = nodes.length - 1 - forest.getNoOfEdges();
		if (missing == 0) {
			for (Node root : nodes) {
				// Each root gets its own clone because the forest changes again after return. Each
				// tree is visited once per node.
				Tree tree = forest.clone();
				tree.changeRoot(root);
				for (AllTreeVisitor visitor : visitors) {
					visitor.visit(tree);
				}
			}
			return;
		}
		// Too few edges are left to finish a tree, so this branch is cut off.
		if (edges.length - next < missing)
			return;

		Edge edge = edges[next];
		if (!forest.hasCycle(edge)) {
			forest.add(edge);
			generate(forest, edges, next + 1, nodes);
			// The edge is removed so the branch that leaves it out starts from the same forest.
			forest.remove(edge);
		}
		generate(forest, edges, next + 1, nodes);
	}
}//JackAlgo
