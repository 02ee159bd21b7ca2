package multitree.structure;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A spanning tree rooted at a node. Parents and children are not stored: they follow from the root
 * through the current edges, so they stay right while edges are removed and added.
 */
public class Tree extends Graph {
	private Node root;
	//the cost computed last, NaN if none yet
	private double cost = Double.NaN;

	public Tree(Node root) {
		this.root = root;
		// The root goes into the node set at once, so a single node makes a valid tree.
		add(root);
	}

	/**
	 * Tree rooted at <code>root</code> over all the nodes and edges of <code>g</code>
	 */
	public Tree(Node root, Graph g) {
		this(root);
		for (Node n : g.getNodes()) {
			add(n);
		}
		for (Edge e : g.getEdges()) {
			add(e);
		}
	}

	/**
	 * Adds the edge; the parent end is known from the root, so it is only a hint.
	 */
	public boolean add(Edge edge, Node parent) {
		// The parent argument is ignored.
		return add(edge);
	}

	public Node getRoot() {
		return root;
	}

	public void changeRoot(Node root) {
		// Only the root moves, and parents follow from it. The stored cost is not cleared, so call
		// compCost(true) after changing the root.
		this.root = root;
	}

	/**
	 * @return the parent of the node, null for the root
	 */
	public Node getParent(Node node) {
		// Each call walks the whole tree. A node outside the root's component also gets null.
		return reachedFrom(root).get(node);
	}

	public Collection<Node> getChildren(Node node) {
		Map<Node, Node> parents = reachedFrom(root);
		List<Node> children = new ArrayList<Node>();
		for (Edge e : getEdgesOfNode(node)) {
			Node other = e.nextNode(node);
			if (parents.get(other) == node)
				children.add(other);
		}
		return children;
	}

	/**
	 * @return a tree with the same root, nodes and edges, which can be edited on its own
	 */
	@Override
	public Tree clone() {
		// The copy shares the Node and Edge objects and only the sets are its own, so changing an
		// edge's cost or latency shows in both trees.
		return new Tree(root, this);
	}

	/**
	 * @return true if the ends of the edge are already connected in the tree
	 */
	public boolean hasCycle(Edge edge) {
		// Also true when the edge is a loop, since the head reaches itself.
		return reachedFrom(edge.getHeadNode()).containsKey(edge.getTailNode());
	}

	/**
	 * @return true if both trees have the same root and the same edges
	 */
	public boolean compare(Tree tree) {
		// Edges are compared by identity, and set equality ignores insertion order.
		return root == tree.getRoot() && getEdges().equals(tree.getEdges());
	}

	/**
	 * @return the cost kept from the last computation, or the cost computed now if there is none
	 */
	public double compCost() {
		return compCost(false);
	}

	/**
	 * Messages go up to the root, then down to everyone. A non-root node c with parent p adds the
	 * cost of sending from p to c for all the traffic (a leaf does not get its own messages back)
	 * and the cost of sending from c to p for the traffic of c's subtree.
	 * @param recompute true to compute the cost afresh after the tree was edited
	 */
	public double compCost(boolean recompute) {
		// Edits to the tree do not clear the stored cost; only recompute or a first call refreshes
		// it.
		if (recompute || Double.isNaN(cost)) {
			LinkedHashMap<Node, Node> parents = reachedFrom(root);
			Map<Node, double[]> subtrees = subtrees(parents);
			double sum = 0;
			for (Node child : parents.keySet()) {
				Node parent = parents.get(child);
				if (parent != null) {
					Edge e = getEdge(child, parent);
					double[] subtree = subtrees.get(child);
					// A subtree of size 1 is a leaf. Example: a leaf with workload 0.2, a cost of
					// 3 from the parent and 5 from the leaf adds 3*0.8 + 5*0.2 = 3.4.
					double down = subtree[1] == 1 ? 1 - child.getWorkload() : 1;
					sum += e.getCost(parent) * down + e.getCost(child) * subtree[0];
				}
			}
			cost = sum;
		}
		return cost;
	}

	/**
	 * @return the sum over the nodes of their workload times the latency of their path from the root
	 */
	public double compWeightedLatency() {
		LinkedHashMap<Node, Node> parents = reachedFrom(root);
		Map<Node, Double> latencies = new HashMap<Node, Double>();
		double sum = 0;
		for (Node node : parents.keySet()) {
			Node parent = parents.get(node);
			// Breadth-first order puts each parent first, so its latency is already stored. The
			// edge latency is read from the parent's side. Example: latencies of 2 then 3 give 5
			// at depth two.
			double latency = parent == null ? 0 : latencies.get(parent) + getEdge(node, parent).getLatency(parent);
			latencies.put(node, latency);
			sum += node.getWorkload() * latency;
		}
		return sum;
	}

	/**
	 * @return the sum over the nodes of their stability times the number of their descendants,
	 * which are cut off when the node leaves
	 */
	public double compStability() {
		Map<Node, double[]> subtrees = subtrees(reachedFrom(root));
		double sum = 0;
		for (Node node : subtrees.keySet()) {
			// A leaf adds 0. A node with stability 2 and 3 descendants adds 6.
			sum += node.getStability() * (subtrees.get(node)[1] - 1);
		}
		return sum;
	}

	/**
	 * @return for each node the workload and the number of nodes of its subtree, itself included
	 */
	private Map<Node, double[]> subtrees(LinkedHashMap<Node, Node> parents) {
		Map<Node, double[]> subtrees = new HashMap<Node, double[]>();
		List<Node> order = new ArrayList<Node>(parents.keySet());
		for (Node node : order) {
			subtrees.put(node, new double[] { node.getWorkload(), 1 });
		}
		//children come after their parent in breadth first order, so walk it backwards
		for (int i = order.size() - 1; i > 0; i--) {
			// The loop stops before index 0, the root, which has no parent to add into.
			double[] child = subtrees.get(order.get(i));
			double[] parent = subtrees.get(parents.get(order.get(i)));
			parent[0] += child[0];
			parent[1] += child[1];
		}
		return subtrees;
	}

	/**
	 * Writes the tree as a Graphviz digraph to <code>name</code>.dot in the working directory.
	 */
	public void outputVisual(String name) throws IOException {
		LinkedHashMap<Node, Node> parents = reachedFrom(root);
		StringBuffer buffer = new StringBuffer();
		buffer.append("digraph \"" + name + "\" {\n");
		buffer.append("\t\"" + root.getId() + "\" [shape=doublecircle];\n");
		for (Node child : parents.keySet()) {
			Node parent = parents.get(child);
			if (parent != null) {
				buffer.append("\t\"" + parent.getId() + "\" -> \"" + child.getId()
						+ "\" [label=\"" + getEdge(child, parent).getId() + "\"];\n");
			}
		}
		buffer.append("}\n");

		// An existing file with that name is overwritten.
		FileWriter out = new FileWriter(name + ".dot");
		out.write(buffer.toString());
		out.close();
	}
}//Tree
