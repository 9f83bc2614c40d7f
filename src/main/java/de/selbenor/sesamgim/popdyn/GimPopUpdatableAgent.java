package de.selbenor.sesamgim.popdyn;

import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.init.agent.GimGroupAgent;

/**
 * Interface for agents that take part in population dynamics: they can die and be born during population updates.
 * 
 * @param <AgentType>
 *          the actual class of the agent.
 */
public interface GimPopUpdatableAgent<AgentType extends GimGroupAgent<AgentType>> extends
		GimGroupAgent<AgentType> {
	/**
	 * Called when the agent is removed during a population update. The agent should take no action anymore afterwards.
	 */
	public void die();

	/**
	 * Called after a new agent has been initialised during a population update.
	 * 
	 * @param groupContext
	 *          the group context assigned to the agent (may be null)
	 */
	public void birth(GimGroupContext<AgentType> groupContext);
}
