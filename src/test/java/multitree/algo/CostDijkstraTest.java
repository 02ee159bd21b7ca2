/*
 * Checks CostDijkstra in three ways: the cost it gives a tree grown one edge at a time, the tree
 * it builds from a fixed root on a six-node graph, and a graph whose node ids could be confused
 * when joined into strings.
 */
package multitree.algo;

import java.util.LinkedHashSet;

import junit.framework.TestCase;

import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

public class CostDijkstraTest extends TestCase {

	public void testCalObjCost(){
		CostDijkstra app = new CostDijkstra();

		Node w = new Node("1",0.5,0.6);
		Node b = new Node("2",0.1,0.3);
		Node d = new Node("3",0.1,0.8);
		Node c = new Node("4",0.1,0.4);
		Node e = new Node("5",0.2,0.9);
		Edge wb = new Edge("1",w,b,5,2,6,6);//(5,2) a cost pair
		Edge wd = new Edge("2",w,d,4,3,3,3);
		// The variable names do not match the endpoints: bd joins b and c, and de joins b and e.
		Edge bd = new Edge("3",b,c,1,7,2,2);
		Edge de = new Edge("4",b,e,10,0,1,1);

		LinkedHashSet<Node> S = new LinkedHashSet<Node>();
		LinkedHashSet<Edge> Et = new LinkedHashSet<Edge>();

		// Each call builds a tree rooted at the first node put into S, from S plus the candidate
		// node and Et plus the candidate edge, and returns that tree's compCost; labels can be
		// null because this override never reads it.
		S.add(w);
		assertEquals(4.7, app.calObjCost(S,b,Et,wb,null), Math.pow(10,-8));

		S.add(b);
		Et.add(wb);
		assertEquals(8.6, app.calObjCost(S,d,Et,wd,null), Math.pow(10,-8));

		S.add(d);
		Et.add(wd);
		assertEquals(10.9, app.calObjCost(S,c,Et,bd,null), Math.pow(10,-8));

		S.add(c);
		Et.add(bd);
		assertEquals(19.3, app.calObjCost(S,e,Et,de,null), Math.pow(10,-8));

	}


	public void testOneOptimumTree(){
		Node n1 = new Node("1",0.3,1);
		Node n2 = new Node("2",0.2,1);
		Node n3 = new Node("3",0.1,1);
		Node n4 = new Node("4",0.1,1);
		Node n5 = new Node("5",0.2,1);
		Node n6 = new Node("6",0.1,1);

		Edge e1 = new Edge("1",n1,n2,5,2,3,3);
		Edge e2 = new Edge("2",n1,n3,4,3,2,2);
		Edge e3 = new Edge("3",n2,n3,5,2,1,1);
		Edge e4 = new Edge("4",n2,n5,10,0,2,2);
		Edge e5 = new Edge("5",n3,n5,1,3,4,4);
		Edge e6 = new Edge("6",n3,n6,4,2,6,6);
		Edge e7 = new Edge("7",n6,n5,6,5,2,2);
		Edge e8 = new Edge("8",n4,n5,7,1,1,1);
		Edge e9 = new Edge("9",n2,n4,1,7,4,4);

		Graph graph = new Graph();
		graph.add(e1);graph.add(e2);graph.add(e3);
		graph.add(e4);graph.add(e5);graph.add(e6);
		graph.add(e7);graph.add(e8);graph.add(e9);

		CostDijkstra app = new CostDijkstra();
		Tree tree1 = app.optimumTree(graph,n1);

		// The expected tree rooted at n1 holds five edges, one for each of the five non-root
		// nodes.
		Tree tree2 = new Tree(n1);
		tree2.add(e2);tree2.add(e5);tree2.add(e8);tree2.add(e3);tree2.add(e6);

		assertTrue(tree2.compare(tree1));

	}//testOneOptimumTree

	/**
	 * The ids 1 and 12 join to the same string as 11 and 2.
	 */
	public void testIdsThatJoinAlikeKeepTheirOwnEdges(){
		Node n1 = new Node("1",0.25,1);
		Node n11 = new Node("11",0.25,1);
		Node n12 = new Node("12",0.25,1);
		Node n2 = new Node("2",0.25,1);
		Edge e1 = new Edge("1",n1,n11,1,1,1,1);
		Edge e2 = new Edge("2",n1,n12,2,2,1,1);
		Edge e3 = new Edge("3",n11,n2,10,10,1,1);

		Graph graph = new Graph();
		graph.add(e1);graph.add(e2);graph.add(e3);
		Tree tree = new CostDijkstra().optimumTree(graph,n1);

		// A tree spanning these four nodes in a three-edge connected graph has to use every edge.
		Tree expected = new Tree(n1);
		expected.add(e1);expected.add(e2);expected.add(e3);
		assertTrue(expected.compare(tree));
	}

}//CostDijkstraTest
