package multitree.structure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * An undirected graph of nodes, unique by id, and the edges between them. Nodes and edges are the
 * caller's objects and every set comes back in insertion order, which the algorithms use to break
 * ties.
 */
public class Graph {
	private LinkedHashMap<String, Node> nodes = new LinkedHashMap<String, Node>();
	private LinkedHashSet<Edge> edges = new LinkedHashSet<Edge>();
	//key = node id | value = the edges of that node
	private HashMap<String, LinkedHashSet<Edge>> edgesOfNode = new HashMap<String, LinkedHashSet<Edge>>();

	public Graph() {
	}

	/**
	 * Reads a dataset: the number of nodes, one line per node "id, workload, stability, comment",
	 * the number of edges, then one line per edge
	 * "id, nodeA, nodeB, costA, costB, latencyA, latencyB, comment".
	 * Fields are trimmed; blank lines and lines starting with # are skipped.
	 */
	public Graph(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		// A line with too few fields throws ArrayIndexOutOfBoundsException, and a bad number
		// throws NumberFormatException.
		int noOfNodes = Integer.parseInt(nextLine(in)[0]);
		for (int i = 0; i < noOfNodes; i++) {
			String[] fields = nextLine(in);
			// A repeated node id is dropped without notice, because add returns false.
			add(new Node(fields[0], Double.parseDouble(fields[1]), Double.parseDouble(fields[2])));
		}
		int noOfEdges = Integer.parseInt(nextLine(in)[0]);
		for (int i = 0; i < noOfEdges; i++) {
			String[] fields = nextLine(in);
			// An edge may only join nodes declared in the node section above.
			Node a = getNode(fields[1]);
			Node b = getNode(fields[2]);
			if (a == null || b == null)
				throw new IOException("Edge " + fields[0] + " joins an unknown node");
			add(new Edge(fields[0], a, b, Double.parseDouble(fields[3]), Double.parseDouble(fields[4]),
					Double.parseDouble(fields[5]), Double.parseDouble(fields[6])));
		}
	}

	private static String[] nextLine(BufferedReader in) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null)
				throw new IOException("Dataset ends early");
			line = line.trim();
		} while (line.length() == 0 || line.startsWith("#"));

		// Fields are split on every comma, so no field can hold one. The trailing comment field is
		// never read.
		String[] fields = line.split(",");
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].trim();
		}
		return fields;
	}

	/**
	 * @return false if a node with the same id is already in the graph
	 */
	public boolean add(Node node) {
		if (nodes.containsKey(node.getId()))
			return false;
		nodes.put(node.getId(), node);
		edgesOfNode.put(node.getId(), new LinkedHashSet<Edge>());
		return true;
	}

	/**
	 * Adds the edge and its two ends.
	 */
	public boolean add(Edge edge) {
		// Both ends are added first so their edge sets exist. If another node object already holds
		// that id, the edge is filed under that node.
		add(edge.getHeadNode());
		add(edge.getTailNode());
		// Edge keeps the default equals, so an edge with the same id and ends is still added as a
		// separate edge.
		if (!edges.add(edge))
			return false;
		edgesOfNode.get(edge.getHeadNode().getId()).add(edge);
		edgesOfNode.get(edge.getTailNode().getId()).add(edge);
		return true;
	}

	/**
	 * Removes the node with its edges.
	 */
	public boolean remove(Node node) {
		if (!nodes.containsKey(node.getId()))
			return false;
		// getEdgesOfNode returns a copy, so edges can be removed inside this loop.
		for (Edge edge : getEdgesOfNode(node)) {
			remove(edge);
		}
		nodes.remove(node.getId());
		edgesOfNode.remove(node.getId());
		return true;
	}

	public boolean remove(Edge edge) {
		if (!edges.remove(edge))
			return false;
		edgesOfNode.get(edge.getHeadNode().getId()).remove(edge);
		edgesOfNode.get(edge.getTailNode().getId()).remove(edge);
		return true;
	}

	public boolean contains(Edge edge) {
		return edges.contains(edge);
	}

	public Node getNode(String id) {
		return nodes.get(id);
	}

	/**
	 * @return the edge between the two nodes, in either orientation, or null
	 */
	public Edge getEdge(Node a, Node b) {
		for (Edge edge : getEdgesOfNode(a)) {
			// If there are parallel edges, the first one in insertion order is returned.
			if (edge.nextNode(a) == b)
				return edge;
		}
		return null;
	}

	/**
	 * These getters return copies, so the caller may change the graph while iterating them.
	 */
	public Set<Node> getNodes() {
		return new LinkedHashSet<Node>(nodes.values());
	}

	public Set<Edge> getEdges() {
		return new LinkedHashSet<Edge>(edges);
	}

	public Set<Edge> getEdgesOfNode(Node node) {
		LinkedHashSet<Edge> set = edgesOfNode.get(node.getId());
		// A node that is not in the graph has no edges rather than null.
		if (set == null)
			return Collections.emptySet();
		return new LinkedHashSet<Edge>(set);
	}

	public int getNoOfNodes() {
		return nodes.size();
	}

	public int getNoOfEdges() {
		return edges.size();
	}

	/**
	 * @return true if every edge costs the same in both directions
	 */
	public boolean isSymmetricCost() {
		for (Edge edge : edges) {
			// Exact double comparison: costs that differ only by rounding count as asymmetric.
			if (edge.getCost(edge.getHeadNode()) != edge.getCost(edge.getTailNode()))
				return false;
		}
		return true;
	}

	public boolean isConnectedGraph() {
		// An empty graph counts as connected; otherwise the walk starts from the first node added.
		if (nodes.isEmpty())
			return true;
		return reachedFrom(nodes.values().iterator().next()).size() == nodes.size();
	}

	/**
	 * Drops every node (with its edges) that is not connected to the given node.
	 */
	public void leftConnectedGraph(Node node) {
		Set<Node> connected = reachedFrom(node).keySet();
		// Iterates a copy, so nodes can be removed inside the loop. The given node is always kept,
		// because reachedFrom includes it.
		for (Node n : getNodes()) {
			if (!connected.contains(n))
				remove(n);
		}
	}

	/**
	 * Walks the edges breadth first from the given node.
	 * @return every node reached, itself included, mapped to the node it was reached from (the
	 * start node to null), in the order reached
	 */
	protected LinkedHashMap<Node, Node> reachedFrom(Node node) {
		LinkedHashMap<Node, Node> reached = new LinkedHashMap<Node, Node>();
		LinkedList<Node> queue = new LinkedList<Node>();
		reached.put(node, null);
		queue.add(node);
		while (!queue.isEmpty()) {
			Node n = queue.removeFirst();
			for (Edge edge : getEdgesOfNode(n)) {
				Node other = edge.nextNode(n);
				// The map doubles as the visited set, so each node is queued once and cycles end
				// the walk.
				if (!reached.containsKey(other)) {
					reached.put(other, n);
					queue.add(other);
				}
			}
		}
		return reached;
	}
}//Graph
