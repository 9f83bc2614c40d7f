package de.selbenor.sesamgim.init.plz;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

/**
 * Postcode (PLZ) areas initialisation interface.
 * 
 * GimModels may supply their own implementations of this interface (Facade pattern).
 * 
 * @param <AgentT>
 *            agent class
 */
public interface GimPlzInitialiser<AgentT extends GimMilieuAgent<AgentT>> {

	/**
	 * This method initialises the PLZ contexts of the GimModel.
	 */
	public void initPlzContexts();

}
