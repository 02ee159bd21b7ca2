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
 * DIJKSTRA algorithm to calculate the cost/latency shortest paths 
 * 
 * start from the root, find next least cost/latency node( greedy) 
 * until all the nodes have found the parents. 
 * least cost/latency from the root to u by adding w -> u
 */
public abstract class ModifiedDijkstra {
	/**
	 * Each round moves the lowest-label node of Q into S, adds the edge that reached it, and
	 * relabels every node outside S from all of S.
	 */
	private Log log = LogFactory.getLog(ModifiedDijkstra.class);
	/**
	 * use Dijkstra algorithm to find out the least cost/latency parent 
	 * @param graph
	 * @param root
	 * @return the optimum tree
	 */
	protected Tree optimumTree(Graph graph, Node root){
		Tree tree = new Tree(root);
		LinkedHashMap<String,Edge> edges = new LinkedHashMap<String, Edge>();
		LinkedHashSet<Node> S = new LinkedHashSet<Node>();
		LinkedHashSet<Edge> Et = new LinkedHashSet<Edge>();
		LinkedHashMap<Node, Node> pred = new LinkedHashMap<Node, Node>();
		LinkedHashSet<Node> Q = new LinkedHashSet<Node>();
		Q.add(root);
		LinkedHashMap<Node,Double> L = new LinkedHashMap<Node,Double>();
		// Only the root starts labelled; every other node gets a label when first reached from S.
		L.put(root, 0d); // label of the root
		while(!Q.isEmpty()){
			Node v = min(Q, L);
			log.debug("Node v: " + v.getId());
			S.add(v);			
			if(pred.get(v)!=null){
				// Edges are keyed by the two ids joined by a comma, which no id holds, so distinct id
				// pairs never share one entry.
				log.debug("Edge added into Et: " + edges.get(pred.get(v).getId() + "," + v.getId()).toString());
				Et.add(edges.get(pred.get(v).getId() + "," + v.getId()));
			}
			Q.remove(v);
			for(Edge e : graph.getEdgesOfNode(v)){
				Node adjV = e.nextNode(v);
				if(!S.contains(adjV)){
					Q.add(adjV);
				}
			}
			
			// Labels of frontier nodes are dropped and recomputed below, because the objective may
			// depend on the current S and Et, not only on a path sum.
			for(Node u : Q){
				L.remove(u);
			}
			
			for(Node w : S){
				for(Edge e : graph.getEdgesOfNode(w)){
					Node u = e.nextNode(w);
					if(!S.contains(u)){
						double l = calObjCost(S, u, Et, e, L);
						log.debug(" w->u " + w.getId() + "->" + u.getId() + " l: " + l);
						// Strictly lower wins, so among equal costs the first w in S order stays
						// the parent.
						if(L.get(u)==null || l < L.get(u)){
							log.debug("L("+u.getId()+")="+l);
							L.put(u,l);
							pred.put(u, w);
							edges.put(w.getId() + "," + u.getId(),e);
						}
					}
				}
			}
		}
		
		for(Edge edge : Et){
			tree.add(edge);
		}			
		return tree;
	}
	
	/**
	 * Every node in Q must hold a label when this runs; on ties the earliest in insertion order is
	 * chosen.
	 */
	private Node min(LinkedHashSet<Node> Q, LinkedHashMap<Node,Double> L){
		Node[] nodes = Q.toArray(new Node[0]);
		if(nodes.length == 1) {
			return nodes[0];
		}
		Node retNode = nodes[0];
		for (int i = 1; i < nodes.length; i++) {
			if(L.get(nodes[i]) < L.get(retNode)){
				retNode = nodes[i];
			}
		}
		return retNode;			
	}

	/**
	 * calculate min cost/latency from root->previous nodes of S+node to source node
	 * @param S
	 * @param node the adjacent node of the previous node 
	 * @param Et
	 * @param edgeToAdd
	 * @param labels
	 * @return min cost/latency
	 */
	public abstract double calObjCost(LinkedHashSet<Node> S, Node node,
			LinkedHashSet<Edge>Et, Edge edgeToAdd, LinkedHashMap<Node, Double> labels);	
}
