/*
 * Builds a market cell context at the origin under a fresh root context and a GGroupOrganiser for
 * milieus of 10, 2 and 17 households with group size 5. The test then hands 29 agents to the
 * organiser and checks for six group contexts of at most five agents that together hold all 29.
 * setUp sets parameters, the random distribution and the Repast run state before building any
 * context, and sets GROUP_SIZE and NUM_HH_PER_AGENT before constructing the organiser.
 * initGroupContexts runs before any getGroupContext.
 */
package de.selbenor.sesamgim.testing.init.group;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GAreaContext;
import de.selbenor.sesamgim.context.GMarketCellContext;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.group.GDefaultGroupInitialiseService;
import de.selbenor.sesamgim.init.group.GGroupOrganiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GRandomPa;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;
import de.selbenor.uranus.core.URandomService;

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
 * <p>This class tests the functions of the GroupOrganiser of agent groups within
 * a market cell context. Each group should consist of one agent per household.
 * </p>
 * @see de.selbenor.sesamgim.init.group.GGroupOrganiser
 */
public class GGroupOrganiserTest {

	GGroupOrganiser<GTestAgent> go;
	GimMarketCellContext<GTestAgent> mc;
	/**
	 * Summed in setUp; JUnit 4 makes a new instance per test method, so it starts at 0 each time.
	 */
	int numHHs = 0;
	
	@Before
	public void setUp() throws Exception {
		// Replaced by 1 before the organiser is constructed; only the steps in between see 10.
		PmParameterManager.setParameter(GBasicPa.NUM_HH_PER_AGENT, new Integer(10));
		PmParameterManager.setParameter(GBasicPa.INHABITED_AREA_GEOGRAPHY_NAME ,null);
		
		URandomService randomService = URandomService.getURandomService();
		String distName =  (String) PmParameterManager.getParameter(GRandomPa.RANDOM_DIST_AGENT_INITIALISATION);
		// Registers the uniform distribution under the name from RANDOM_DIST_AGENT_INITIALISATION,
		// drawing from the stream named in RANDOM_STREAM_AGENT_INITIALISATION.
		randomService.registerDistribution(
				randomService.getNewUniformDistribution(
				randomService.getGenerator((String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION))), distName);
					
		// 10 + 2 + 17 = 29 households; the test creates one agent for each.
		int[] milieuSums = {10,2,17}; 
		for (int i=0;i<milieuSums.length;i++)
			numHHs += milieuSums[i];

		// Gives RunState a schedule registry with an empty Schedule before any context is created.
		RunState.init();
		ScheduleRegistry sr = new DefaultScheduleRegistry();
		sr.setModelSchedule(new Schedule());
		RunState.getInstance().setScheduleRegistry(sr);
			
		Point loc = GManager.getMan().getGeomFactory().createPoint(new Coordinate(0,0));
		Context<Object> context = new DefaultContext<Object>();
		GManager.getMan().setRootContext(context);
		// Result discarded; called after the root context is set and before the market cell
		// context is built.
		GManager.getMan().getRootGeography();
		mc = new GMarketCellContext<GTestAgent>(new GAreaContext(context), "TestMC");
		mc.setLocation(loc);
    PmParameterManager.setParameter(GMilieuPa.GROUP_SIZE,new Integer(5));
    PmParameterManager.setParameter(GBasicPa.NUM_HH_PER_AGENT,new Integer(1));
		go = new GGroupOrganiser<GTestAgent>(milieuSums,new GDefaultGroupInitialiseService<GTestAgent>());
	}

	/**
	 * <p>Test whether the GroupOrganiser works for a normal given configuration of
	 * actual number of household agents per agent in the model, the desired group size
	 * and a configured household size.</p>
	 * @see de.selbenor.sesamgim.init.group.GGroupOrganiser#getGroupContext
	 */
	@Test
	public final void testGetGroupIndex() {
		// The agents themselves are not kept; they are checked only through the group contexts'
		// sizes.
		this.go.initGroupContexts(this.mc);
		for (int i = 0; i < this.numHHs; i++) {
			GTestAgent agent = new GTestAgent();
			agent.setGroupContext(this.go.getGroupContext(agent));
		}

		int gcCounter = 0;
		for (Context c: this.mc.getSubContexts())
			gcCounter++;
		Assert.assertEquals("The market cell context should contain ceil((29)/5) = 6 group contexts", 6, gcCounter);

		int sum = 0;
		for (Object o: this.mc.getSubContexts()) {
			GimGroupContext<GTestAgent> nc = (GimGroupContext<GTestAgent>) o;
			Assert.assertTrue("No group context should contain more than 5 agents", 5 >= nc.size());
			sum += nc.size();
		}
		Assert.assertEquals("Every agent should be contained in a group context, i.e. sum should be 29", this.numHHs, sum);
	}

	@After
	public void tearDown() throws Exception {
		// Only the fields are cleared; parameters set in PmParameterManager and the GManager root
		// context stay as setUp left them.
		this.mc = null;
		this.go = null;
	}

}
