package de.selbenor.sesamgim.testing.init.agent;

import static de.selbenor.sesamgim.testutils.GTestModel.holds;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GAreaAgentInitialiser;
import de.selbenor.sesamgim.init.agent.GFileAgentInitialiser;
import de.selbenor.sesamgim.init.agent.GGroupAreaAgentInitialiser;
import de.selbenor.sesamgim.init.group.GGroupOrganiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.testutils.GTestModel;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.Context;
import repast.simphony.space.gis.Geography;

/**
 * The agent initialisers on the test data (400 households per cell at START, 10 per agent).
 */
public class GAgentInitialisersTest {

	Geography<Object> geo;

	@Before
	public void setUp() {
		GTestModel.reset();
		geo = GManager.getMan().getRootGeography();
	}

	static Collection<GimMarketCellContext<?>> cells() {
		Collection<GimMarketCellContext<?>> cells = GManager.getMan().getMarketCellContexts();
		Assert.assertEquals(4, cells.size());
		return cells;
	}

	/** Agents per milieu of cell MC1..MC4 (index 0..3). */
	static int[][] milieuSizes() {
		int[][] sizes = new int[4][4];
		for (GimMarketCellContext<?> mc : cells())
			for (int m = 0; m < 4; m++)
				sizes[mc.getMZ_ID().charAt(2) - '1'][m] = mc.getMilieu(m + 1).size();
		return sizes;
	}

	/** Job 9: a cell's households per milieu / 10 agents, each placed inside the cell. */
	@Test
	public void areaAgentsPerCell() {
		GTestModel.init(GAreaAgentInitialiser.class);
		Assert.assertArrayEquals(new int[][] { { 14, 10, 9, 7 }, { 7, 14, 10, 9 }, { 9, 7, 14, 10 }, { 10, 9, 7, 14 } },
				milieuSizes());
		for (GimMarketCellContext<?> mc : cells())
			for (Object a : mc)
				Assert.assertTrue(geo.getGeometry(mc).intersects(geo.getGeometry(a)));
	}

	/** Agents that may leave their area but not their cell are placed inside the cell. */
	@Test
	public void areaAgentsMayLeaveTheAreaNotTheCell() {
		PmParameterManager.setParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_AREA_BOUNDARIES, true);
		GTestModel.init(GAreaAgentInitialiser.class);
		for (GimMarketCellContext<?> mc : cells())
			for (Object a : mc)
				Assert.assertTrue(geo.getGeometry(mc).intersects(geo.getGeometry(a)));
	}

	/**
	 * adaptMilieuSums: GROUP_FORCE_SIZE cuts the 40 agents of a cell to 30 (GROUP_SIZE 15). Each milieu
	 * loses its share of the 10 rounded down, the largest remainders one more (the lower milieu on a tie).
	 */
	@Test
	public void forcedGroupSize() {
		PmParameterManager.setParameter(GMilieuPa.GROUP_FORCE_SIZE, true);
		PmParameterManager.setParameter(GMilieuPa.GROUP_SIZE, 15);
		GTestModel.init(GAreaAgentInitialiser.class);
		Assert.assertArrayEquals(new int[][] { { 10, 8, 7, 5 }, { 5, 10, 8, 7 }, { 7, 5, 10, 8 }, { 7, 7, 5, 11 } },
				milieuSizes());
	}

	/** Job 9 with GROUP_POSITION_RADIUS: the groups of a cell lie on a circle of that radius. */
	@Test
	public void groupsOnRadius() {
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP, GGroupOrganiser.class);
		PmParameterManager.setParameter(GBasicPa.GROUP_POSITION_RADIUS, 0.005f);
		GTestModel.init(GGroupAreaAgentInitialiser.class);
		for (GimMarketCellContext<?> mc : cells()) {
			List<Point> centres = new ArrayList<Point>();
			for (Context<?> gc : mc.getSubContexts())
				if (gc instanceof GimGroupContext)
					centres.add(((GimGroupContext<?>) gc).getGeoCentre());
			Assert.assertEquals(4, centres.size());
			Point centre = GManager.getMan().getGeomFactory().createMultiPoint(centres.toArray(new Point[4])).getCentroid();
			Assert.assertEquals(0, geo.getGeometry(mc).distance(centre), 1e-5);
			for (Point p : centres)
				Assert.assertEquals(0.005, p.distance(centre), 1e-5);
		}
	}

	/** Job 10: groups of GROUP_SIZE agents of one cell, the agents around their group's centre. */
	@Test
	public void groupAgentsAroundGroup() {
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP, GGroupOrganiser.class);
		PmParameterManager.setParameter(GMilieuPa.STD_DEV_PLACE_AGENTS, 0.001);
		List<GimGroupContext<GTestAgent>> groups = GTestModel.init(GGroupAreaAgentInitialiser.class).getGroupContexts();
		Assert.assertEquals(16, groups.size());
		for (GimGroupContext<GTestAgent> gc : groups) {
			Assert.assertEquals(10, gc.size());
			for (GTestAgent a : gc) {
				Assert.assertSame(gc, a.getGroupContext());
				Assert.assertTrue(holds(gc.getMc(), a));
				Assert.assertEquals(0, gc.getGeoCentre().distance(geo.getGeometry(a)), 0.002);
			}
		}
	}

	/** Job 13: agents of config/test/agents.csv at their position, in their cell, else area, else root only. */
	@Test
	public void fileAgentsAssigned() {
		PmParameterManager.setParameter(GBasicPa.AGENT_POS_FILENAME, "./config/test/agents.csv");
		GTestModel.init(GFileAgentInitialiser.class);
		Context<Object> root = GManager.getMan().getRootContext();
		int agents = 0;
		for (Object o : root.getObjects(GTestAgent.class)) {
			int m = ((GTestAgent) o).getMilieuGroup(), holders = 0;
			Assert.assertEquals(new Coordinate(new double[] { 8.75, 8.85, 8.95 }[m - 2], m == 2 ? 53.055 : 53.08),
					geo.getGeometry(o).getCoordinate());
			for (Context<?> area : root.getSubContexts())
				if (holds(area, o)) {
					holders++;
					for (Context<?> mc : area.getSubContexts())
						holders += holds(mc, o) ? 1 : 0;
				}
			// milieu 2 lies in MC1 (and its area), 3 in an area only, 4 outside the areas
			Assert.assertEquals(4 - m, holders);
			agents++;
		}
		Assert.assertEquals(3, agents);
	}
}
