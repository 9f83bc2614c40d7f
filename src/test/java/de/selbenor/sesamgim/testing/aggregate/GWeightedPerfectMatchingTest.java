/*
 * Checks GWeightedPerfectMatching on a six-node symmetric cost matrix, times the solve and asserts
 * every pair it returns.
 */
package de.selbenor.sesamgim.testing.aggregate;

import de.selbenor.sesamgim.aggregate.GWeightedPerfectMatching;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class GWeightedPerfectMatchingTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testGetMatched(){
		// Of the pairings that use no 1000 entry, rows 0–1 (6), 2–3 (3) and 4–5 (6) cost 15, while
		// the other three cost 17, 19 and 20.
		double[][] costs = new double[][]{
				{   0,   6,   8,1000,1000,1000},
				{   6,   0,1000,   6,   3,1000},
				{   8,1000,   0,   3,   3,1000},
				{1000,   6,   3,   0,1000,   8},
				{1000,   3,   3,1000,   0,   6},
				{1000,1000,1000,   8,   6,   0}
		};
		long t = System.currentTimeMillis();
		GWeightedPerfectMatching weightedMatch = new GWeightedPerfectMatching(costs);
		int[] mate = weightedMatch.weightedMatch(true);
		long t1 = System.currentTimeMillis();
		System.out.println("Elapsed time (in milliseconds) for " + costs[1].length + " node graph is " + ( t1 - t));
		// The mate array is read from index 1, so node k is matrix row k - 1; mate[1] = 2 pairs
		// rows 0 and 1.
		Assert.assertEquals(2, mate[1]);
		Assert.assertEquals(5, mate[6]);
		Assert.assertEquals(4, mate[3]);
		Assert.assertEquals(1, mate[2]);
		Assert.assertEquals(6, mate[5]);
		Assert.assertEquals(3, mate[4]);
	}
	
}
