package multitree.algo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Calculate MST with min cost based on Prim algorithm
 */
public class PrimMinSpanTree {
	private Log log = LogFactory.getLog(PrimMinSpanTree.class);

	/**
	 * Calculate MST with min cost based on Prim algorithm
	 * add the min cost node each loop, until all the nodes are in the tree
	 * @param g
	 * @param root
	 * @return MST 
	 */
	public Tree mstCostTree(Graph g, Node root) {
		// Checked only when assertions are enabled.
		assert g.isSymmetricCost(); // the cost in the both direction is the same
		Tree mst = new Tree(root);
		LinkedHashSet<Node> visited = new LinkedHashSet<Node>();
		visited.add(root);
		// edges from the tree(visited)
		LinkedHashSet<Edge> neigh = new LinkedHashSet<Edge>();
		// distance from the root to the node(final result)
		LinkedHashMap<Node, Double> distances = new LinkedHashMap<Node, Double>();
		for(Edge edge : g.getEdgesOfNode(root)) {
			neigh.add(edge);
			distances.put(edge.nextNode(root), edge.getCost(root));
		}
		
		// Stops once every node is visited, or, in a disconnected graph, once no candidate edge is
		// left: the tree then spans the root's part of the graph.
		while(visited.size() < g.getNoOfNodes()) {
			// find out the node min cost to the tree
			// if there are same min cost edges, take the one whose outside node is closest to the root
			double minCost = Double.POSITIVE_INFINITY;
			// min distance node the tree
			double minDist = Double.POSITIVE_INFINITY;
			Edge minEdge = null;
			for(Edge edge : neigh) {
				// check each edge of the nodes in the tree				
				Node outsideNode = edge.getHeadNode();
				if(visited.contains(outsideNode)) {
					outsideNode = edge.getTailNode();
				}
				// the min distance edge from visited to unvisited should bring out unvisited node
				if(!visited.contains(outsideNode)) {
					// Cost is read from the head side, relying on symmetric cost so the direction
					// does not matter.
					double currCost = edge.getCost(edge.getHeadNode());
					if (currCost < minCost) {
						minCost = currCost;
						minEdge = edge;
						minDist = distances.get(outsideNode);
					} else {
						// Equal costs are split by the outside node's distance from the root, so
						// the tree stays closer to the root.
						if (currCost == minCost) {
							double currDist = distances.get(outsideNode);
							if (currDist < minDist) {
								minCost = currCost;
								minEdge = edge;
								minDist = currDist;
							}
						}
					}
				}
			}
			
			if (minEdge == null) {
				break;
			}
			// min distance edge is found at this moment
			log.debug("minEdge: " + minEdge.toString());
			// find the min distance outside node, the node not in the tree
			
			Node headNode = minEdge.getHeadNode();
			Node tailNode = minEdge.getTailNode();
			Node newNode = null;
			if(visited.contains(headNode)) { 
				// add tailNode to mst
				newNode = tailNode;
			} else {
				newNode = headNode;
			}
			log.debug("new node: " + newNode.toString());
			visited.add(newNode);
			mst.add(newNode);
			mst.add(minEdge);
			// add new edges from 'to' node
			for(Edge edge : g.getEdgesOfNode(newNode)) {
				neigh.add(edge);
				Node other = edge.nextNode(newNode);
				if(!visited.contains(other)) {
					if (!distances.containsKey(other)) {
						// Distance is the root-path cost through the tree, used only for
						// tie-breaking, e.g. 4 to b plus 2 gives 6 to d.
						distances.put(other, distances.get(newNode) + edge.getCost(newNode));
					} else {
						double prevDist = distances.get(other);
						double currDist = distances
								.get(newNode) + edge.getCost(newNode);
						// A later, shorter path to an unvisited node replaces its stored distance.
						if(currDist < prevDist) {
							distances.put(other, currDist);
						}
					}					
				}
			}				
		}
		return mst;
	}
}
