/*
 * Checks that a population update keeps agent and group counts while matching milieu shares to
 * each market cell's household data, and that initialisation fills milieu contexts from that data.
 * setUp resets the static GManager, parameter manager and Repast run state, sets model parameters
 * and loads the rest through the database XML reader. Every test therefore starts from the same
 * shared static state. Each test then initialises areas, market cells and agents in that order and
 * reads the results back through the market cell contexts and their sub contexts.
 */
package de.selbenor.sesamgim.testing.popUpdate;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.context.GimMilieuContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GDefaultModelInitialiser;
import de.selbenor.sesamgim.init.GimModelInitialiser;
import de.selbenor.sesamgim.init.agent.GGroupAreaAgentInitialiser;
import de.selbenor.sesamgim.init.group.GGroupOrganiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.popdyn.GAgentVariationCalculator;
import de.selbenor.sesamgim.popdyn.GPopulationUpdater;
import de.selbenor.sesamgim.testutils.GTestAgentIs;
import de.selbenor.sesamgim.testutils.GTestUtils;
import de.selbenor.sesamgim.util.GCalendarProvider;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.collections15.BidiMap;
import org.apache.log4j.Logger;
import org.geotools.factory.FactoryNotFoundException;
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
 * Tests the population updater and the initialisation of milieu contexts.
 * 
 */
public class GPopulationUpdaterTest {

	/**
	 * Assigned anew in each test; holds the initialiser whose areas, market cells and agents the
	 * assertions inspect.
	 */
	GimModelInitialiser<GTestUtils.GTestAgent> modelInitialiser;

	/** For logging. */
	private static Logger logger = Logger
			.getLogger(GPopulationUpdaterTest.class);

	/***************************************************************************
	 * Set up tests.
	 *
	 * @throws Exception
	 **************************************************************************/
	@Before
	public void setUp() throws Exception {
		// The managers and the run state are static singletons, so they are reset before every
		// test to keep values set by an earlier test out of this one.
		GManager.reset();
		PmParameterManager.reset();
		RunState.init();
		// A fresh registry with an empty model schedule is installed in the freshly initialised
		// run state.
		ScheduleRegistry sr = new DefaultScheduleRegistry();
		sr.setModelSchedule(new Schedule());
		RunState.getInstance().setScheduleRegistry(sr);
		GManager.getMan().setRootContext(new DefaultContext<Object>());
		// Month 0 is January in Calendar, so START is midnight on 1 January 2010.
		PmParameterManager.setParameter(GBasicPa.START, GCalendarProvider
				.getCalendar(2010, 0, 1, 0, 0, 0));
		PmParameterManager.setParameter(
				GMilieuPa.ALLOW_AGENTS_TO_LEAVE_INHABITED_AREAS, true);
		PmParameterManager.setParameter(
				GMilieuPa.ALLOW_AGENTS_TO_LEAVE_MC_BOUNDARIES,
				true);
		PmParameterManager.setParameter(
				GMilieuPa.DISTRIBUTE_AGENTS_UNIFORMLY_IN_MC, true);
		PmParameterManager.setParameter(GBasicPa.ADD_MC_TO_AREA, true);
		PmParameterManager.setParameter(GInitialisersPa.IS_AGENTS,
				GTestAgentIs.class);
		PmParameterManager.setParameter(
				GInitialisersPa.INITIALISER_AGENTS,
				GGroupAreaAgentInitialiser.class);
		PmParameterManager.setParameter(GBasicPa.AREAS_SHAPEFILE,
				"./config/test/shapes/area/testarea.shp");
		PmParameterManager.setParameter(GBasicPa.MC_SHAPEFILE,
				"./config/test/shapes/mc/mc.shp");
		PmParameterManager.setParameter(
				GMilieuPa.DISTRIBUTE_AGENTS_UNIFORMLY_IN_MC, true);

		// The settings file path is set before the reader is created and its initParameters is
		// called.
		PmParameterManager.setParameter(PmFrameworkPa.DB_SETTINGS_FILE, "./config/param/DBSettings_MySQL3.xml");
		PmDbXmlParameterReader xmlParameterReader = new PmDbXmlParameterReader();
		xmlParameterReader.initParameters();
	}

	@Test
	public void testUpdate() {
		// One agent per household, so agent counts can be compared directly with household counts
		// below.
		PmParameterManager
				.setParameter(GBasicPa.NUM_HH_PER_AGENT,new Integer(1));

		PmParameterManager.setParameter(
				GInitialisersPa.INITIALISER_GROUP,
				GGroupOrganiser.class);
		modelInitialiser = new GDefaultModelInitialiser<GTestUtils.GTestAgent>();
		try {
			modelInitialiser.initAreas();
			modelInitialiser.initMarketCells();
			modelInitialiser.initAgents();
		} catch (FactoryNotFoundException e1) {
		}
		
		// Taken before the update so it can be compared with the count after it.
		int numAgentsBefore = GManager.getMan().getRootContext().size();
		ArrayList<Integer> groupSizesBefore = new ArrayList<Integer>();
		// Group sizes are collected in the iteration order of cells and their sub contexts, and
		// the final list comparison depends on that order.
		for (GimMarketCellContext<?> mc : GManager.getMan().getMarketCellContexts()) {
			for (Object gc : mc.getSubContexts()){
				if (gc instanceof GimGroupContext){
					groupSizesBefore.add(((GimGroupContext<?>)gc).size());
				}
			}
		}
		
		
		
		// Set after initialisation but before the updater is constructed.
		PmParameterManager
				.setParameter(GInitialisersPa.INITALISER_VARIATION_CALCULATOR,
						GAgentVariationCalculator.class);

		GPopulationUpdater<GTestUtils.GTestAgent> updater = new GPopulationUpdater<GTestUtils.GTestAgent>();
		
		Calendar calendar = Calendar.getInstance();
		// Month 1 is February in Calendar, so this is 1 February 2015; the hour, minute and second
		// keep the current time from getInstance.
		calendar.set(2015, 1, 1);
		updater.update(calendar);
		int numAgentsAfter = GManager.getMan().getRootContext().size();
		
		ArrayList<Integer> groupSizesAfter = new ArrayList<Integer>();
		// The size of the MILIEUS parameter map is taken as the number of milieus, with ids 1 to
		// that number.
		int numMilieus = ((BidiMap) PmParameterManager.getParameter(GMilieuPa.MILIEUS)).size();
		for (GimMarketCellContext<?> mc : GManager.getMan().getMarketCellContexts()) {
			
			// Households of all milieus and of household sizes 1 to 5 in this cell on the update
			// date, used as the denominator of each milieu's share.
			int micromNumTotal = 0;
			for (int i = 1; i <= numMilieus; i++) {
				for (int j = 1; j <= 5; j++) {
					micromNumTotal += mc.getNumHouseholds(calendar, i, j);
				}
			}

			
			for (Object c : mc.getSubContexts()){
				if (c instanceof GimGroupContext){
					groupSizesAfter.add(((GimGroupContext<?>)c).size());
				}
				else if (c instanceof GimMilieuContext){
					// Households of this milieu alone, summed over the same five sizes.
					int micromNumMileu = 0;
					for (int j = 1; j <= 5; j++) {
						micromNumMileu += mc.getNumHouseholds(calendar, ((GimMilieuContext<?>) c).getMilieuId(), j);
					}

					// Example: 90 of 400 households gives 0.225; with micromNumTotal 0 the double
					// division yields NaN instead of throwing.
					double micromPercentage = ((double) micromNumMileu) / micromNumTotal;
					// The simulated share is the milieu context's agent count over all agents in
					// the market cell context.
					double simPercentage = ((double) ((GimMilieuContext<?>)c).size()) / mc.size();
					
					if (logger.isDebugEnabled()){
						logger.debug("Percentage of Milieu " + c + " is " + micromPercentage + " in the MicromData");
						logger.debug("Percentage of Milieu " + c + " is " + simPercentage + " in the simulation");
					}
					
					// The tolerance 0.01 is absolute, so a data share of 0.225 accepts any
					// simulated share from 0.215 to 0.235.
					Assert.assertEquals("The percent of each milieu to the whole should be roughly the same as in the MicomData.", micromPercentage, simPercentage, 0.01);
				}
			}

		}

		// List equality is element by element, so every group must keep its size and its position
		// in the iteration order.
		Assert.assertEquals("Number of agents in each group should stay the same", groupSizesBefore, groupSizesAfter);
		Assert.assertEquals("Total number of agents should stay the same", numAgentsBefore, numAgentsAfter);
	}
	
	@Test
	public void testMilieuContextInit() {
		// Same set-up as testUpdate: one agent per household, so each milieu context's size is
		// compared with a household count below.
		PmParameterManager
				.setParameter(GBasicPa.NUM_HH_PER_AGENT,new Integer(1));

		PmParameterManager.setParameter(
				GInitialisersPa.INITIALISER_GROUP,
				GGroupOrganiser.class);
		modelInitialiser = new GDefaultModelInitialiser<GTestUtils.GTestAgent>();
		try {
			modelInitialiser.initAreas();
			modelInitialiser.initMarketCells();
			modelInitialiser.initAgents();
		} catch (FactoryNotFoundException e1) {
		}

		// For each market cell, its milieu sub contexts are counted and their sizes summed.
		for (Context<?> mc : GManager.getMan().getMarketCellContexts()) {
			int numMilieus = 0;
			int numAgentsInMc = 0;
			for (Object c : mc.getSubContexts()){
				if (c instanceof GimMilieuContext){
					numMilieus++;
					int size = ((Context<?>)c).size();
					numAgentsInMc += size; 
					
					logger.warn("Size of milieu " + c + " is: " + size);
				}
			}
			Assert.assertEquals("The market cell context should contain 4 milieu contexts", 4,numMilieus);
			// The sum over milieu contexts must equal the whole cell's size, so no agent may be
			// outside a milieu context or in two of them.
			Assert.assertEquals("Every agent should be contained in a milieu context, i.e. sum of all milieu contexts should be equal to the total number of agents in the mc", mc.size(), numAgentsInMc);
			
			
			for (int i = 1; i <= 4; i++) {
				int numAgentsInMilieu = 0;
				for (int j = 1; j <= 5; j++) {
					// clear() followed by setting only YEAR gives midnight on 1 January 2010 in
					// the default time zone.
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.set(Calendar.YEAR, 2010);
					numAgentsInMilieu += ((GimMarketCellContext<?>) mc).getNumHouseholds(cal, i, j);
				}
				
				for (Object c : mc.getSubContexts()) {
					if (c instanceof GimMilieuContext) {
						// Only the context whose id equals i is checked; with one agent per
						// household its size must equal the household sum exactly.
						if (((GimMilieuContext) c).getMilieuId() == i) {
							Assert.assertEquals("Milieu Context ("+ i+ ") in mc " + mc + " should have " + numAgentsInMilieu + " agents.", numAgentsInMilieu,((GimMilieuContext<?>) c).size());
						}
					}
				}
			}
		}
	}
	


}
