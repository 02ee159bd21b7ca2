package multitree.structure;

/**
 * An undirected edge between a head and a tail node. Cost and latency are kept for each
 * direction: getCost(n) is the cost of sending from n across the edge.
 */
public class Edge {
	private String id;
	private Node head;
	private Node tail;
	private double costHead;
	private double costTail;
	private double latHead;
	private double latTail;

	public Edge(String id, Node head, Node tail, double costHead, double costTail, double latHead, double latTail) {
		this.id = id;
		this.head = head;
		this.tail = tail;
		this.costHead = costHead;
		this.costTail = costTail;
		this.latHead = latHead;
		this.latTail = latTail;
	}

	public String getId() {
		return id;
	}

	public Node getHeadNode() {
		return head;
	}

	public Node getTailNode() {
		return tail;
	}

	/**
	 * @return the other end of the edge
	 */
	public Node nextNode(Node n) {
		// Nodes are matched by identity. Any node that is not the head counts as the tail, so a
		// node that is on neither end gets the head back.
		return n == head ? tail : head;
	}

	public double getCost(Node n) {
		return n == head ? costHead : costTail;
	}

	/**
	 * Any node other than the head sets the tail-side value; the same holds for setLatency.
	 */
	public void setCost(Node n, double cost) {
		if (n == head)
			costHead = cost;
		else
			costTail = cost;
	}

	public double getLatency(Node n) {
		return n == head ? latHead : latTail;
	}

	public void setLatency(Node n, double latency) {
		if (n == head)
			latHead = latency;
		else
			latTail = latency;
	}

	@Override
	public String toString() {
		return id + ": " + head.getId() + "-" + tail.getId() + " (" + costHead + ", " + costTail + ", " + latHead + ", " + latTail + ")";
	}
}//Edge
