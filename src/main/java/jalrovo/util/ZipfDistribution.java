package jalrovo.util;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.AbstractIntegerDistribution;
import org.apache.commons.math.distribution.IntegerDistribution;

/**
 * Represents a Zipf distribution: P(k) ~ 1/k^s
 *
 */
@SuppressWarnings("deprecation")
public class ZipfDistribution extends AbstractIntegerDistribution implements IntegerDistribution {

	private static final long serialVersionUID = 1;

	private double s, n;

	/**
	 * Sums 1/i^s for i from 1 to floor(k); with k below 1 the sum is 0.
	 */
	private double harmonicNum(double k, double s) {
		double value = 0.0;
		for (int i = 1; i <= k; ++i) {
			double pow = Math.pow(i, s);
			value += 1.0 / pow;
		}
		return value;
	}

	/**
	 * Constructs a new Zipfian distribution
	 * 
	 * @param s
	 *            parameter of the probability function
	 * @param n
	 *            domain upper bound [1...n]
	 */
	public ZipfDistribution(double s, double n) {
		this.s = s;
		this.n = n;
	}

	/**
	 * Gives 0 below 1 and 1 above n.
	 */
	public double cumulativeProbability(int k) throws MathException {
		if (k < 1) {
			return 0.0;
		}
		if (k > n) {
			return 1.0;
		}
		// With s=1 and n=5, k=2 gives 1.5/2.2833, about 0.657.
		return harmonicNum(k, s) / harmonicNum(n, s);
	}

	/**
	 * Returns the largest k whose cumulative probability is below p, so it gives 0 when p is at
	 * most P(1).
	 */
	protected int getDomainLowerBound(double p) {
		int k = 1;
		try {
			// Because the cumulative probability never exceeds 1, a p above 1 keeps this loop
			// running.
			while (cumulativeProbability(k) < p) {
				++k;
			}
		} catch (MathException e) {
			assert false;
			e.printStackTrace();
		}
		return k - 1;
	}

	/**
	 * Returns the smallest k whose cumulative probability reaches p.
	 */
	protected int getDomainUpperBound(double p) {
		int k = 1;
		try {
			while (cumulativeProbability(k) < p) {
				++k;
			}
			return k;
		} catch (MathException e) {
			assert false;
			e.printStackTrace();
		}
		return k;
	}

	/**
	 * Return the probability for the given value.
	 * 
	 * @param k
	 *            The value of the variable.
	 * @return The probability for the value k.
	 */
	public double probability(int k) {
		if (k < 1 || k > n) {
			return 0.0;
		}
		// Recomputes the harmonic normaliser on every call, a loop of n steps.
		double hn = harmonicNum(n, s);
		double pow = Math.pow(k, s);
		return (1.0 / pow) / (hn);
	}

}
