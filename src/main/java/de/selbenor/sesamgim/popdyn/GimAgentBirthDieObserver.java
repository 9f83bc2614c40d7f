package de.selbenor.sesamgim.popdyn;

import de.selbenor.sesamgim.init.agent.GimGroupAgent;

/**
 * A GimAgentBirthDieObserver can be used to register itself at a {@link GPopulationUpdater}. The updater will notify
 * this class whenever an agent is born or died during his update.
 * 
 * @param <AgentType>
 *          type of the observed agents
 */
public interface GimAgentBirthDieObserver<AgentType extends GimGroupAgent<AgentType>> {
	/**
	 * Informs the subscriber that an agent has died during population updates.
	 * 
	 * @param agentToDelete
	 *          the agent that has died.
	 */
	void agentDied(GimGroupAgent<AgentType> agentToDelete);

	/**
	 * Informs the subscriber that an agent has been born during population updates.
	 * 
	 * @param agent
	 *          the agent that has been added.
	 */
	void agentBirth(GimGroupAgent<AgentType> agent);
}
