/*
 * Places ten labelled agents at random points of a 100 by 100 field in a Repast geography, using
 * GTorusCoordinate points, and checks every pairwise distance. setUp runs before each test and
 * rebuilds the context, geography and agents, so each test sees freshly drawn positions.
 */
package de.selbenor.sesamgim.testing.geography;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import de.selbenor.sesamgim.util.GTorusCoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;
import repast.simphony.context.space.gis.GeographyFactoryFinder;
import repast.simphony.space.gis.Geography;
import repast.simphony.space.gis.GeographyParameters;

/**
 * class to test whether the GTorusGeoraphy works properly.
 */
public class GTorusGeographyTest {
	private static Logger logger = Logger.getLogger(GTorusGeographyTest.class);

	/**
	 * a simple agent class to label agents
	 */
	static class TestAgent {
		String id;

		public TestAgent(final int id) {
			this.id = new Integer(id).toString();
		}

		@Override
		public String toString() {
			return this.id;
		}
	}

	/**
	 * The nested loops in test compare all 100 ordered pairs, including each agent with itself at
	 * distance 0.
	 */
	static final int NUM_AGENTS = 10;

	static final int FIELD_LOWER_X = 0;
	static final int FIELD_LOWER_Y = 0;
	static final int FIELD_UPPER_X = 100;
	static final int FIELD_UPPER_Y = 100;

	Collection<Object> agents;
	Geography<Object> geography;
	GeometryFactory geoFactory;

	@Before
	public void setUp() throws Exception {
		Context<Object> context = new DefaultContext();
		// SRID 4326 is the EPSG code for WGS84.
		this.geoFactory = new GeometryFactory(new PrecisionModel(),
				new Integer(4326));

		GeographyParameters<Object> geoParams = new GeographyParameters<Object>();
		this.geography = (Geography<Object>) GeographyFactoryFinder
				.createGeographyFactory(null).createGeography("Geography",
						context, geoParams);

		this.agents = new ArrayList<Object>();
		// Unseeded, so positions differ from run to run and a failure may not repeat.
		Random random = new Random();

		for (int i = 0; i < NUM_AGENTS; i++) {
			Object agent = new TestAgent(i);
			this.agents.add(agent);
			// X is drawn from FIELD_LOWER_X up to FIELD_LOWER_X plus FIELD_UPPER_X, so the upper
			// constants act as widths; with both lower bounds at 0 the range is [0, 100).
			this.geography.move(
					agent,
					this.geoFactory.createPoint(new GTorusCoordinate(FIELD_LOWER_X
							+ (random.nextDouble() * FIELD_UPPER_X),
							FIELD_LOWER_Y + (random.nextDouble() * FIELD_UPPER_Y))));
		}
	}

	@Test
	public void test() {
		for (Object agent : this.agents) {
			for (Object partner : this.agents) {
				logger.info("Distance between " + agent + " and " + partner
						+ ": "
						+ this.geography.getGeometry(agent).distance(
								this.geography.getGeometry(partner)));
				// sqrt(5000) ≈ 70.71 is half the diagonal sqrt(100² + 100²) ≈ 141.42;
				// straight-line distance from (1,1) to (99,99) is about 138.6, so the bound holds
				// only if distances are measured across the field's edges.
				Assert.assertTrue("Distance must fall short of half of diagonal.", this.geography
						.getGeometry(agent).distance(
								this.geography.getGeometry(partner)) <= Math.sqrt(5000));
			}
		}
	}
}
