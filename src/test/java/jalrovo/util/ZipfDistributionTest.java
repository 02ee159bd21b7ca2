/*
 * Compares ZipfDistribution's probabilities and inverse lookups with values computed by hand from
 * the normalizer H(n), the sum of 1/i^s for i from 1 to n.
 */
package jalrovo.util;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class ZipfDistributionTest extends TestCase {

	public static void main(String[] args) {
		TestRunner.run(ZipfDistributionTest.class);
	}

	public void testCumulativeProbabilityInt() throws Exception {
		ZipfDistribution zd = new ZipfDistribution(1.0, 5.0);
		double denom = 1.0 + 1.0 / 2.0 + 1.0 / 3.0 + 1.0 / 4.0 + 1.0 / 5.0;
		assertEquals(1.0 / denom, zd.cumulativeProbability(1), 0.00001);
		assertEquals(1.0, zd.cumulativeProbability(5), 0.00001);
		// A k above n returns 1.0 without further summing.
		assertEquals(1.0, zd.cumulativeProbability(6), 0.00001);

	}

	// should we be using different criteria for inverse, cumulative probability
	public void testSpecialCase() throws Exception {
		ZipfDistribution zd = new ZipfDistribution(1.4267, 2);
		// With s = 1.4267 and n = 2, 2^-1.4267 ≈ 0.372, so CDF(1) = 1 / 1.372 ≈ 0.729. That is why
		// 0.72 maps to 0 and 0.74 maps to 1.
		assertEquals(0.73, zd.cumulativeProbability(1.0), 0.01);
		assertEquals(0, zd.inverseCumulativeProbability(0.72));
		assertEquals(1, zd.inverseCumulativeProbability(0.74));
		// A p just under 1 is still below CDF(2) = 1 and returns 1; only p = 1 reaches 2.
		assertEquals(1, zd.inverseCumulativeProbability(0.999999999));
		assertEquals(2, zd.inverseCumulativeProbability(1));
	}

	public void testProbabilityInt() {
		ZipfDistribution zd = new ZipfDistribution(1.0, 5.0);
		double denom = 1.0 + 1.0 / 2.0 + 1.0 / 3.0 + 1.0 / 4.0 + 1.0 / 5.0;
		assertEquals(1.0 / denom, zd.probability(1), 0.00001);
		assertEquals(0.0, zd.probability(0), 0.00001);
		assertEquals((1.0 / 2.0) / denom, zd.probability(2), 0.00001);
		// The double overload gives exactly 0 for a non-integer point and matches the int overload
		// for a whole number such as 1.0.
		assertEquals(0.0, zd.probability(0.5), 0.0);
		assertEquals(1.0 / denom, zd.probability(1.0), 0.00001);

	}

	public void testInverseProbability() throws Exception {
		ZipfDistribution zd = new ZipfDistribution(1.0, 5);
		double denom = 1.0 + 1.0 / 2.0 + 1.0 / 3.0 + 1.0 / 4.0 + 1.0 / 5.0;
		assertEquals(0, zd.inverseCumulativeProbability(0.0));
		assertEquals(0, zd.inverseCumulativeProbability(0.2));
		assertEquals(2, zd.inverseCumulativeProbability(0.8));
		// Adding 0.00004 lifts p just above CDF(1) = 1/denom, so the result is 1 rather than 0.
		assertEquals(1, zd.inverseCumulativeProbability((1.0 / denom) + 0.00004));
		assertEquals(5, zd.inverseCumulativeProbability(1.0));
	}

}
