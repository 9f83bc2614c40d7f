package de.selbenor.sesamgim.context;

import com.vividsolutions.jts.geom.Point;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import repast.simphony.context.Context;

/**
 * A group context represents a set of agents belonging to a market cell.
 * 
 * 
 * @param <AgentType>
 *            agent types included in this group context.
 */

public interface GimGroupContext<AgentType extends GimMilieuAgent<?>> extends Context<AgentType> {

	/**
	 * Get the market cell identifier.
	 * 
	 * @return the marktcell identifier
	 */
	public abstract String getMcId();

	/**
	 * Get the group identifier.
	 * 
	 * @return the identifier for the group
	 */
	public abstract int getGroupId();

	/**
	 * Get the market cell context this group belongs to.
	 * 
	 * @return the market cell context
	 */
	public abstract GimMarketCellContext<AgentType> getMc();

	/**
	 * Get the geographical center.
	 * 
	 * @return geographical centre
	 */
	public abstract Point getGeoCentre();

	/**
	 * Set the geographical center.
	 * 
	 * @param geoCentre
	 *            Point class with coordinates of geographical centre
	 */
	public abstract void setGeoCentre(Point geoCentre);

}
