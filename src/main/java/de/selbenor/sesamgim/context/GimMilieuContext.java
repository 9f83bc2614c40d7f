package de.selbenor.sesamgim.context;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import repast.simphony.context.Context;

/**
 * This interface is used for subcontexts grouping agents per milieu.
 * 
 * 
 * 
 * @param <AgentType>
 */
public interface GimMilieuContext<AgentType extends GimMilieuAgent<?>> extends Context<AgentType> {

	/**
	 * Get market cell identifier for this milieu context.
	 * 
	 * @return market cell id
	 */
	public abstract String getMcId();

	/**
	 * Get the milieu id for this milieu context.
	 * 
	 * @return milieu id
	 */
	public abstract int getMilieuId();

	/**
	 * Get the market cell context for this milieu context.
	 * 
	 * @return market cell context
	 */
	public abstract GimMarketCellContext<AgentType> getMc();

}
