/*
 * Exposes a ZipfDistribution as a ContinuousDistribution by forwarding both calls to the wrapped
 * instance.
 */
package jalrovo.util;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.AbstractDistribution;
import org.apache.commons.math.distribution.ContinuousDistribution;

/**
 * Adapts the ZipfDistribution to the ContinuousDistribution interface.
 * 
 */
@SuppressWarnings("deprecation")
public class ZipfDistributionAdapter extends AbstractDistribution implements ContinuousDistribution {

	private ZipfDistribution zipf;

	public ZipfDistributionAdapter(ZipfDistribution zipf) {
		this.zipf = zipf;
	}

	/**
	 * The integer point from the wrapped distribution is widened to double, e.g. 2.0 for p = 0.8
	 * with s = 1, n = 5.
	 */
	public double inverseCumulativeProbability(double p) throws MathException {
		return zipf.inverseCumulativeProbability(p);
	}

	public double cumulativeProbability(double x) throws MathException {
		return zipf.cumulativeProbability(x);
	}

}
