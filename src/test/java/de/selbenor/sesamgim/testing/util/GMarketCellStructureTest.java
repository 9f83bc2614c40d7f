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
import de.selbenor.sesamgim.testutils.GTestAgentIs;
import de.selbenor.sesamgim.testutils.GTestUtils;
import de.selbenor.sesamgim.util.GCalendarProvider;
import de.selbenor.sesamgim.util.GMarketCellStructure;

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
 * Test for the market cell structure.
 * 
 */
public class GMarketCellStructureTest {

	GimModelInitialiser<GTestUtils.GTestAgent> modelInitialiser;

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
	 * Household numbers of the first market cell (MC1) on a date: interpolated
	 * between the support years, on the line through 2007 and 2010 before 2007
	 * and on the line through 2015 and 2020 after 2020.
	 **************************************************************************/
	@Test
	public void testGetHHDateIntInt() {
		PmParameterManager
				.setParameter(GBasicPa.NUM_HH_PER_AGENT,new Integer(1));

		modelInitialiser = new GDefaultModelInitialiser<GTestUtils.GTestAgent>();
		modelInitialiser.initAll();

		GimMarketCellContext<?> marketCell = GManager.getMan()
				.getMarketCellContexts().iterator().next();
		// One agent per household of the cell's 400 at START.
		Assert.assertEquals(400, marketCell.size());
		// Milieu 1, size 1 has 40, 43, 48, 53 and milieu 4, size 3 has 16, 13, 8, 3
		// households in 2007, 2010, 2015, 2020. 31 December of year Y stands for Y.
		int[][] expected = { { 2005, 38, 18 }, { 2012, 45, 11 }, { 2022, 55, 1 } };
		for (int[] e : expected) {
			Calendar cal = GCalendarProvider.getCalendar(e[0], 11, 31, 0, 0, 0);
			Assert.assertEquals("" + e[0], e[1], marketCell.getNumHouseholds(cal, 1, 1));
			Assert.assertEquals("" + e[0], e[2], marketCell.getNumHouseholds(cal, 4, 3));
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
		// 40 households of one person and 50 of two: 140 persons in 90 households
		Assert.assertEquals(140.0 / 90, structure.getAverrageHHSize(2010), 1e-9);
		// 20 one-person households in the 4 milieus x 5 sizes
		GMarketCellStructure singles = new GMarketCellStructure();
		singles.setHH(2010, 2, 1, 20);
		Assert.assertEquals(1.0, singles.getAverrageHHSize(2010), 1e-9);
	}
}
