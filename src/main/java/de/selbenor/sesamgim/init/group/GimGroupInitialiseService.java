package de.selbenor.sesamgim.init.group;

import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

/**
 * Makes single group contexts.
 * 
 * @param <AgentT> the agent type
 */
public interface GimGroupInitialiseService<AgentT extends GimMilieuAgent<?>> {

	/**
	 * Makes one group context for the given market cell.
	 * 
	 * @param mc the market cell (may be null)
	 * @return the new group context
	 */
	public GimGroupContext<AgentT> initGroupContext(GimMarketCellContext<AgentT> mc);
}
