package de.selbenor.sesamgim.testing.init.agent;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GDbAgentInitialiser;
import de.selbenor.sesamgim.init.group.GGroupOrganiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.testutils.GTestModel;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;

import org.junit.Assert;
import org.junit.Test;

import repast.simphony.space.gis.Geography;

/**
 * Job 12 in a JVM of its own, so that no other initialiser has set up the random streams before.
 */
public class GDbAgentInitialiserTest {

	/**
	 * Agents of init_agents id 20 in groups; the six inside cells in groups of their cell, at its centroid; the
	 * groups outside every cell under the area at whose centroid they are.
	 */
	@Test
	public void agentsInGroupsOfCells() {
		GTestModel.reset();
		PmParameterManager.setParameter(GBasicPa.INIT_PARAM_ID, 20);
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP, GGroupOrganiser.class);
		Geography<Object> geo = GManager.getMan().getRootGeography();
		int agents = 0, inCells = 0;
		for (GimGroupContext<GTestAgent> gc : GTestModel.init(GDbAgentInitialiser.class).getGroupContexts())
			for (GTestAgent a : gc) {
				agents++;
				Assert.assertSame(gc, a.getGroupContext());
				GimMarketCellContext<GTestAgent> mc = GDbAgentInitialiser.identifyMc(a);
				Assert.assertSame(mc, gc.getMc());
				if (mc != null) {
					inCells++;
					Assert.assertTrue(GTestModel.holds(mc, a));
					Assert.assertEquals(geo.getGeometry(mc).getCentroid(), geo.getGeometry(gc));
				} else
					Assert.assertTrue(GTestModel.holds(GDbAgentInitialiser.identifyAc(gc).getSubContexts(), gc));
			}
		Assert.assertEquals(18, agents);
		Assert.assertEquals(6, inCells);
	}

	/** Without groups an agent is in its cell and its area, or in its area and no cell when outside every cell. */
	@Test
	public void agentsWithoutGroups() {
		GTestModel.reset();
		PmParameterManager.setParameter(GBasicPa.INIT_PARAM_ID, 20);
		GTestModel.init(GDbAgentInitialiser.class);
		int agents = 0, inCells = 0;
		for (Object o : GManager.getMan().getRootContext().getObjects(GTestAgent.class)) {
			GTestAgent a = (GTestAgent) o;
			agents++;
			GimAreaContext<GTestAgent> area = GDbAgentInitialiser.identifyAc(a);
			Assert.assertTrue(GTestModel.holds(area, a));
			for (Object mc : area.getSubContexts())
				if (GTestModel.holds((Iterable<?>) mc, a)) {
					Assert.assertSame(GDbAgentInitialiser.identifyMc(a), mc);
					inCells++;
				}
		}
		Assert.assertEquals(18, agents);
		Assert.assertEquals(6, inCells);
	}
}
