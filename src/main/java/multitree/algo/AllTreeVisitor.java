package multitree.algo;

import multitree.structure.Tree;

/**
 * This interface is for applications that iterate over 
 * all spanning trees of a graph.
 */
public interface AllTreeVisitor {
	/**
	 * This method is called ones per tree and has to executed all logic that
	 * has to be made for every spanning tree.
	 * This is the core method with which the whole set of spanning trees can be operated on.
	 * @param tree new found spanning tree
	 */
	void visit(Tree tree);
}
