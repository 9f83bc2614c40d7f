package de.selbenor.sesamgim.init.agent;

/**
 * An agent which is part of a Milieu.
 * 
 * @param <AgentType>  the agent type
 */
public interface GimMilieuAgent<AgentType> {

	/**
	 * Return the id of the milieu which this agent belongs to.
	 * 
	 * @return the milieu id
	 */
	public int getMilieuGroup();

}
