package de.selbenor.sesamgim.testing.aggregate;

import de.selbenor.more.basic.MManager;
import de.selbenor.more.basic.network.MoreNetwork;
import de.selbenor.more.measures.node.MVertexSimilarityMeasureCalculator;
import de.selbenor.more.rs.edge.MRepastEdge;
import de.selbenor.more.rs.network.MRsEncapsulatedContextJungNetwork;
import de.selbenor.more.util.MSchedule;
import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.aggregate.GAggregateAgents;
import de.selbenor.sesamgim.aggregate.GimAgentDissimilarityProvider;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.param.GAggregatePa;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;
import repast.simphony.context.space.graph.ContextJungNetwork;
import repast.simphony.space.graph.UndirectedJungNetwork;

public class GAggregateAgentsTest {

	Context<GTestAgent> context;
	ArrayList<GTestAgent> agents;

	@Before
	public void setUp() throws Exception {
		// Set before the reader below initialises parameters, so the database settings are in
		// place when it runs.
		PmParameterManager.setParameter(
				PmFrameworkPa.DB_SETTINGS_FILE,
				"./config/param/DBSettings_MySQL3.xml");
		new PmDbXmlParameterReader().initParameters();
		// A fresh schedule and root context for each test keep state from leaking out of earlier
		// tests.
		MManager.setSchedule(new MSchedule());
		context = new DefaultContext();
		GManager.getMan().setRootContext(new DefaultContext());
	}

	@Test @Ignore
	public void testAggregateAgents(){
		
		// The network wraps a Jung network over the same context, so the aggregator below sees one
		// shared set of agents.
		MRsEncapsulatedContextJungNetwork network = new MRsEncapsulatedContextJungNetwork(
				new ContextJungNetwork(
						new UndirectedJungNetwork("network"), context), context);

		agents = new ArrayList<GTestAgent>(5);

		GTestAgent a1 = new GTestAgent();
		GTestAgent a2 = new GTestAgent();
		GTestAgent a3 = new GTestAgent();
		GTestAgent a4 = new GTestAgent();
		GTestAgent a5 = new GTestAgent();
		GTestAgent a6 = new GTestAgent();

		agents.add(a1);
		agents.add(a2);
		agents.add(a3);
		agents.add(a4);
		agents.add(a5);
		agents.add(a6);

		// Every agent must be a node before connectAgent links it.
		for(GTestAgent agent : agents){
			context.add(agent);
			network.addNode(agent);
		}
		
		// each agent is connected to three targets taken modulo (number of agents - 1)
		connectAgent(network, 0, 3);
		connectAgent(network, 1, 3);
		connectAgent(network, 2, 5);
		connectAgent(network, 3, 5);
		connectAgent(network, 4, 1);
		connectAgent(network, 5, 1);
		
		// Only the network factor is non-zero, so aggregation depends on network structure alone.
		PmParameterManager.setParameter(GAggregatePa.WEIGHT_FACTOR_AGENT, new Double(0.0));
		PmParameterManager.setParameter(GAggregatePa.WEIGHT_FACTOR_NETWORK, new Double(1.0));
		PmParameterManager.setParameter(GAggregatePa.WEIGHT_FACTOR_GEOGRAPHY, new Double(0.0));
		
		// set up aggregator
		Map<GimAgentDissimilarityProvider<GTestAgent>, Double> map = new HashMap<GimAgentDissimilarityProvider<GTestAgent>, Double>();
		// The single provider is weighted with the value just set above, so the weight and the
		// parameter stay equal.
		map.put(new GimAgentDissimilarityProvider<GTestAgent>() {
			
			@Override
			public double[][] getVertexDissimilarity(
					Map<GTestAgent, Integer> agents) {
				return MVertexSimilarityMeasureCalculator.getVertexDiceSimilaritiesR(network.getJungGraph(), "all", agents);
			}
		}, (Double)PmParameterManager.getParameter(GAggregatePa.WEIGHT_FACTOR_NETWORK));
		// The aggregator works on the same context and network, so merges show up in
		// network.numNodes().
		GAggregateAgents<GTestAgent> agg = new GAggregateAgents<GTestAgent>(context, network);
		
		// let aggregator aggregate agents!
		agg.aggregateAgents(map, agents, 0);

		// network should have shrunk to 3 nodes
		Assert.assertEquals(3, network.numNodes());
	}
	

	/**
	 * Targets are taken modulo size-1 = 5, so the last agent is never a target. For example, index
	 * 4 with start 1 links to agents 1, 2 and 3, and index 0 with start 3 links to 3, 4 and 0.
	 */
	@SuppressWarnings("unchecked")
	private void connectAgent(MoreNetwork<GTestAgent,MRepastEdge<GTestAgent>> network, int index, int targetStart) {
		network.connect(agents.get(index), agents.get( targetStart     %(agents.size()-1)));
		network.connect(agents.get(index), agents.get((targetStart + 1)%(agents.size()-1)));
		network.connect(agents.get(index), agents.get((targetStart + 2)%(agents.size()-1)));
		
	}
}
