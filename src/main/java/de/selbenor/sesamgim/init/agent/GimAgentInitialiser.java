package de.selbenor.sesamgim.init.agent;

import de.selbenor.sesamgim.init.GimModelInitialiser;

import java.util.Collection;

/**
 * Agent initialisation interface.
 * 
 * GimModels may supply their own implementations of this interface (Facade 
 * pattern).
 *  
 * An implementation of this class should use implementations of other 
 * initialisation interfaces as Delegation pattern.
 *
 * @param <AgentT> agent class
 */
public interface GimAgentInitialiser<AgentT extends GimMilieuAgent<AgentT>> {
	
	/**
	 * This method initialises agents with location and assigns them to groups; 
	 * this process depends on model parameters.
	 * 
	 * @param gimInitialiser
	 *            instance of a GimModelInitialiser implementation
	 * @return Collection of initialised agents
	 */
	public Collection<AgentT> initAgents(GimModelInitialiser<AgentT> gimInitialiser);

}
