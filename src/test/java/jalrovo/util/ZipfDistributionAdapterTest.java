/*
 * Checks the adapter against hand-computed values for s = 1, n = 5, where the normalizer is H(5) =
 * 1 + 1/2 + 1/3 + 1/4 + 1/5 ≈ 2.2833.
 */
package jalrovo.util;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class ZipfDistributionAdapterTest extends TestCase {

	public static void main(String[] args) {
		TestRunner.run(ZipfDistributionAdapterTest.class);
	}
	
	public void testCumulativeProbabilityDouble() throws Exception {
		ZipfDistributionAdapter zd = new ZipfDistributionAdapter(new ZipfDistribution(1.0, 5.0));
		double denom = 1.0 + 1.0 / 2.0 + 1.0 / 3.0 + 1.0 / 4.0 + 1.0 / 5.0;
		assertEquals(1.0 / denom, zd.cumulativeProbability(1.0), 0.00001);
		assertEquals(1.0, zd.cumulativeProbability(5.0), 0.00001);

	}
	
	
	public void testInverseCumulativeProbability() throws Exception {
		ZipfDistributionAdapter zd = new ZipfDistributionAdapter(new ZipfDistribution(1.0, 5.0));
		double denom = 1.0 + 1.0 / 2.0 + 1.0 / 3.0 + 1.0 / 4.0 + 1.0 / 5.0;
		assertEquals(new Double(0.0), new Double(zd.inverseCumulativeProbability(0.0)));
		assertEquals(new Double(0.0), new Double(zd.inverseCumulativeProbability(0.2)));
		// The cumulative probabilities for 1, 2 and 3 are about 0.438, 0.657 and 0.803. So 0.8
		// falls between the values for 2 and 3 and maps to 2, and 0.2 falls below the value for 1
		// and maps to 0.
		assertEquals(new Double(2.0), new Double(zd.inverseCumulativeProbability(0.8)));
		assertEquals(new Double(1.0), new Double(zd.inverseCumulativeProbability((1.0 / denom) + 0.00004)));
		assertEquals(new Double(5.0), new Double(zd.inverseCumulativeProbability(1.0)));
	}

}
