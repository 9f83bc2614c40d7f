package de.selbenor.sesamgim.init.mc;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

/**
 * Market cells initialisation interface.
 * 
 * GimModels may supply their own implementations of this interface (Facade pattern).
 * 
 * @param <AgentT>
 *            agent class
 */
public interface GimMarketCellInitialiser<AgentT extends GimMilieuAgent<AgentT>> {

	/**
	 * This method initialises the market cell contexts of the GimModel.
	 */
	public void initMarketCells();

}
