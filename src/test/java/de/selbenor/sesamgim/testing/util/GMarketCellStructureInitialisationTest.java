/*
 * Steps one market cell through simulated time in half-day ticks and checks that its household
 * numbers per milieu stay fixed, including across one population update. setUp resets the static
 * managers and Repast run state, sets the agent class and shapefiles and loads the rest through
 * the database XML reader. The test then initialises areas, market cells and agents, picks a
 * market cell and reads household numbers for a calendar it advances itself.
 */
package de.selbenor.sesamgim.testing.util;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GDefaultModelInitialiser;
import de.selbenor.sesamgim.init.GimModelInitialiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.popdyn.GPopulationUpdater;
import de.selbenor.sesamgim.testutils.GTestAgentIs;
import de.selbenor.sesamgim.testutils.GTestUtils;

import java.util.Calendar;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.DefaultContext;
import repast.simphony.engine.environment.DefaultScheduleRegistry;
import repast.simphony.engine.environment.RunState;
import repast.simphony.engine.environment.ScheduleRegistry;
import repast.simphony.engine.schedule.Schedule;

/**
 * Test for the market cell structure after initialisation and a population update.
 * 
 */
public class GMarketCellStructureInitialisationTest {

	/**
	 * Set by the test before areas, market cells and agents are initialised.
	 */
	GimModelInitialiser<GTestUtils.GTestAgent> modelInitialiser;

	/**
	 * 100 iterations of 12 hours each cover 50 days of simulated time.
	 */
	static final int END_TICK = 100;

	/***************************************************************************
	 * Set up tests.
	 * 
	 * @throws Exception
	 **************************************************************************/
	@Before
	public void setUp() throws Exception {
		// ensure a clean set up
		GManager.reset();
		// The parameter manager and the run state are static, so they are reset to keep values
		// from other tests out of this one.
		PmParameterManager.reset();
		RunState.init();
		ScheduleRegistry sr = new DefaultScheduleRegistry();
		sr.setModelSchedule(new Schedule());
		RunState.getInstance().setScheduleRegistry(sr);
		GManager.getMan().setRootContext(new DefaultContext<Object>());

		PmParameterManager.setParameter(GInitialisersPa.IS_AGENTS,
				GTestAgentIs.class);
		PmParameterManager.setParameter(GBasicPa.ADD_MC_TO_AREA, true);
		PmParameterManager.setParameter(GBasicPa.AREAS_SHAPEFILE,
				"./config/test/shapes/area/StatistischeBezirke/Stat_Bezirke.shp");
		PmParameterManager.setParameter(GBasicPa.MC_SHAPEFILE, "./config/test/shapes/mc/mc.shp");

		// The settings file path is set before the reader is created and run.
		PmParameterManager.setParameter(PmFrameworkPa.DB_SETTINGS_FILE, "./config/param/DBSettings_MySQL3.xml");
		PmDbXmlParameterReader xmlParameterReader = new PmDbXmlParameterReader();
		xmlParameterReader.initParameters();
	}

	/***************************************************************************
	 * Tear down done test.
	 * 
	 * @throws Exception
	 **************************************************************************/
	@After
	public void tearDown() throws Exception {
		// nothing to do here
	}

	/***************************************************************************
	 * The household numbers of a market cell over 50 days from START, with a
	 * population update at tick 19 that leaves them as they are.
	 **************************************************************************/
	@Test
	public void testGetHHDateIntInt() {
		// Ten households per agent, with groups forced to a size of 20 agents.
		PmParameterManager
				.setParameter(GBasicPa.NUM_HH_PER_AGENT,new Integer(10));
		PmParameterManager.setParameter(GMilieuPa.GROUP_FORCE_SIZE, Boolean.TRUE);
		PmParameterManager.setParameter(GMilieuPa.GROUP_SIZE, new Integer(20));

		modelInitialiser = new GDefaultModelInitialiser<GTestUtils.GTestAgent>();
		modelInitialiser.initAreas();
		modelInitialiser.initMarketCells();
		modelInitialiser.initAgents();
		// The last of the four market cells, MC4.
		GimMarketCellContext<GTestUtils.GTestAgent> marketCell = null;
		// The loop keeps only the last context, so marketCell is whichever cell the iteration
		// yields last.
		for (GimMarketCellContext<?> mc : GManager.getMan().getMarketCellContexts())
			marketCell = (GimMarketCellContext<GTestUtils.GTestAgent>) mc;
		GPopulationUpdater<GTestUtils.GTestAgent> gPopulationUpdater = new GPopulationUpdater<GTestUtils.GTestAgent>();
		// Cloning keeps cal.add from changing the Calendar object returned for START.
		Calendar cal = (Calendar) ((Calendar) PmParameterManager
				.getParameter(GBasicPa.START)).clone();
		// The sums are asserted at tick 1 and at every twentieth tick, so tick 20 is the first
		// check after the update at tick 19.
		for (int tick = 1; tick <= END_TICK; tick++) {
			// Milieu j is stored at index j - 1, summed over household sizes 1 to 5.
			int[] sumMilieuHHs = new int[4];
			for (int j = 1; j <= 4; j++)
				for (int k = 1; k <= 5 ; k++)
					sumMilieuHHs[j - 1] += marketCell.getNumHouseholds(cal, j, k);
			// At tick 19, cal is START plus 18 half days, that is 9 days; this tick's sums were
			// read before the update runs.
			if (tick == 19)
				gPopulationUpdater.update(cal);
			// January and February 2010 read as 2009: 400 households in milieus 1 to 4.
			if (tick == 1 || tick % 20 == 0)
				Assert.assertArrayEquals(cal.getTime().toString(), new int[] { 100, 90, 70, 140 }, sumMilieuHHs);
			// 720 minutes, half a day per tick; at tick 100 the sums are read at START plus 99
			// half days, 49.5 days.
			cal.add(Calendar.MINUTE, 12 * 60);
		}
	}
}
