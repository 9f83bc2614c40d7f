package de.selbenor.sesamgim.init.agent;

import de.selbenor.sesamgim.context.GimGroupContext;

/**
 * Agents which can be assigned to Groups.
 * 
 * @param <AgentType> 
 *            	the agent type
 */
public interface GimGroupAgent<AgentType extends GimGroupAgent<AgentType>> extends GimMilieuAgent<AgentType> {	
	
	/**
	 * Returns the {@link GimGroupContext} to which the agent is assigned.
	 * 
	 * @return the group context	 
	 */
	public GimGroupContext<AgentType> getGroupContext();


	/**
	 * Sets the {@link GimGroupContext} which the concrete agent belongs to.
	 * 
	 * @param groupContext 
	 *            The new group context 
	 */
	public void setGroupContext(GimGroupContext<AgentType> groupContext);
	
}
