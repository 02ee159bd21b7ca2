package multitree.structure;

/**
 * A node of the graph. The workload is the node's share of all traffic
 * (the workloads of a graph sum to 1); a lower stability value makes a better root.
 */
public class Node {
	private String id;
	private double workload;
	private double stability;

	/**
	 * Nothing is checked here; keeping the workloads summing to 1 is up to the caller. Node keeps
	 * the default equals and hashCode, so maps tell nodes apart by object, not by id.
	 */
	public Node(String id, double workload, double stability) {
		this.id = id;
		this.workload = workload;
		this.stability = stability;
	}

	public String getId() {
		return id;
	}

	public double getWorkload() {
		return workload;
	}

	public void setWorkload(double workload) {
		this.workload = workload;
	}

	public double getStability() {
		return stability;
	}

	public void setStability(double stability) {
		this.stability = stability;
	}

	@Override
	public String toString() {
		return id + "(" + workload + ", " + stability + ")";
	}
}//Node
