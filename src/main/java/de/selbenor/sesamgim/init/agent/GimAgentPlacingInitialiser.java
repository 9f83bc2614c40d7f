package de.selbenor.sesamgim.init.agent;

import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;

/**
 * Agent initialiser that can also place a single agent inside a given market cell of an area.
 */
public interface GimAgentPlacingInitialiser<AgentT extends GimMilieuAgent<AgentT>> extends GimAgentInitialiser<AgentT> {

	/**
	 * Places an agent in an area Market Cell. 
	 * 
	 * @param area
	 *            the area context of the agent
	 * @param mc
	 *            the market cell to place the agent in
	 * @param agent
	 *            the agent to place
	 */
	public void placeAgent(GimAreaContext<AgentT> area, GimMarketCellContext<AgentT> mc, AgentT agent);

}
