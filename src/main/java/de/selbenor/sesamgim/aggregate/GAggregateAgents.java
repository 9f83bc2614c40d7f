/*
 * Merges a collection of agents in pairs. A weighted perfect matching over summed dissimilarities
 * gives each agent one partner, and in each pair one agent takes over the other's properties,
 * edges and location before the other is removed from the context. A matching is stored in a MySQL
 * table under agent count, group and parameter ID. If one exists it is read from there; otherwise
 * it is computed and written there, so later runs with the same setup reuse it. A matching array
 * has n+2 slots, and slot k+1 holds the 1-based partner of the agent with index k.
 */
package de.selbenor.sesamgim.aggregate;

import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;

import de.selbenor.more.basic.edge.MoreEdge;
import de.selbenor.more.basic.network.MoreNetwork;
import de.selbenor.more.manipulate.network.MAggregator;
import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.param.GAggregatePa;
import de.selbenor.sesamgim.param.GRandomPa;
import de.selbenor.sesamgim.util.GMySqlService;
import de.selbenor.uranus.core.URandomService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.log4j.Logger;

import repast.simphony.context.Context;

public class GAggregateAgents<AgentType, EdgeType extends MoreEdge<? super AgentType>> {
	private static Logger logger = Logger.getLogger(GAggregateAgents.class);

	MoreNetwork<AgentType, EdgeType> network;
	Context<?> context;
	Uniform uniform;
	
	
	public GAggregateAgents(Context<?> context, MoreNetwork<AgentType, EdgeType> network) {
		super();
		this.network = network;
		this.context = context;
		// The generator is seeded from the RANDOM_SEED_AGENT_AGGREGATION parameter, which must be
		// an Integer. With the same seed and the same order of calls, the survivor chosen in each
		// pair repeats.
		this.uniform = URandomService.getURandomService().getNewUniformDistribution(
				new MersenneTwister((Integer) PmParameterManager.getParameter(GRandomPa.RANDOM_SEED_AGENT_AGGREGATION)));
	}
	
	
	/**
	 * Returns a fresh mutable map that callers fill with dissimilarity providers and their weights
	 * before calling aggregateAgents.
	 */
	public static <AgentT> Map<GimAgentDissimilarityProvider<AgentT>, Double>  getEmptySimilarityProviderMap() {
		return new HashMap<GimAgentDissimilarityProvider<AgentT>, Double>();
	}
	
	/**
	 * Aggregates Agents in a Collection. The distance between two agents is based on the distance measurements
	 * in the {@link GimAgentDissimilarityProvider}, weighted by the values of the given map.
	 * @param similarityProviderMap
	 * @param orgAgentGroup
	 * @param group
	 */
	public void aggregateAgents(Map<GimAgentDissimilarityProvider<AgentType>, Double> similarityProviderMap, Collection<AgentType> orgAgentGroup, int group) {
		// map agents to indices for the perfect matching algorithm 
		Map<AgentType, Integer> agents = new LinkedHashMap<AgentType, Integer>();
		// Indices follow the collection's iteration order from 0 to n-1 and are the row and column
		// positions in every dissimilarity matrix.
		int i =0;
		for (AgentType agent : orgAgentGroup) {
			if (logger.isDebugEnabled()) logger.debug("Add agent " + agent );
			agents.put(agent, new Integer(i++));
		}

		// reverse map from index to agent
		Map<Integer, AgentType> idMapReverse = new HashMap<Integer, AgentType>();
		for (AgentType vertex : agents.keySet()) {
			idMapReverse.put(agents.get(vertex), vertex);
		}

		int matches[];
		Map<GimAgentDissimilarityProvider<AgentType>, double [][]> sims = new HashMap<GimAgentDissimilarityProvider<AgentType>, double[][]>();
		// The lookup uses only agent count and group, so a stored matching is reused for any
		// collection of the same size in that group. A failed lookup counts as no stored matching
		// and leads to a new computation.
		if (!hasStoredMatching(agents.size(), group)) { //compute matching
			logger.info("Aggregate " +  agents.size() + " agents." );
			logger.info("Number of Vertices: " +network.numNodes());
			logger.info("Number of Objects in Geography: " + GManager.getMan().getRootGeography().size());
			logger.info("Number of Objects in Context: " + context.size());
			logger.info("Number of Objects in Root-Context: " + GManager.getMan().getRootContext().size());
		
			// sum up weighted dissimilarities
			double [][] sums = new double[agents.keySet().size()][agents.keySet().size()];
			// sums[i][j] is the weighted total over all providers. For example, weights 1.0 and
			// 0.5 with dissimilarities 0.2 and 0.4 for agents 0 and 1 give 0.2 + 0.2 = 0.4. An
			// empty provider map leaves every sum at zero.
			for (Entry<GimAgentDissimilarityProvider<AgentType>, Double> entry: similarityProviderMap.entrySet()) {
				double [][] similarities = entry.getKey().getVertexDissimilarity(agents);
				// The matrices are kept only when debug logging is on, for the match report
				// further down.
				if (logger.isDebugEnabled()) sims.put(entry.getKey(), similarities);
				for (AgentType outerAgent : agents.keySet()) {
					for (AgentType innerAgent : agents.keySet ()) {
						sums[agents.get(outerAgent)][agents.get(innerAgent)] 
						         += similarities[agents.get(outerAgent)][agents.get(innerAgent)] * entry.getValue().doubleValue();
					}
				}
			} 

			// ---  Matching
			logger.info("Starting matching algorithm....");
			long startTimeMillis = System.currentTimeMillis();

			GWeightedPerfectMatching perfectMatching = new GWeightedPerfectMatching(sums);
			// The result is read throughout with one layout: the partner of index k is
			// matches[k+1]-1.
			matches = perfectMatching.weightedMatch(true);
			// The matching is written before any merge, so a later run with the same count, group
			// and parameter ID takes the stored branch.
			writeMatching(matches, group);

			// The elapsed milliseconds are logged as an XML duration. A factory configuration
			// failure only skips this log line.
			try {
				logger.info("... finished (taking " 
						+ DatatypeFactory.newInstance().newDuration(System.currentTimeMillis()-startTimeMillis) +")");
			} catch (DatatypeConfigurationException e) {e.printStackTrace();}

		} else {
			matches = getStoredMatching(agents.size(), group);
			logger.info("Using stored matching.");
		}

		if (logger.isDebugEnabled()) {

			StringBuffer buffer = new StringBuffer();
			// With a stored matching no matrices were kept, so they are computed here just for the
			// report.
			if (sims.size() == 0) {
				for (Entry<GimAgentDissimilarityProvider<AgentType>, Double> entry: similarityProviderMap.entrySet()) {
					double [][] similarities = entry.getKey().getVertexDissimilarity(agents);
					if (logger.isDebugEnabled()) sims.put(entry.getKey(), similarities);
				}
			}
			// Each report line shows index k, its partner, and each provider's weighted
			// dissimilarity for that pair.
			for (int l =0; l < matches.length-2; l++) {
				String similarities ="";
				for (Entry<GimAgentDissimilarityProvider<AgentType>, double [][]> entry : sims.entrySet()) {
					similarities += "\n\t" + entry.getKey().getClass() + ": " 
					+ entry.getValue()[l][matches[l+1]-1] * similarityProviderMap.get(entry.getKey());
				}
				buffer.append(l + " <-> " + (matches[l+1]-1) + "| " + similarities + "\n");

			}
			logger.debug("Matches: \n"+buffer);
		}
		// --- aggregate matched pairs
		Set<AgentType> handeledAgents = new HashSet<AgentType> (agents.keySet());
		// handeledAgents starts with every agent and loses both members of each merged pair, so
		// each pair is handled once, from its lower index. For example, with matches[1]=3, agent 0
		// merges with agent 2; at k=2, agent 2 is no longer in the set and is skipped.
		for (int k=0; k < matches.length-2; k++) {
			if (handeledAgents.contains(idMapReverse.get(k))) {
				AgentType surviving;
				AgentType other;
				// Either member survives with roughly equal odds. A draw above 0.5 keeps the
				// partner and discards agent k.
				if (uniform.nextDoubleFromTo(0, 1) > 0.5d) {
					surviving = idMapReverse.get(matches[k+1]-1);
					other = idMapReverse.get(k);
				} else {
					surviving = idMapReverse.get(k);
					other = idMapReverse.get(matches[k+1]-1);
				}
				if (logger.isDebugEnabled()) logger.debug("Aggregate " + surviving +" into " + other);

				// Aggregate Properties
				if (PmParameterManager.getParameter(GAggregatePa.AGENT_PROPERTY_AGGREGATOR) != null) {
					// The optional parameter must hold a GimAgentPropertyAggregator for this agent
					// type. It is given the surviving and the other agent before edges and
					// geography are merged.
					@SuppressWarnings("unchecked") GimAgentPropertyAggregator<AgentType> aggregator = 
						(GimAgentPropertyAggregator<AgentType>) PmParameterManager.getParameter(GAggregatePa.AGENT_PROPERTY_AGGREGATOR);
					aggregator.aggregateAgents(surviving, other);
				}
				// aggregate edges
				if (network != null) MAggregator.aggregateNodes(network, surviving, other);

				// aggregate geography
				GGeographyAggregator.aggregateAgents(GManager.getMan().getRootGeography(), surviving, other);

				// remove agent
				context.remove(other);

				handeledAgents.remove(surviving);
				handeledAgents.remove(other);

			}
		}


		logger.info("Number of Vertices: " +network.numNodes());
		logger.info("Number of Objects in Geography: " + GManager.getMan().getRootGeography().size());
		logger.info("Number of Objects in Context: " + context.size());
		logger.info("Number of Objects in Root-Context: " + GManager.getMan().getRootContext().size());

		// Closes the database connection used by the lookup, read or write calls of this run.
		GMySqlService.disconnect();
		
		// When the matching pairs every agent, both members of each pair are removed and the set
		// ends empty. The check runs only with assertions enabled.
		assert handeledAgents.size() == 0;
	}

	/**
	 * Counts rows for this agent count and group whose paramID is one of the aliases listed for
	 * the configured AGGREGATE_PARAM_ID in the alias table. Any database or driver-loading error
	 * is printed and answered with false, so the caller computes a new matching.
	 */
	protected boolean hasStoredMatching(int number, int group) {
		String tableName = (String) PmParameterManager.getParameter(GAggregatePa.AGGREGATE_MYSQL_TABLE);
		String tableNameAlia = (String) PmParameterManager.getParameter(GAggregatePa.AGGREGATE_ALIA_MYSQL_TABLE);
		String sql = 
			"SELECT COUNT(paramID) as rows FROM " + tableName + " "
			+ "WHERE "			
			+ "number = " + number + " AND "
			+ "groupID = " + group + " AND "
			+ "paramID IN "
			+ "(SELECT alias FROM " + tableNameAlia + " "
			+ "WHERE paramID = " + ((Integer) PmParameterManager.getParameter(GAggregatePa.AGGREGATE_PARAM_ID)).intValue()
			+ ");";
		if (logger.isDebugEnabled()) logger.debug("SQL: " + sql);

		try {		
			ResultSet result = GMySqlService.getInstance().connect(sql);
			result.next();
			if (result.getInt("rows") >0) return true;
			else return false;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	protected int[] getStoredMatching(int number, int group) {
		// Same layout as a computed matching: number+2 slots holding 1-based partners. Slots
		// without a row stay 0; a database error throws IllegalStateException, before any merge.
		int [] matches = new int[number+2];
		
		String tableName = (String) PmParameterManager.getParameter(GAggregatePa.AGGREGATE_MYSQL_TABLE);
		String tableNameAlia = (String) PmParameterManager.getParameter(GAggregatePa.AGGREGATE_ALIA_MYSQL_TABLE);
		String sql = 
			"SELECT agent, matching FROM " + tableName + " "
			+ "WHERE "			
			+ "number = " + number + " AND "
			+ "groupID = " + group + " AND "
			+ "paramID IN "
			+ "(SELECT alias FROM " + tableNameAlia + " "
			+ "WHERE paramID = " + ((Integer) PmParameterManager.getParameter(GAggregatePa.AGGREGATE_PARAM_ID)).intValue()
			+ ");";
		
		if (logger.isDebugEnabled()) logger.debug("SQL: " + sql);

		try {		
			ResultSet result = GMySqlService.getInstance().connect(sql);
			while (result.next()) {
				matches[result.getInt("agent")] = result.getInt("matching");
			}
			return matches;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Inserts one row per slot, including slots 0 and n+1, with number = matches.length - 2 (the
	 * agent count) and the configured param ID itself rather than an alias. A failed insert is
	 * printed and the loop moves on to the next slot.
	 */
	protected void writeMatching(int[] matches, int group) {
		String tableName = (String) PmParameterManager.getParameter(GAggregatePa.AGGREGATE_MYSQL_TABLE);

		for (int i=0; i< matches.length; i++) {
			String sql = 
				"INSERT INTO " + tableName + " "
				+ "SET "
				+ "number = " + (matches.length-2) + ", "
				+ "groupID = " + group + ", "
				+ "paramID = " + ((Integer) PmParameterManager.getParameter(GAggregatePa.AGGREGATE_PARAM_ID)).intValue() + ", "
				+ "agent = " + i + ", "
				+ "matching = " + (matches[i]<=65535 ? matches[i] : 65535) + ";"; // matching values are capped at 65535
				
			if (logger.isDebugEnabled()) logger.debug("SQL: " + sql);
			try {
				GMySqlService.getInstance().connect(sql);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
