/*
 * Picks the node with the lowest stability as root and grows a tree from it with the same greedy
 * label loop as ModifiedDijkstra. Here each candidate's label is the stability of the partial tree
 * it would create. calObjCost rebuilds that partial tree each time from the settled nodes S, the
 * chosen edges Et and the candidate edge.
 */
package multitree.algo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

public class StabilityOptCal implements OptimumTreeCalculation {
	
	/**
	 * uses the node with the lowest stability as root
	 */
	public Tree optimumTree(Graph graph) {
		Node[] nodes = graph.getNodes().toArray(new Node[0]);
		// An empty graph has no nodes[0] and throws ArrayIndexOutOfBoundsException; strict < keeps
		// the earlier node on ties.
		Node root = nodes[0];
		for (int i = 1; i < nodes.length; i++) {
			if (nodes[i].getStability() < root.getStability()) {
				root = nodes[i];
			}
		}
		return optimumTree(graph, root);
	}

	public double calObjCost(LinkedHashSet<Node> S, Node node,
			LinkedHashSet<Edge> Et, Edge edgeToAdd, Graph g) {
		Node[] nodes = S.toArray(new Node[0]);
		// S keeps insertion order and the root is settled first, so nodes[0] is the root.
		Node root = nodes[0];
		Graph graph = new Graph();
		for (Node n : nodes) {
			graph.add(n);
		}
		graph.add(node);
		
		for (Edge e : Et) {
			graph.add(e);
		}
		
		graph.add(edgeToAdd);

		Tree tree = new Tree(root, graph);
		// also attach the node's other edges leading outside S
		Set<Edge> set = g.getEdgesOfNode(node);
		for (Edge e : set) {
			// Reference comparison skips only the candidate edge itself, and edges reaching back
			// into S are left out.
			if(e != edgeToAdd) {
				if(!S.contains(e.nextNode(node))) {
					tree.add(e);
				}
			} 
		}
		
		double retCost = tree.compStability();
		return retCost;
	}
	
	protected  Tree optimumTree(Graph graph, Node root){
		Tree tree = new Tree(root);
		LinkedHashMap<String,Edge> edges = new LinkedHashMap<String, Edge>();
		LinkedHashSet<Node> S = new LinkedHashSet<Node>();
		LinkedHashSet<Edge> Et = new LinkedHashSet<Edge>();
		LinkedHashMap<Node, Node> pred = new LinkedHashMap<Node, Node>();
		LinkedHashSet<Node> Q = new LinkedHashSet<Node>();
		Q.add(root);
		LinkedHashMap<Node,Double> L = new LinkedHashMap<Node,Double>();
		L.put(root, 0d);
		while(!Q.isEmpty()){
			Node v = min(Q, L);
			S.add(v);			
			if(pred.get(v)!=null){
				Et.add(edges.get(pred.get(v).getId() + "," + v.getId()));
			}
			Q.remove(v);
			for(Edge e : graph.getEdgesOfNode(v)){
				Node adjV = e.nextNode(v);
				if(!S.contains(adjV)){
					Q.add(adjV);
				}
			}
			
			// Dropping the labels of unsettled nodes makes each round rescore every candidate
			// against the current S, while settled nodes keep their labels.
			for(Node u : Q){
				L.remove(u);
			}
			
			for(Node w : S){
				for(Edge e : graph.getEdgesOfNode(w)){
					Node u = e.nextNode(w);
					if(!S.contains(u)){
						double l = calObjCost(S, u, Et, e, graph);
						if(L.get(u)==null || l < L.get(u)){
							L.put(u,l);
							pred.put(u, w);
							// Stored under "w,u", the same key the settle step later builds from
							// pred(v) and v.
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
}
