/*
 * Maps milieu numbers 1 to 4 to life expectancy distributions. Each entry starts with a
 * placeholder distribution whose draws always return Integer.MAX_VALUE.
 */
package de.selbenor.sesamgim.util;

import cern.jet.random.AbstractDiscreteDistribution;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A simple default map for life expectancy distributions associated with milieu number.
 * Milieu numbering is identical to sesam.
 */
public class GMilieuLifeExpectancyMap extends
		HashMap<Integer, AbstractDiscreteDistribution> {

	private static Logger logger = Logger.getLogger(GMilieuLifeExpectancyMap.class);
	
	/**
	 * generated serial UID 
	 */
	private static final long serialVersionUID = 2372926767205387184L;

	/**
	 * Placeholder distribution that uses no random state: every draw gives the largest int.
	 */
	static class GDefaultLifeExpectancyDistribution extends
			AbstractDiscreteDistribution {

		private static final long serialVersionUID = 1L;

		public int nextInt() {
			return Integer.MAX_VALUE;
		}

		@Override
		public String toString() {
			return "GDefaultLifeExpectancyDistribution";
		}
	}

	/**
	 * Keys are boxed Integers 1 to 4. Looking up 0 or 5 gives null, because only these four
	 * entries exist.
	 */
	public GMilieuLifeExpectancyMap() {
		super();
		logger.info("Initialise map for four milious with default distribution");
		put(new Integer(1), new GDefaultLifeExpectancyDistribution());
		put(new Integer(2), new GDefaultLifeExpectancyDistribution());
		put(new Integer(3), new GDefaultLifeExpectancyDistribution());
		put(new Integer(4), new GDefaultLifeExpectancyDistribution());
	}
}
