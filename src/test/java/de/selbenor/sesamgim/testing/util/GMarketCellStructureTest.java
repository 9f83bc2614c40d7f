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
import de.selbenor.sesamgim.util.GCalendarProvider;
import de.selbenor.sesamgim.util.GMarketCellStructure;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.geotools.factory.FactoryNotFoundException;
import org.junit.After;
import org.junit.Assert;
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
			modelInitialiser.initAll();
		} catch (FactoryNotFoundException e1) {
		}
		
		// Only the first market cell is examined. next() throws NoSuchElementException if there is
		// none.
		Context<?> mc = GManager.getMan()
				.getMarketCellContexts().iterator().next();
		// If the cell is not a GimMarketCellContext nothing is logged or checked.
		if (mc instanceof GimMarketCellContext<?>) {
			GimMarketCellContext<GTestUtils.GTestAgent> marketCell = (GimMarketCellContext<GTestUtils.GTestAgent>) mc;
			// One agent per household of the cell's 400 at START.
			Assert.assertEquals(400, marketCell.size());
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
				// Every cell holds 400 households in each support year; rounding each of the 20
				// interpolated numbers may lose a few.
				Assert.assertEquals(400, sum, 5);
			}
		}
	}

	/***************************************************************************
	 * Household numbers of a support year and interpolated for a date, the
	 * dominant milieu and the average.
	 **************************************************************************/
	@Test
	public void testStructure() {
		GMarketCellStructure structure = new GMarketCellStructure();
		// milieu 1, size 1 grows by 10 a year: 10, 40, 90, 140 in 2007, 2010, 2015, 2020
		for (int year : new int[] { 2007, 2010, 2015, 2020 })
			structure.setHH(year, 1, 1, 10 * (year - 2006));
		structure.setHH(2010, 3, 2, 50);
		Assert.assertEquals(90, structure.getHH(2015, 1, 1));
		Assert.assertEquals(50, structure.getHH(2010, 3, 2));
		// A date in year Y stands for Y - 1 plus the part of Y gone by: 2 July 2012 is 2011.5.
		Assert.assertEquals(55, structure.getHH(GCalendarProvider.getCalendar(2012, 6, 2, 0, 0, 0), 1, 1));
		try {
			structure.getHH(2011, 1, 1);
			Assert.fail("2011 is no support year");
		} catch (IllegalArgumentException e) {
		}
		// 0-based index of the milieu with most households
		Assert.assertEquals(2, structure.getDominantMilieu(2010));
		Assert.assertEquals(0, structure.getDominantMilieu(2015));
		// 20 one-person households in the 4 milieus x 5 sizes
		GMarketCellStructure singles = new GMarketCellStructure();
		singles.setHH(2010, 2, 1, 20);
		Assert.assertEquals(1.0, singles.getAverrageHHSize(2010), 1e-9);
	}
}
