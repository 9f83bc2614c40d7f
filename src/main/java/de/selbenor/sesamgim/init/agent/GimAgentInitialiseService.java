package de.selbenor.sesamgim.init.agent;

/**
 * Initialiser interface for agents 
 * 
 * GimModels may supply their own implementations of this interface (Facade pattern).
 * 
 * @param <AgentT>
 *            agent class
 */
public interface GimAgentInitialiseService<AgentT extends GimMilieuAgent<?>> {

	/**
	 * Create a new agent.
	 * 
	 * @param ID
	 *            an agent's ID
	 * @return a new agent object of class <code>AgentT</code>
	 */
	public AgentT initAgent(int ID);

}
