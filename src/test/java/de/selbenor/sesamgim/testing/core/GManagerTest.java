/*
 * Tests GManager, the manager shared through getMan(). Covered are the agent-initialisation random
 * stream seeding, the root geography's CRS, the inhabited-area geography, a UTM copy of the root
 * geography, shapefile output in afterInit, and parameter consistency checkers. getMan() keeps
 * returning the same manager until reset(), so tests that change the CRS or the seed reset first
 * and then set parameters before calling getMan(). setUp gives the current manager a new root
 * context, and tearDown resets both GManager and PmParameterManager.
 */
package de.selbenor.sesamgim.testing.core;

import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.group.GGroupOrganiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GRandomPa;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;
import de.selbenor.sesamgim.util.GInhabitedArea;
import de.selbenor.sesamgim.util.GimParameterConsistencyChecker;
import de.selbenor.uranus.core.URandomService;

import java.io.File;

import javax.units.SI;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureIterator;
import org.geotools.referencing.CRS;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import repast.simphony.context.DefaultContext;
import repast.simphony.query.space.gis.WithinQuery;
import repast.simphony.space.gis.Geography;

public class GManagerTest {
	
	GManager gman;
	
	/**
	 * GManager is shared through getMan(), so the root context is replaced before every test.
	 */
	@Before
	public void setUp() throws Exception {
		gman = GManager.getMan();
		gman.setRootContext(new DefaultContext<Object>());
	}

	/** A new manager seeds the agent stream with a customised seed once; its root geography has the CRS named. */
	@Test
	public void testGetRootGeography() throws Exception {
		// Reset first so the next getMan() builds a manager that reads the seed and CRS set below.
		GManager.reset();
		PmParameterManager.setParameter(GRandomPa.RANDOM_SEED_AGENT_INITIALISATION, 42);
		PmParameterManager.setParameter(GBasicPa.CRS, "EPSG:31467");
		gman = GManager.getMan();
		gman.setRootContext(new DefaultContext<Object>());
		// A fresh MersenneTwister(42) and the registered stream give the same first draw, which
		// shows the stream was seeded with 42.
		Assert.assertEquals(new MersenneTwister(42).nextInt(), URandomService.getURandomService().getGenerator(
				(String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION)).nextInt());
		Assert.assertEquals(CRS.decode("EPSG:31467"), gman.getRootGeography().getCRS());
		// A later manager with another seed leaves the registered stream as it is.
		RandomEngine agentStream = URandomService.getURandomService().getGenerator(
				(String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION));
		// A new manager with seed 7 still gets the same generator object back, so the stream is
		// not replaced or reseeded.
		GManager.reset();
		PmParameterManager.setParameter(GRandomPa.RANDOM_SEED_AGENT_INITIALISATION, 7);
		GManager.getMan();
		Assert.assertSame(agentStream, URandomService.getURandomService().getGenerator(
				(String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION)));
	}

	/**
	 * Gives each test its own folder, deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		GManager.reset();
		PmParameterManager.reset();
	}

	private Point point(double x, double y) {
		return gman.getGeomFactory().createPoint(new Coordinate(x, y));
	}

	@Test
	public void testGetInhabitedArea() {
		// Without a geography name the root geography serves as inhabited area.
		Assert.assertSame(gman.getRootGeography(), gman.getInhabitedArea());
		// With a geography name and a shapefile set, getInhabitedArea builds a separate geography
		// from that file.
		PmParameterManager.setParameter(GBasicPa.INHABITED_AREA_GEOGRAPHY_NAME, "InhabitedArea");
		PmParameterManager.setParameter(GBasicPa.INHABITED_AREAS_SHAPEFILE, "./config/test/shapes/area/testarea.shp");
		Geography<Object> inhabited = gman.getInhabitedArea();
		Assert.assertNotSame(gman.getRootGeography(), inhabited);
		Assert.assertEquals(2, inhabited.size());
		for (Object area : inhabited.getAllObjects())
			Assert.assertTrue(area instanceof GInhabitedArea);
		// A point at x 8.85 falls inside one of the two areas; one at 8.95 falls in none.
		Assert.assertTrue(new WithinQuery<Object>(inhabited, point(8.85, 53.1)).query().iterator().hasNext());
		Assert.assertFalse(new WithinQuery<Object>(inhabited, point(8.95, 53.1)).query().iterator().hasNext());
	}

	@Test
	public void testGetUtmRootGeography() {
		Object early = new Object(), late = new Object();
		// Placed before the UTM geography exists, so it shows existing objects are copied across.
		gman.getRootGeography().move(early, point(8.75, 53.05));
		Geography<Object> utm = gman.getUtmRootGeography();
		Assert.assertEquals(SI.METER, utm.getCRS().getCoordinateSystem().getAxis(0).getUnit());
		// UTM zone 31N (the zone of the point 0/0), values from PROJ's cs2cs.
		Coordinate c = utm.getGeometry(early).getCoordinate();
		Assert.assertEquals(885258.83, c.x, 1);
		Assert.assertEquals(5893304.13, c.y, 1);
		// The root geometry keeps its original coordinates, with tolerance 0.
		Assert.assertEquals(8.75, gman.getRootGeography().getGeometry(early).getCoordinate().x, 0);
		// Objects added to or removed from the root geography later follow in the UTM one.
		gman.getRootGeography().move(late, point(8.8, 53.1));
		Assert.assertNotNull(utm.getGeometry(late));
		gman.getRootGeography().move(late, null);
		Assert.assertNull(utm.getGeometry(late));
		// A root geography in metres is its own UTM geography.
		GManager.reset();
		PmParameterManager.setParameter(GBasicPa.CRS, "EPSG:32632");
		gman = GManager.getMan();
		gman.setRootContext(new DefaultContext<Object>());
		Assert.assertSame(gman.getRootGeography(), gman.getUtmRootGeography());
	}

	@Test
	public void testAfterInitWritesRootGeography() throws Exception {
		File dir = tmp.newFolder();
		// afterInit writes the root geography to shapefiles only when this flag is set, into the
		// folder below.
		PmParameterManager.setParameter(GBasicPa.OUTPUT_ROOT_GEOGRAPHY_SHAPEFILE, Boolean.TRUE);
		PmParameterManager.setParameter(GBasicPa.SHAPEFILE_OUTPUT_FOLDER, dir.getPath());
		Geography<Object> root = gman.getRootGeography();
		GTestAgent agent = new GTestAgent();
		GInhabitedArea area = new GInhabitedArea();
		root.move(agent, point(8.75, 53.05));
		root.move(area, gman.getGeomFactory().toGeometry(new Envelope(8.7, 8.8, 53.0, 53.1)));
		gman.afterInit();
		// One file per layer, named after the class.
		Assert.assertTrue(root.getGeometry(agent).equals(readBack(new File(dir, "GTestUtils$GTestAgent.shp"))));
		Assert.assertTrue(root.getGeometry(area).equals(readBack(new File(dir, "GInhabitedArea.shp"))));
	}

	/** The only geometry of a shapefile. */
	private static Geometry readBack(File file) throws Exception {
		// Reads the first feature's default geometry and asserts that there is no second feature.
		FeatureIterator features = new ShapefileDataStore(file.toURI().toURL()).getFeatureSource().getFeatures().features();
		Geometry geometry = features.next().getDefaultGeometry();
		Assert.assertFalse(features.hasNext());
		return geometry;
	}

	@Test
	public void testCheckParameterSettingConsistency() {
		// runs[0] counts calls of the kept checker and runs[1] counts calls of the removed one.
		final int[] runs = new int[2];
		GimParameterConsistencyChecker kept = () -> runs[0]++, removed = () -> runs[1]++;
		gman.subscribeParameterConsistencyChecker(kept);
		gman.subscribeParameterConsistencyChecker(removed);
		gman.removeParameterConsistencyChecker(removed);
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP, GGroupOrganiser.class);
		gman.checkParameterSettingConsistency();
		// With GGroupOrganiser as group initialiser, the check leaves
		// DISTRIBUTE_AGENTS_AROUND_GROUP at TRUE.
		Assert.assertEquals(Boolean.TRUE, PmParameterManager.getParameter(GMilieuPa.DISTRIBUTE_AGENTS_AROUND_GROUP));
		// Without a group initialiser agents cannot be distributed around groups.
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP, null);
		gman.checkParameterSettingConsistency();
		Assert.assertEquals(Boolean.FALSE, PmParameterManager.getParameter(GMilieuPa.DISTRIBUTE_AGENTS_AROUND_GROUP));
		// The kept checker ran once per check (2 calls), and the removed one never ran.
		Assert.assertArrayEquals(new int[] { 2, 0 }, runs);
		// After a reset a new manager runs without the old checkers.
		GManager.reset();
		Assert.assertNotSame(gman, GManager.getMan());
		GManager.getMan().checkParameterSettingConsistency();
		// The new manager's check did not call the old checker, so its count stays at 2.
		Assert.assertEquals(2, runs[0]);
	}
}
