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
import de.selbenor.sesamgim.testutils.GTestAgentIs;
import de.selbenor.sesamgim.testutils.GTestUtils;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.geotools.factory.FactoryNotFoundException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;
import repast.simphony.engine.environment.DefaultScheduleRegistry;
import repast.simphony.engine.environment.RunState;
import repast.simphony.engine.environment.ScheduleRegistry;
import repast.simphony.engine.schedule.Schedule;

/**
 * Test for the market cell structure.
 * 
 */
public class GMarketCellStructureTest {

	GimModelInitialiser<GTestUtils.GTestAgent> modelInitialiser;

	/** For logging. */
	private static Logger logger = Logger
			.getLogger(GMarketCellStructureTest.class);

	/**
	 * 1000 daily steps, roughly 2.7 years after START.
	 */
	static final int END_TICK = 1000;

	/***************************************************************************
	 * Set up tests.
	 * 
	 * @throws Exception
	 **************************************************************************/
	@Before
	public void setUp() throws Exception {
		// ensure a clean set up
		GManager.reset();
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
				"./config/test/shapes/area/testarea.shp");
		PmParameterManager.setParameter(GBasicPa.MC_SHAPEFILE, "./config/test/shapes/mc/mc.shp");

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
	 * Logs the household numbers of the first market cell day by day.
	 **************************************************************************/
	@Test
	public void testGetHHDateIntInt() {
		PmParameterManager
				.setParameter(GBasicPa.NUM_HH_PER_AGENT,new Integer(1));

		modelInitialiser = new GDefaultModelInitialiser<GTestUtils.GTestAgent>();
		try {
			modelInitialiser.initAreas();
			modelInitialiser.initMarketCells();
			modelInitialiser.initAgents();
		} catch (FactoryNotFoundException e1) {
		}
		
		// Only the first market cell is examined. next() throws NoSuchElementException if there is
		// none.
		Context<?> mc = GManager.getMan()
				.getMarketCellContexts().iterator().next();
		// The test has no assertion. It only fails on an exception, and if the cell is not a
		// GimMarketCellContext nothing is logged.
		if (mc instanceof GimMarketCellContext<?>) {
			GimMarketCellContext<GTestUtils.GTestAgent> marketCell = (GimMarketCellContext<GTestUtils.GTestAgent>) mc;
			// Cloned before being advanced, so the loop's changes stay on this copy.
			Calendar cal = (Calendar) ((Calendar) PmParameterManager
					.getParameter(GBasicPa.START)).clone();
			for (int i = 0; i < END_TICK; i++) {
				// The date is advanced before the first read, so the first logged day is START
				// plus one day.
				cal.add(Calendar.DATE, 1);
				int sum = 0;
				// Milieu ids run from 1 to the milieu count, and the second index from 1 to 5,
				// giving the cell's total households for that day.
				for (int j = 1; j <= ((GimMilieuKeyMap) PmParameterManager
						.getParameter(GMilieuPa.MILIEUS)).size(); j++)
					for (int k = 1; k <= 5; k++) {
						sum += marketCell.getNumHouseholds(cal, j, k);
					}
				logger.info(marketCell + ": " + sum + "  (" + cal.getTime()
						+ ")");
			}
		}
	}
}
