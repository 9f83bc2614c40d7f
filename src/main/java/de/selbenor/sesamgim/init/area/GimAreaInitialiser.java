package de.selbenor.sesamgim.init.area;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

/**
 * Areas initialisation interface.
 * 
 * GimModels may supply their own implementations of this interface (Facade pattern).
 * 
 * An implementation of this class should use implementations of other 
 * initialisation interfaces as Delegation pattern.
 * 
 * @param <AgentT>
 *            agent class
 */
public interface GimAreaInitialiser<AgentT extends GimMilieuAgent<AgentT>> {
	
	/**
	 * This method initialises the area contexts of the GimModel.
	 */
	public void initAreaContexts();
	
}
