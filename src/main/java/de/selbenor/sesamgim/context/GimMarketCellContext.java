package de.selbenor.sesamgim.context;

import com.vividsolutions.jts.geom.Point;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.util.GMarketCellStructure;

import java.util.Calendar;

import repast.simphony.context.Context;

/**
 * This context represents a market cell.
 * 
 * 
 * 
 * @param <AgentType>
 */
public interface GimMarketCellContext<AgentType extends GimMilieuAgent<?>> extends Context<AgentType>, GimSuperContextAssignable<AgentType> {

	/**
	 * Step method for markt cell context.
	 */
	public abstract void step();

	/**
	 * Get the number of households for the given date, milieu group and household size.
	 * 
	 * @param cal
	 *            for date of necessary number of households
	 * @param milieuGroup
	 *            for milieu id of necessary number of households
	 * @param hhSize
	 *            for household size for necessary number of households
	 * @return number of households
	 * @see GMarketCellStructure#getHH(Calendar, int, int)
	 */
	public abstract int getNumHouseholds(Calendar cal, int milieuGroup, int hhSize);

	/**
	 * Get the milieu context for a specified milieu id.
	 * 
	 * @param milieuId
	 *            the requested milieu
	 * @return the milieu context for the specified milieu id
	 */
	public abstract GimMilieuContext<AgentType> getMilieu(int milieuId);

	/**
	 * Add a new agent to the mc context. It automatically adds the agent to the necessary milieu context (if milieu initializer was
	 * successful).
	 * 
	 * @param agent
	 *            new agent
	 * @return true, if an agent was added.
	 */
	public abstract boolean addAgent(AgentType agent);

	/**
	 * Get identifier of the mc.
	 * 
	 * @return the id
	 */
	public abstract String getMZ_ID();

	/**
	 * Get the id of the corresponding area.
	 * 
	 * @return the area id
	 */
	public abstract int getAreaIdentifier();

	/**
	 * Set structure of the mc.
	 * 
	 * @param structure
	 */
	public abstract void setMcStructure(GMarketCellStructure structure);
	
	/**
	 * Check whether there is a structure set, yet or not.
	 * 
	 * @return true, if structure is set.
	 */
	public abstract boolean isMcStructureSet();

	/**
	 * Set MC location to the geographical point.
	 * 
	 * @param loc
	 *            of MC.
	 */
	public abstract void setLocation(Point loc);

	/**
	 * @return true if area belongs to inhabited area.
	 */
	public abstract boolean isInInhabitedArea();
}
