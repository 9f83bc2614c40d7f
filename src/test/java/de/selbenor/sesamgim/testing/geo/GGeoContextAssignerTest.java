/*
 * Tests how area contexts are built from a shapefile and how agents are put into them, working
 * through the singleton GManager and PmParameterManager. setUp gives GManager a fresh root
 * context, sets the shapefile and database parameters, and prepares RunState with a model
 * schedule. Each test then builds the nine area sub-contexts of the root context, sometimes with
 * agents, and checks names, bounds or membership. cleanUp resets GManager, so no root context or
 * areas carry over from one test to the next.
 */
package de.selbenor.sesamgim.testing.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.context.GAreaContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GDefaultModelInitialiser;
import de.selbenor.sesamgim.init.agent.GDbAgentInitialiser;
import de.selbenor.sesamgim.init.agent.GimAgentInitialiseService;
import de.selbenor.sesamgim.init.area.GAreaInitialiser;
import de.selbenor.sesamgim.init.area.GimAreaInitialiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GSqlPa;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections15.IteratorUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;
import repast.simphony.engine.environment.DefaultScheduleRegistry;
import repast.simphony.engine.environment.RunState;
import repast.simphony.engine.schedule.Schedule;
import repast.simphony.query.space.gis.ContainsQuery;
import repast.simphony.space.gis.Geography;

public class GGeoContextAssignerTest {

	/**
	 * Taken from GManager in setUp, right after the new root context is set, so it is the
	 * geography of the current test's root.
	 */
	Geography<Object> geography;

	/**
	 * Ignores the milieu and returns a new agent on each call; testAssignAgentsToContexts names
	 * this class through the IS_AGENTS parameter.
	 */
	public static class GTestAgentInitialiser implements GimAgentInitialiseService<GTestAgent>{
		@Override
		public GTestAgent initAgent(int milieu) {
			return new GTestAgent();
		}
	}
	
	@Before
	public void setUp() throws Exception {
		GManager.getMan().setRootContext(new DefaultContext<Object>());
		PmParameterManager.setParameter(GBasicPa.AREAS_SHAPEFILE, "./config/test/shapes/area/areaShapes04.shp");
		PmParameterManager.setParameter(GBasicPa.INHABITED_AREAS_SHAPEFILE, "./config/test/shapes/area/areaShapes04.shp");
		PmParameterManager.setParameter(GBasicPa.INIT_PARAM_ID, 20);
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_MARKETCELL, null);
		PmParameterManager.setParameter(PmFrameworkPa.DB_SETTINGS_FILE, "./config/param/DBSettings_MySQL3.xml");
		// TBLNAME_INIT_AGENTS is set only after this read, so its value is the last one written.
		new PmDbXmlParameterReader().initParameters();
		PmParameterManager.setParameter(GSqlPa.TBLNAME_INIT_AGENTS, "init_agents");
		this.geography = GManager.getMan().getRootGeography();
		RunState.init();
		RunState.getInstance().setScheduleRegistry(new DefaultScheduleRegistry());
		RunState.getInstance().getScheduleRegistry().setModelSchedule(new Schedule());
	}
	
	@Test
	public void testInitContexts(){
		// An EPSG:25832 copy of areaShapes04.shp (made with GDAL), reprojected into the root geography's WGS 84.
		PmParameterManager.setParameter(GBasicPa.AREAS_SHAPEFILE, "./config/test/shapes/area/areaShapes04_25832.shp");
		GimAreaInitialiser<GTestAgent> aa = new GAreaInitialiser<GTestAgent>();
		aa.initAreaContexts();
		
		// The nine areas of areaShapes04.shp: BETEXTUNG1 names area i "Bezirk i", KREIS_ID (i.5) is added to its id.
		int i = 0;
		// The sub-contexts are expected in shapefile order, so the counter i names the area each
		// one should be.
		for (Context<? extends Object> c : GManager.getMan().getRootContext().getSubContexts()) {
			GAreaContext<?> area = (GAreaContext<?>) c;
			i++;
			// For i = 3 the expected values are "Bezirk 3 (3)", "GAreaContext_3_3.5" and "Bezirk
			// 3".
			Assert.assertEquals("Bezirk " + i + " (" + i + ")", area.toString());
			Assert.assertEquals("GAreaContext_" + i + "_" + i + ".5", area.getId());
			Assert.assertEquals("Bezirk " + i, area.getKreis());
			// where areaShapes04.shp puts area i, within about a metre: the cells of a 3 x 3 grid from (8.7, 53.04)
			Envelope e = geography.getGeometry(area).getEnvelopeInternal();
			// For example, i = 5 gives column (5 - 1) % 3 = 1 and row (5 - 1) / 3 = 1, so x = 8.76
			// and y = 53.07, and the envelope spans 8.76 to 8.82 and 53.07 to 53.10.
			double x = 8.7 + 0.06 * ((i - 1) % 3), y = 53.04 + 0.03 * ((i - 1) / 3);
			Assert.assertEquals(x, e.getMinX(), 1e-5);
			Assert.assertEquals(x + 0.06, e.getMaxX(), 1e-5);
			Assert.assertEquals(y, e.getMinY(), 1e-5);
			Assert.assertEquals(y + 0.03, e.getMaxY(), 1e-5);
		}
		// Without this count, a root context with no sub-contexts would pass the loop unchecked.
		Assert.assertEquals(9, i);
	}
	
	
	@SuppressWarnings("unchecked")
	@Test
	public void testAssignAgentsToContexts() {

		// set parameter for agent initialisation
		GDbAgentInitialiser<GTestAgent> agi = new GDbAgentInitialiser<GTestAgent>();
		PmParameterManager.setParameter(GInitialisersPa.IS_AGENTS, GTestAgentInitialiser.class);
		// Made before the areas, so the initialiser puts them into no area.
		Collection<GTestAgent> agents = agi.initAgents(new GDefaultModelInitialiser<GTestAgent>());

		GimAreaInitialiser<GTestAgent> aa = new GAreaInitialiser<GTestAgent>();
		aa.initAreaContexts();

		// The nine areas made above are empty before the assignment.
		int areas = 0;
		for(Context<? extends Object> c : GManager.getMan().getRootContext().getSubContexts()){
			areas++;
			Assert.assertEquals(IteratorUtils.toArray(c.iterator()).length, 0);
		}
		// Nine empty areas mean every member counted after the assignment was put there by it.
		Assert.assertEquals(9, areas);

		// doing the assignment
		GAreaInitialiser.assignAgentsToAreaContexts(agents);
		
		for(Context<? extends Object> c : GManager.getMan().getRootContext().getSubContexts()){
			// Counts every object in the root geography that lies inside this area's geometry,
			// agents and the area itself alike.
			ContainsQuery<Object> q = new ContainsQuery<Object>(geography, geography.getGeometry(c));
			// The minus one removes the area context, which lies in the same geography and is
			// contained by its own geometry; what is left must equal the number of agents the area
			// holds.
			Assert.assertEquals(IteratorUtils.toArray(q.query().iterator()).length-1, 
					IteratorUtils.toArray(c.iterator()).length);
		}

	}

	/** An agent goes into exactly the areas whose geometry contains it. */
	@Test
	public void testAssignAgentToAreaContext() {
		new GAreaInitialiser<GTestAgent>().initAreaContexts();
		GTestAgent agent = new GTestAgent();
		// This point lies inside area 1's cell, x 8.70 to 8.76 and y 53.04 to 53.07, and in no
		// other cell, so exactly one area should get the agent.
		Point p = GManager.getMan().getGeomFactory().createPoint(new Coordinate(8.715, 53.048));
		geography.move(agent, p);
		GAreaInitialiser.assignAgentsToAreaContexts(Collections.singleton(agent));
		// Checked both ways for each area: an area whose geometry contains the point must hold the
		// agent, and any other area must not.
		for (Context<? extends Object> c : GManager.getMan().getRootContext().getSubContexts())
			Assert.assertEquals(geography.getGeometry(c).contains(p), IteratorUtils.toList(c.iterator()).contains(agent));
	}

	@Test
	public void testMissingShapefile() {
		PmParameterManager.setParameter(GBasicPa.AREAS_SHAPEFILE, "./config/test/shapes/area/missing.shp");
		try {
			new GAreaInitialiser<GTestAgent>().initAreaContexts();
			Assert.fail("missing shapefile accepted");
		} catch (IllegalArgumentException e) {
			// Passing the message as the assertion text shows what was thrown if the wording
			// differs.
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("missing.shp) does not exist"));
		}
		// A failed load must leave the root context with no area sub-contexts.
		Assert.assertFalse(GManager.getMan().getRootContext().getSubContexts().iterator().hasNext());
	}

	@After
	public void cleanUp() throws Exception{
		GManager.reset();
	}
}
