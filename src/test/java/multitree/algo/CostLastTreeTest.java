package multitree.algo;

import java.io.StringReader;
import java.util.HashMap;

import junit.framework.TestCase;

import multitree.structure.Edge;
import multitree.structure.Graph;
import multitree.structure.Node;
import multitree.structure.Tree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CostLastTreeTest extends TestCase {
	
	Log log = LogFactory.getLog(CostLastTreeTest.class);
	
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test for a saved graph, rooted at node 4.
	 */
	public void testMalicious2() throws Exception{
		// The first line is the node count, followed by one line per node, then the edge count and
		// one line per edge. Edge columns start with id, end node, end node and four costs.
		String desc = "5" + "\n"+
				 " 0, 0.2, 0.6943805000808616, Site ID: 0 \n"+
				 "1, 0.0, 0.003240120852563644, Site ID: 1\n"+          
				 "2, 0.2, 0.20269136513473485, Site ID: 2\n"+          
				 "3, 0.2, 0.538759842168255, Site ID: 3\n"+          
				 "4, 0.4, 0.18159505457884806, Site ID: 3\n"+          
				 "7\n"+
				 "0, 4, 3, 0.0, 0.0, 5.0, 5.0, Leaf Edges of Site 3\n"+
				 "1, 0, 1, 21.0, 21.0, 133.0, 133.0, WAN Edges of Site\n"+
				 "2, 0, 2, 16.0, 16.0, 239.0, 239.0, WAN Edges of Site\n"+
				 "3, 0, 3, 28.0, 28.0, 482.0, 482.0, WAN Edges of Site\n"+
				 "4, 1, 2, 11.0, 11.0, 231.0, 231.0, WAN Edges of Site\n"+
				 "5, 1, 3, 16.0, 16.0, 313.0, 313.0, WAN Edges of Site\n"+
				 "6, 2, 3, 18.0, 18.0, 128.0, 128.0, WAN Edges of Site\n"+
				 "#Seed No: 6861842016361387952";
		Graph g = new Graph(new StringReader(desc));
		// Node 4 is the root; it is joined to the rest only through the zero-cost edge 0 to node
		// 3.
		CostLastTree clt = new CostLastTree(g,g.getNode("4"));
		Tree lastTree = clt.makeLast();
		
		log.debug("lastTree" + lastTree);
		// Only the total cost of the resulting tree is checked, within 1e-7, not its shape.
		assertEquals(53.8, lastTree.compCost(),Math.pow(10,-7));
	}

	/**
	 * Node 2 is moved from the root to node 1, across an edge that costs 0.1 from node 1 and 0.5
	 * from node 2: its root distance is then 2 + 0.1.
	 */
	public void testSwitchedParentGivesTheDistanceFromItsSide() throws Exception {
		String desc = "3\n0, 0.4, 1, a\n1, 0.3, 1, b\n2, 0.3, 1, c\n" +
				"3\n0, 0, 1, 2, 2, 1, 1, x\n1, 0, 2, 3, 3, 1, 1, y\n2, 1, 2, 5, 5, 1, 1, z\n";
		Graph g = new Graph(new StringReader(desc));
		final HashMap<Node,Double> checked = new HashMap<Node,Double>();
		CostLastTree clt = new CostLastTree(g, g.getNode("0")) {
			protected void addToSptPath(Tree tree, Node node, HashMap<Node,Double> distances) {
				checked.putAll(distances);
			}
		};
		// the trees are built on symmetric costs, as PrimMinSpanTree asserts; then the edge
		// between 1 and 2 gets a cost for each direction
		Edge edge = g.getEdge(g.getNode("1"), g.getNode("2"));
		edge.setCost(g.getNode("1"), 0.1);
		edge.setCost(g.getNode("2"), 0.5);

		clt.checkSwitchParent(g.getNode("2"), g.getNode("1"));
		assertEquals(g.getNode("1"), clt.getLastTree().getParent(g.getNode("2")));
		clt.checkSpt(g.getNode("2"));
		assertEquals(2.1, checked.get(g.getNode("2")), Math.pow(10,-7));
	}
	
}//CostLastTreeTest
