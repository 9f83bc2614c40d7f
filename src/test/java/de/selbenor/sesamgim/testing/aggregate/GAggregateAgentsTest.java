/*
 * Tests agent aggregation. GAggregateAgents pairs agents by weighted dissimilarity providers, here
 * only geographic distance, and merges each pair into one survivor. The merge updates the context,
 * the network, the root geography and area membership, and the matching is read back from the
 * aggregate_matching table. GGeographyAggregator's geometry and area handling is also tested on
 * its own, as is the abort when a stored matching cannot be read. setUp resets the shared managers
 * and reads database-backed parameters, so the tests need the MySQL database named in the settings
 * file.
 */
package de.selbenor.sesamgim.testing.aggregate;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import de.selbenor.more.basic.edge.MoreEdge;
import de.selbenor.more.basic.network.MDirectedNetwork;
import de.selbenor.more.building.edge.MDefaultEdgeFactory;
import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.aggregate.GAggregateAgents;
import de.selbenor.sesamgim.aggregate.GGeographyAggregator;
import de.selbenor.sesamgim.aggregate.GGeographyDissimilarityProvider;
import de.selbenor.sesamgim.aggregate.GimAgentDissimilarityProvider;
import de.selbenor.sesamgim.aggregate.GimAgentPropertyAggregator;
import de.selbenor.sesamgim.context.GAreaContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.param.GAggregatePa;
import de.selbenor.sesamgim.param.GSqlPa;
import de.selbenor.sesamgim.testutils.GTestModel;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.IteratorUtils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;
import repast.simphony.space.gis.Geography;

public class GAggregateAgentsTest {

	Context<GTestAgent> context;
	ArrayList<GTestAgent> agents;

	@Before
	public void setUp() throws Exception {
		// Both managers are shared statics, so they are reset to keep one test's parameters and
		// root context out of the next.
		GManager.reset();
		PmParameterManager.reset();
		// Set before the reader below initialises parameters, so the database settings are in
		// place when it runs.
		PmParameterManager.setParameter(
				PmFrameworkPa.DB_SETTINGS_FILE,
				"./config/param/DBSettings_MySQL3.xml");
		new PmDbXmlParameterReader().initParameters();
		context = new DefaultContext<GTestAgent>();
		// The root geography and area contexts used by the tests hang off this fresh root context.
		GManager.getMan().setRootContext(new DefaultContext<Object>());
	}

	/**
	 * Six agents in three close pairs (pair p at x 8.7 + 0.1p, its members 0.01 apart) are
	 * matched by distance into those pairs. Each agent has an edge to both members of the next
	 * pair, so whichever member survives, the survivors form the cycle 0 -> 1 -> 2 -> 0. Pair 1
	 * crosses the border x = 8.806 of two areas; its survivor, at the midpoint 8.805, is in the second
	 * (with seed 1 the member in the first area survives and moves).
	 */
	@Test
	public void testAggregateAgents() throws Exception {
		MDirectedNetwork<GTestAgent> network = new MDirectedNetwork<GTestAgent>(new MDefaultEdgeFactory(), "network");
		Geography<Object> geography = GManager.getMan().getRootGeography();
		agents = new ArrayList<GTestAgent>();
		for (int i = 0; i < 6; i++) {
			GTestAgent agent = new GTestAgent();
			agents.add(agent);
			context.add(agent);
			network.addNode(agent);
			// Pair p = i / 2 sits at x 8.7 + 0.1p, and its second member is 0.01 further right.
			// For example, i = 2 gives 8.8 and i = 3 gives 8.81, which puts the border 8.806
			// between them.
			geography.move(agent, GManager.getMan().getGeomFactory().createPoint(
					new Coordinate(8.7 + 0.1 * (i / 2) + 0.01 * (i % 2), 53.05)));
		}
		for (int i = 0; i < 6; i++) {
			// Each agent points at both members of the next pair. For i = 4 the targets are (4 +
			// 2) % 6 = 0 and (4 + 3) % 6 = 1. This gives 12 edges, which should collapse into 3
			// once each pair is merged.
			network.connect(agents.get(i), agents.get((i / 2 * 2 + 2) % 6));
			network.connect(agents.get(i), agents.get((i / 2 * 2 + 3) % 6));
		}

		List<GAreaContext<Object>> areas = new ArrayList<GAreaContext<Object>>();
		// The first area spans x 8.806 to 8.82 and the second spans 8.79 to 8.806. Agents 3 (x
		// 8.81) and 2 (x 8.8) are added to them by hand.
		for (double[] x : new double[][] { { 8.806, 8.82 }, { 8.79, 8.806 } }) {
			areas.add(new GAreaContext<Object>(GManager.getMan().getRootContext()));
			geography.move(areas.get(areas.size() - 1),
					GManager.getMan().getGeomFactory().toGeometry(new Envelope(x[0], x[1], 53.0, 53.1)));
		}
		areas.get(0).add(agents.get(3));
		areas.get(1).add(agents.get(2));
		final List<GTestAgent[]> merged = new ArrayList<GTestAgent[]>();
		// Records each call as {survivor, merged agent} in call order, which the loop below checks
		// pair by pair.
		PmParameterManager.setParameter(GAggregatePa.AGENT_PROPERTY_AGGREGATOR,
				(GimAgentPropertyAggregator<GTestAgent>) (s, o) -> merged.add(new GTestAgent[] { s, o }));

		Connection con = DriverManager.getConnection("jdbc:mysql://" + PmParameterManager.getParameter(GSqlPa.LOCATION) + "/"
				+ PmParameterManager.getParameter(GSqlPa.DBNAME), (String) PmParameterManager.getParameter(GSqlPa.USER),
				(String) PmParameterManager.getParameter(GSqlPa.PASSWORD));
		// Clears rows left by earlier runs of group 86, so the row count at the end sees only this
		// run.
		PreparedStatement delete = con.prepareStatement("DELETE FROM aggregate_matching WHERE groupID = ?");
		delete.setInt(1, 86);
		delete.executeUpdate();

		// Geographic distance is the only dissimilarity, with weight 1.0, so each agent's nearest
		// neighbour is its pair partner.
		Map<GimAgentDissimilarityProvider<GTestAgent>, Double> map = GAggregateAgents.getEmptySimilarityProviderMap();
		map.put(new GGeographyDissimilarityProvider<GTestAgent>(geography, 1.0), 1.0);
		new GAggregateAgents<GTestAgent, MoreEdge<GTestAgent>>(context, network).aggregateAgents(map, agents, 86);

		// network should have shrunk to 3 nodes
		Assert.assertEquals(3, network.numNodes());
		List<GTestAgent> left = IteratorUtils.toList(context.iterator());
		Assert.assertEquals(3, left.size());
		GTestAgent[] survivors = new GTestAgent[3];
		for (int p = 0; p < 3; p++) {
			GTestAgent a = agents.get(2 * p), b = agents.get(2 * p + 1);
			// Exactly one member of each pair is left in the context; the XOR fails if both or
			// neither remain.
			Assert.assertTrue("one of each pair survives", left.contains(a) ^ left.contains(b));
			survivors[p] = left.contains(a) ? a : b;
			GTestAgent other = survivors[p] == a ? b : a;
			// The merged-away agent no longer has a geometry.
			Assert.assertNull(geography.getGeometry(other));
			Assert.assertArrayEquals(new GTestAgent[] { survivors[p], other }, merged.get(p));
			// The survivor moves to the pair's midpoint. For p = 1 that is (8.8 + 8.81) / 2 =
			// 8.805.
			Assert.assertEquals(0, new Coordinate(8.705 + 0.1 * p, 53.05).distance(
					geography.getGeometry(survivors[p]).getCoordinate()), 1e-9);
		}
		Assert.assertEquals(3, merged.size());
		// 8.805 lies in the second area (8.79 to 8.806) and not in the first, whichever member
		// survived.
		Assert.assertTrue(GTestModel.holds(areas.get(1), survivors[1]));
		Assert.assertFalse(GTestModel.holds(areas.get(0), survivors[1]));
		// Only the three survivor-to-survivor edges remain, one per link of the cycle checked
		// below.
		Assert.assertEquals(3, network.getJungGraph().getEdgeCount());
		for (int p = 0; p < 3; p++)
			Assert.assertNotNull(network.getJungGraph().findEdge(survivors[p], survivors[(p + 1) % 3]));

		// Rows of the matching: agent k + 1 (1-based) is matched with its pair partner.
		PreparedStatement select = con.prepareStatement("SELECT agent, matching FROM aggregate_matching WHERE number = ? AND groupID = ?");
		select.setInt(1, 6);
		select.setInt(2, 86);
		ResultSet rows = select.executeQuery();
		int found = 0;
		while (rows.next()) {
			int agent = rows.getInt("agent");
			// Rows for other agent numbers under the same number and group are skipped, not
			// counted.
			if (agent >= 1 && agent <= 6) {
				// The XOR with 1 maps each 1-based agent to its partner: 1 gives 2, 2 gives 1, 3
				// gives 4, and so on.
				Assert.assertEquals(((agent - 1) ^ 1) + 1, rows.getInt("matching"));
				found++;
			}
		}
		Assert.assertEquals(6, found);
		con.close();
	}

	/**
	 * Creates an agent in the test context at (x, 53.05) in the root geography, without a network
	 * node or an area.
	 */
	private GTestAgent agentAt(double x) {
		GTestAgent agent = new GTestAgent();
		context.add(agent);
		GManager.getMan().getRootGeography().move(agent,
				GManager.getMan().getGeomFactory().createPoint(new Coordinate(x, 53.05)));
		return agent;
	}

	/** A survivor whose midpoint lies in no area leaves its area; one from no area joins the area of its midpoint. */
	@Test
	public void testSurvivorBetweenAreaAndNone() {
		Geography<Object> geography = GManager.getMan().getRootGeography();
		GAreaContext<Object> area = new GAreaContext<Object>(GManager.getMan().getRootContext());
		// The area spans x 8.79 to 8.806.
		geography.move(area, GManager.getMan().getGeomFactory().toGeometry(new Envelope(8.79, 8.806, 53.0, 53.1)));
		GTestAgent inside = agentAt(8.8), outside = agentAt(8.78);
		area.add(inside);
		// The first argument survives. Inside (8.8) merged with 8.9 moves to 8.85, which is
		// outside the area, so it leaves it.
		GGeographyAggregator.aggregateAgents(geography, inside, agentAt(8.9));
		Assert.assertFalse(GTestModel.holds(area, inside));
		Assert.assertEquals(8.85, geography.getGeometry(inside).getCoordinate().x, 1e-9);
		// Outside (8.78) merged with 8.81 moves to 8.795, which is inside the area, so it joins
		// it.
		GGeographyAggregator.aggregateAgents(geography, outside, agentAt(8.81));
		Assert.assertTrue(GTestModel.holds(area, outside));
	}

	/** A stored matching that cannot be read stops the aggregation before any agent is merged. */
	@Test
	public void testUnreadableStoredMatching() {
		// Points the stored-matching lookup at a table that does not exist, so reading it fails.
		PmParameterManager.setParameter(GAggregatePa.AGGREGATE_MYSQL_TABLE, "no_such_table");
		MDirectedNetwork<GTestAgent> network = new MDirectedNetwork<GTestAgent>(new MDefaultEdgeFactory(), "network");
		List<GTestAgent> pair = new ArrayList<GTestAgent>();
		for (double x : new double[] { 8.8, 8.81 }) {
			pair.add(agentAt(x));
			network.addNode(pair.get(pair.size() - 1));
		}
		try {
			// The override makes aggregation take the stored-matching path for number and group,
			// instead of computing a new matching.
			new GAggregateAgents<GTestAgent, MoreEdge<GTestAgent>>(context, network) {
				@Override
				protected boolean hasStoredMatching(int number, int group) {
					return true;
				}
			}.aggregateAgents(GAggregateAgents.<GTestAgent> getEmptySimilarityProviderMap(), pair, 87);
			Assert.fail("aggregated without its stored matching");
		} catch (IllegalStateException e) {
		}
		// Neither agent was merged, so the context and the network still hold both.
		Assert.assertEquals(2, context.size());
		Assert.assertEquals(2, network.numNodes());
	}
}
