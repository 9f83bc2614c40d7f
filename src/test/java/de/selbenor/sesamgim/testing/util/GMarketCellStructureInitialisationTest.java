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
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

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
 * Test for the market cell structure after initialisation and a population update.
 * 
 */
public class GMarketCellStructureInitialisationTest {

	GimModelInitialiser<GTestUtils.GTestAgent> modelInitialiser;

	/** For logging. */
	private static Logger logger = Logger
			.getLogger(GMarketCellStructureTest.class);

	/**
	 * 100 iterations of 12 hours each, which matches TICKS_PER_DAY, cover 50 days of simulated
	 * time plus any skips from the season wrap below.
	 */
	static final int END_TICK = 100;
	static final int TICKS_PER_DAY = 2;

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
				"./config/test/shapes/area/StatistischeBezirke/Stat_Bezirke.shp");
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
	 * Compares the household numbers of a market cell over time with the
	 * number of agents, with a population update at tick 19.
	 **************************************************************************/
	@Test
	public void testGetHHDateIntInt() {
		PmParameterManager
				.setParameter(GBasicPa.NUM_HH_PER_AGENT,new Integer(10));
		PmParameterManager.setParameter(GMilieuPa.GROUP_FORCE_SIZE, Boolean.TRUE);
		PmParameterManager.setParameter(GMilieuPa.GROUP_SIZE, new Integer(20));

		modelInitialiser = new GDefaultModelInitialiser<GTestUtils.GTestAgent>();
		try {
			modelInitialiser.initAreas();
			modelInitialiser.initMarketCells();
			modelInitialiser.initAgents();
		} catch (FactoryNotFoundException e1) {
		}
		Iterator<GimMarketCellContext<?>> mcIterator = GManager.getMan()
				.getMarketCellContexts().iterator();
			// next() throws NoSuchElementException if no market cell was initialised.
			Context<?> mc = mcIterator.next();
			int no =1;
			// pick the 23rd market cell, or the last one if there are fewer
			while (mcIterator.hasNext() && no < 23) {
				no++;
				mc=mcIterator.next();				
			}
			if (mc instanceof GimMarketCellContext<?>) {
				GimMarketCellContext<GTestUtils.GTestAgent> marketCell = (GimMarketCellContext<GTestUtils.GTestAgent>) mc;				
				GPopulationUpdater<GTestUtils.GTestAgent> gPopulationUpdater = new GPopulationUpdater<GTestUtils.GTestAgent>();				
				// Cloned before being advanced, so the loop's changes stay on this copy.
				Calendar cal = (Calendar) ((Calendar) PmParameterManager
						.getParameter(GBasicPa.START)).clone();
				int tick = 1;
				/* Count the households or agents. */
				int sumHHs = 0;
				int[] sumMilieuHHs = new int[((GimMilieuKeyMap) PmParameterManager
						.getParameter(GMilieuPa.MILIEUS)).size()];
				int sumAgents = 0;
				// A set, so an agent returned more than once by the iterator is counted once.
				HashSet<GTestUtils.GTestAgent> aSet = new HashSet<GTestUtils.GTestAgent>();
				int[] sumsAgents = new int[((GimMilieuKeyMap) PmParameterManager
						.getParameter(GMilieuPa.MILIEUS)).size()];
				
				for (int i = 0; i < END_TICK; i++) {
					// Fractional year, e.g. day 182 of a 365-day year in 2010 gives about
					// 2010.4986.
					double year = cal.get(Calendar.YEAR)
							+ (double) cal.get(Calendar.DAY_OF_YEAR)
							/ cal.getActualMaximum(Calendar.DAY_OF_YEAR);
					sumHHs = 0;
					for (int j = 1; j <= ((GimMilieuKeyMap) PmParameterManager
							.getParameter(GMilieuPa.MILIEUS)).size(); j++) {
						sumMilieuHHs[j - 1] = 0;
						
						for (int k = 1; k <= 5 ; k++) {
							sumHHs += marketCell.getNumHouseholds(cal, j,
									k);
							sumMilieuHHs[j - 1] += marketCell
									.getNumHouseholds(cal, j, k);
						}
					}
					Iterator<GTestUtils.GTestAgent> agentIterator = marketCell
							.iterator();
					aSet.clear();
					while (agentIterator.hasNext()) {
						GTestUtils.GTestAgent a = agentIterator.next();
						aSet.add(a);
					}
					sumAgents = 0;
					for (int j = 1; j <= ((GimMilieuKeyMap) PmParameterManager
							.getParameter(GMilieuPa.MILIEUS)).size(); j++) {
						sumsAgents[j - 1] = 0;
					}
					for (GTestUtils.GTestAgent sa : aSet) {
						sumAgents++;
						// Milieu groups are 1-based. A group of 0 or above the milieu count throws
						// ArrayIndexOutOfBoundsException.
						sumsAgents[sa.getMilieuGroup() - 1]++;
					}
					
					logger.info(marketCell + "> [Microm]: " + sumHHs + "  ("
							+ cal.getTime() + ")");
					
					// update
					if (tick == 19) {		
						// The counts above were taken before this update, so the first post-update
						// counts are those checked at tick 20.
						gPopulationUpdater.update(cal);
					}
						
					if (tick == 1 || tick % 20 == 0) {
						logger.info(marketCell + "> [Microm] - " + tick + " / "
								+ year + ": " + (40.0f * sumHHs / sumHHs)
								+ ": " + (40.0f * sumMilieuHHs[0] / sumHHs)
								+ ": " + (40.0f * sumMilieuHHs[1] / sumHHs)
								+ ": " + (40.0f * sumMilieuHHs[2] / sumHHs)
								+ ": " + (40.0f * sumMilieuHHs[3] / sumHHs));
						logger.info(marketCell + "> [Popula] - " + tick
								+ " / " + year + ": " + ((float) sumAgents)
								+ ": " + sumsAgents[0] + ": "
								+ sumsAgents[1] + ": " + sumsAgents[2]
								+ ": " + sumsAgents[3]);
						// Checked at tick 1 and at every 20th tick, so the total must stay 40
						// across the update at tick 19.
						Assert.assertEquals(40,sumAgents);
						
						
					}
					tick++;

					// Advances 12 hours, i.e. two ticks per day.
					cal.add(Calendar.MINUTE, 12 * 60);
					// Months are zero-based: on reaching October, the calendar jumps to 1 May of
					// the next year, so only May to September is visited.
					if (cal.get((Calendar.MONTH)) == 9 )
						cal.set(cal.get(Calendar.YEAR)+1, 4, 1);
					
				}
			}
		}
}
