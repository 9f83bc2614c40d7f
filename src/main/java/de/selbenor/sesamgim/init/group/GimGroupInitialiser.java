package de.selbenor.sesamgim.init.group;

import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import java.util.Collection;

/**
 * Makes the group contexts of a market cell (or of a whole area) and assigns agents to them.
 * Implementations offer a public constructor (int[] milieuSums, {@link GimGroupInitialiseService}),
 * which the agent initialisers call by reflection.
 * 
 * @param <AgentT> the agent type
 */
public interface GimGroupInitialiser<AgentT extends GimMilieuAgent<?>> {

	/**
	 * Makes the group contexts for the given market cell.
	 * 
	 * @param mc the market cell; null for groups of a whole area
	 * @return the group contexts made
	 */
	public Collection<GimGroupContext<AgentT>> initGroupContexts(GimMarketCellContext<AgentT> mc);

	/**
	 * Returns the group context the agent joins. The agent is not added to it.
	 * 
	 * @param agent
	 * @return the group context
	 */
	public GimGroupContext<AgentT> getGroupContext(AgentT agent);

	/**
	 * @return all group contexts made by this initialiser
	 */
	public Collection<GimGroupContext<AgentT>> getInitialisedGroupContexts();
}
