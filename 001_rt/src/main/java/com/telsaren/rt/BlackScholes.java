package com.telsaren.rt;

import java.util.OptionalDouble;

public final class BlackScholes
{
	/** cumulative normal distribution function
	 *
	 */
	static double N(final double value)
	{
		// Outside [-6, 6] the tail is clamped to exactly 0 or 1 rather than evaluating the
		// polynomial.
		if (value > 6.0)
		{
			return 1.0;
		}
		if (value < -6.0)									//-- beyond -6 we are effectively zero for purposes of this calculation
		{
			return 0.0;
		}

		final double b1 = 0.31938153;
		final double b2 = -0.356563782;
		final double b3 = 1.781477937;
		final double b4 = -1.821255978;
		final double b5 = 1.330274429;
		final double p  = 0.2316419;
		final double c2 = 0.3989423;

		// Polynomial approximation on |value|; for negative inputs the result is mirrored using
		// N(-x) = 1 - N(x).
		double a = Math.abs(value);
		double t = 1.0 / (1.0 + a * p);
		double b = c2 * Math.exp(-value * (value / 2.0));
		double n = ((((b5 * t + b4) * t + b3) * t + b2) * t + b1) * t;
		n = 1.0 - b * n;
		if (value < 0.0)
			n = 1.0 - n;

		return n;
	}

	/** standard normal probability density function
	 *
	 */
	static double n(final double value)
	{
		return (1.0 / (Math.sqrt(2.0 * Math.PI))) * Math.exp(-0.5 * value * value);
	}

	/** black-scholes option cost function. used to calculate the price of a
	 *	call option
	 *
	 */
	static double optionPriceCallBlackScholes(final double price, final double X, final double r, final double v, final double t)
	{
		// R is the total volatility over the term (v times sqrt t); B adds half of it, so d1 =
		// (ln(S/X) + r t) / R + R/2.
		double R = v * Math.sqrt(t);
		double A = (r * t);
		double B = .5 * R;
		double d1 = (Math.log(price / X) + A) / R + B;
		double d2 = d1 - R;

		return price*N(d1) - X*Math.exp(-A)*N(d2);
	}

	/** black-scholes option cost function. We use this to calculate the price of a
	 *	put option
	 *
	 */
	static double optionPricePutBlackScholes(final double price, final double X, final double r, final double v, final double t)
	{
		double R = v * Math.sqrt(t);
		double A = (r * t);
		double B = .5 * R;
		double d1 = (Math.log(price/X) + A) / R + B;
		double d2 = d1 - R;

		// Put price uses the symmetric N(-d2) and N(-d1) terms instead of put-call parity.
		return (X * Math.exp(-A)*N(-d2)) - (price*N(-d1));
	}

	/** European Options
	*
	*/
	static double optionPriceCallEuropean(final double price, final double X, final double r, final double q, final double v, final double t)
	{
		double R = v * Math.sqrt(t);
		// The dividend yield q lowers the drift and discounts the underlying by exp(-q t) in the
		// result.
		double A = (r - q + .5*Math.pow(v, 2)) * t;
		double d1 = (Math.log(price / X) + A) / R;
		double d2 = d1 - R;

		return price * Math.exp(-q * t) * N(d1) - X * Math.exp(-r * t) * N(d2);
	}

	/** European Options
	*
	*/
	static double optionPricePutEuropean(final double price, final double X, final double r, final double q, final double v, final double t)
	{
		double R = v * Math.sqrt(t);
		double A = (r - q + .5 * Math.pow(v, 2)) * t;
		double d1 = (Math.log(price / X) + A) / R;
		double d2 = d1 - R;

		return (X * Math.exp(-r * t) * N(-d2)) - (price * Math.exp(-q * t) * N(-d1));
	}

	/** calculate the 1st 5 partials for calls for black scholes
	 *	@param price underlying value
	 *	@param X  strike price
	 *	@param r risk free rate
	 *	@param v volatility
	 *	@param t days to time adjusted for days in year
	 */
	static void optionPricePartialsCallBlackScholes(
			final double price,
			final double X,
			final double r,
			final double v,
			final double t,
			final GreeksData vals)
	{
		// These greeks assume t > 0, v > 0 and price > 0; with any of them zero, d1 and gamma
		// divide by zero.
		double RT = Math.sqrt(t);
		double d1 = (Math.log(price / X) + r * t ) / (v * RT) + .5 * v * RT;
		double d2 = d1 - v * RT;

		vals.mDelta = OptionalDouble.of(N(d1));
		vals.mGamma = OptionalDouble.of(n(d1) / (price * v * RT));
		vals.mTheta = OptionalDouble.of(-(price * v * n(d1)) / (2 * RT) - r * X * Math.exp(-r * t) * N(d2));
		vals.mVega = OptionalDouble.of(price * RT * n(d1));
		vals.mRho = OptionalDouble.of(X * t * Math.exp(-r * t) * N(d2));
	}

	static void optionPricePartialsPutBlackScholes(
			final double price,
			final double X,
			final double r,
			final double v,
			final double t,
			final GreeksData vals)
	{
		double RT = Math.sqrt(t);
		double d1 = (Math.log(price / X) + r * t ) / (v * RT) + .5 * v * RT;
		double d2 = d1 - v * RT;

		// Put delta is call delta minus 1, written as -N(-d1); gamma and vega match the call.
		vals.mDelta = OptionalDouble.of(-N(-d1));
		vals.mGamma = OptionalDouble.of(n(d1) / (price * v * RT));
		vals.mTheta = OptionalDouble.of(-(price * v * n(d1))/(2 * RT) + r * X * Math.exp(-r * t) * N(-d2));
		vals.mVega = OptionalDouble.of(price * RT * n(d1));
		vals.mRho = OptionalDouble.of(-X * t * Math.exp(-r * t) * N(-d2));
	}

	static void optionPricePartialsCallEuropean(
			final double price,
			final double X,
			final double r,
			final double q,
			final double v,
			final double t,
			final GreeksData vals)
	{
		double sqrtT= Math.sqrt(t);
		double R = v * sqrtT;
		double expQt = Math.exp(-q * t);
		double A = (r - q + .5 * Math.pow(v, 2)) * t;
		double d1 = (Math.log(price/X) + A ) / R;
		double d2 = d1 - R;

		vals.mDelta = OptionalDouble.of(expQt * N(d1));

		vals.mGamma = OptionalDouble.of((expQt * n(d1)) / (price * v * sqrtT));

		vals.mTheta = OptionalDouble.of(-(price * expQt * v * n(d1)) / ( 2 * sqrtT)
				 + N(d1) * q * price * expQt  - r * X * Math.exp(-r * t) * N(d2));
														// call

		vals.mVega = OptionalDouble.of(price * expQt * sqrtT * n(d1));
										// volatilty

		vals.mRho = OptionalDouble.of(X * t * Math.exp(-r * t) * N(d2));
										// = X*t*Math.exp(-r*t)*N(d2)
	}

	static void optionPricePartialsPutEuropean(
			final double price,
			final double X,
			final double r,
			final double q,
			final double v,
			final double t,
			final GreeksData vals)
	{
		double sqrtT= Math.sqrt(t);
		double R = v * sqrtT;
		double expQt = Math.exp(-q * t);
		double A = (r - q + .5 * Math.pow(v, 2)) * t;
		double d1 = (Math.log(price/X) + A ) / R;
		double d2 = d1 - R;

		// Put delta is scaled by exp(-q t) the same way as the call delta.
		vals.mDelta = OptionalDouble.of(expQt * -N(-d1));

		vals.mGamma = OptionalDouble.of((expQt * n(d1)) / (price * v * sqrtT));

		vals.mTheta = OptionalDouble.of(-(price * expQt * v * n(d1)) / ( 2 * sqrtT)
				 - N(-d1) * q * price * expQt + r * X * Math.exp(-r * t) * N(-d2));

									// put
		vals.mVega = OptionalDouble.of(price * expQt * sqrtT * n(d1));
										// volatilty
		vals.mRho = OptionalDouble.of(-X * t * Math.exp(-r * t) * N(-d2));
	}

	/** black-scholes bisections method implied vol option cost
	 *
	 */
	static double optionPriceImpliedVolatilityBlackScholesBisections(final double S, final double X, final double r, final double t, final double optionPrice, final boolean isPut)
	{
		// Returns -1 when no volatility fits: the target is below the price at the minimum
		// volatility, the bracket exceeds 1e10, or 200 halvings do not reach a price within
		// 0.00001.
		final double ACCURACY = .00001;
		final int MAX_ITERATIONS = 200;
		final double HIGH_VALUE = 1e10;
		final double BSERROR = -1;

		// Start from the lowest volatility
		double m_sigma = .0001;
		// Calculate the base option price
		double model_price = isPut ? optionPricePutBlackScholes(S, X, r, m_sigma, t) : optionPriceCallBlackScholes(S, X, r, m_sigma, t);

		// The option price rises with volatility, so a market price below the price at the lowest
		// sigma has no solution.
		if (model_price > optionPrice)
		{
			return BSERROR;
		}

		double sigma_low = .0001;
		double sigma_high = .3;

		/* keep doubling sigma_high until the model price is equal or exceeds the market price*/
		model_price = isPut ? optionPricePutBlackScholes(S, X, r, sigma_high, t) : optionPriceCallBlackScholes(S, X, r, sigma_high, t);

		// Grows the upper bound 0.3, 0.6, 1.2... until it brackets the market price from above.
		while (model_price < optionPrice)
		{
			sigma_high = 2 * sigma_high;
			model_price = isPut ? optionPricePutBlackScholes(S, X, r, sigma_high, t) : optionPriceCallBlackScholes(S, X, r, sigma_high, t);

			if (sigma_high > HIGH_VALUE)
			{
				return BSERROR;
			}

		}

		for (int i = 0; i < MAX_ITERATIONS; i++)
		{
			// Each step halves the bracket; sigma_low stays below the root and sigma_high above
			// it.
			m_sigma = (sigma_low + sigma_high) * 0.5;

			model_price = isPut ? optionPricePutBlackScholes(S, X, r, m_sigma, t) : optionPriceCallBlackScholes(S, X, r, m_sigma, t);
			final double model_price_minus_mkt_to_test = model_price - optionPrice;

			if (Math.abs(model_price_minus_mkt_to_test) < ACCURACY)
			{
				//Success!!
				return m_sigma;
			}

			if (model_price_minus_mkt_to_test < 0.0)
			{
				//need to increase volatility - if we were too low
				//search upwards for a higher volatility until vol price is too high
				sigma_low = m_sigma;
				continue;
			}

			//need to decrease volatility - if we were too high
			sigma_high = m_sigma;
		}
		return BSERROR;
	}

	/** black-scholes bisections method implied vol option cost
	 *
	 */
	static double optionPriceImpliedVolatilityEuropeanBisections(
			final double S,
			final double X,
			final double r,
			final double q,
			final double t,
			final double optionPrice,
			final boolean isPut)
	{

		final double ACCURACY = .00001;
		final int MAX_ITERATIONS = 200;
		final double HIGH_VALUE = 1e10;
		final double BSERROR = -1;

		// Start from the lowest volatility
		double m_sigma = .0001;
		// Calculate the base option price
		double model_price = isPut ? optionPricePutEuropean(S, X, r, q, m_sigma, t)
				: optionPriceCallEuropean(S, X, r, q, m_sigma, t);
		// Same bracket check as the Black-Scholes variant, using the dividend-adjusted pricing.
		if (model_price > optionPrice)
		{
			return BSERROR;
		}

		double sigma_low = .0001;
		double sigma_high = .3;

		/* keep doubling sigma_high until the model price is equal or exceeds the market price*/
		model_price = isPut ? optionPricePutEuropean(S, X, r, q, sigma_high, t) : optionPriceCallEuropean(S, X, r, q, sigma_high, t);

		while (model_price < optionPrice)
		{
			sigma_high = 2 * sigma_high;
			model_price = isPut ? optionPricePutEuropean(S, X, r, q, sigma_high, t) : optionPriceCallEuropean(S, X, r, q, sigma_high, t);

			if (sigma_high > HIGH_VALUE)
			{
				return BSERROR;
			}

		}

		for (int i = 0; i < MAX_ITERATIONS; i++)
		{
			m_sigma = (sigma_low + sigma_high) * 0.5;

			model_price = isPut ? optionPricePutEuropean(S, X, r, q, m_sigma, t) : optionPriceCallEuropean(S, X, r, q, m_sigma, t);
			final double model_price_minus_mkt_to_test = model_price - optionPrice;

			if (Math.abs(model_price_minus_mkt_to_test) < ACCURACY)
			{
				//Success!!
				return m_sigma;
			}

			if (model_price_minus_mkt_to_test < 0.0)
			{
				//need to increase volatility - if we were too low
				//search upwards for a higher volatility until vol price is too high
				sigma_low = m_sigma;
				continue;
			} else
			{
				//need to decrease volatility - if we were too high
				sigma_high = m_sigma;
			}
		}
		return BSERROR;
	}
}
