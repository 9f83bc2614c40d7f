package de.selbenor.sesamgim.aggregate;

/**
 * Merges the properties of an aggregated pair of agents into the surviving one.
 * 
 * @param <AgentT> the agent type
 */
public interface GimAgentPropertyAggregator<AgentT> {

	/**
	 * Merges the properties of other into surviving.
	 * 
	 * @param surviving the agent that stays
	 * @param other the agent that is removed afterwards
	 */
	public void aggregateAgents(AgentT surviving, AgentT other);
}
