package de.selbenor.sesamgim.init.group;

import de.selbenor.sesamgim.context.GGroupContext;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

/**
 * Makes a {@link GGroupContext} for each group.
 * 
 * @param <AgentT> the agent type
 */
public class GDefaultGroupInitialiseService<AgentT extends GimMilieuAgent<?>> implements
		GimGroupInitialiseService<AgentT> {

	@Override
	public GimGroupContext<AgentT> initGroupContext(GimMarketCellContext<AgentT> mc) {
		return new GGroupContext<AgentT>(mc);
	}
}
