package de.selbenor.sesamgim.aggregate;

import java.util.Map;

/**
 * Provides the pairwise dissimilarities of agents for their aggregation.
 * 
 * @param <AgentT> the agent type
 */
public interface GimAgentDissimilarityProvider<AgentT> {

	/**
	 * Returns the dissimilarity of every pair of agents.
	 * 
	 * @param agents the agents, mapped to their row and column index
	 * @return matrix of dissimilarities, indexed as given by agents
	 */
	public double[][] getVertexDissimilarity(Map<AgentT, Integer> agents);
}
