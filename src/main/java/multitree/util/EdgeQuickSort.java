/*
 * Sorts the given edge array in place by ascending id, comparing ids as strings, so "10" precedes
 * "9".
 */
package multitree.util;

import java.util.Arrays;
import java.util.Comparator;

import multitree.structure.Edge;

/**
 * Sorts edges by their id.
 */
public class EdgeQuickSort {

	public static void quickSort(Edge[] edges) {
		Arrays.sort(edges, new Comparator<Edge>() {
			public int compare(Edge a, Edge b) {
				return a.getId().compareTo(b.getId());
			}
		});
	}
}//EdgeQuickSort
