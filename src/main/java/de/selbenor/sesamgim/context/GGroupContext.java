/*
 * Holds the agents of one group tied to a market cell, together with an optional geographic
 * centre. Each instance takes a sequential group number from a shared static counter, and reset()
 * sets that counter back to zero so a new run numbers groups from 1 again. The market cell
 * identifier is read through the stored cell.
 */
package de.selbenor.sesamgim.context;

import com.vividsolutions.jts.geom.Point;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import org.apache.log4j.Logger;

import repast.simphony.context.DefaultContext;

/**
 * This class is used for identifying a group assigned to a markt cell.
 * 
 * 
 * @param <AgentType>
 */
public class GGroupContext<AgentType extends GimMilieuAgent<?>> extends DefaultContext<AgentType> implements
		GimGroupContext<AgentType> {

	protected static Logger logger = Logger.getLogger(GGroupContext.class);
	protected Point geoCentre;

	public static int nextId = 0;
	private final int id;

	private final GimMarketCellContext<AgentType> mc;

	public GGroupContext(GimMarketCellContext<AgentType> mc) {
		// Pre-increment, so the first group after a reset gets 1, the second 2.
		this.id = ++nextId;
		logger.info("Create group context with ID " + nextId + " and markt cell " + mc);
		this.mc = mc;
	}

	public static void reset() {
		if (logger.isDebugEnabled())
			logger.debug("Reset id from " + nextId + " to 0");
		nextId = 0;
	}

	@Override
	public String toString() {
		return (String) getId();
	}

	@Override
	public String getMcId() {
		return mc.getMZ_ID();
	}

	@Override
	public int getGroupId() {
		return id;
	}

	@Override
	public GimMarketCellContext<AgentType> getMc() {
		return mc;
	}

	@Override
	public Point getGeoCentre() {
		// The centre has no default, so setGeoCentre must be called first; otherwise this throws
		// IllegalStateException.
		if (geoCentre == null) {
			logger.error("Geographical Center has not been set!");
			throw new IllegalStateException("Geographical Center has not been set!");
		}
		return geoCentre;
	}

	@Override
	public void setGeoCentre(Point geoCentre) {
		if (logger.isDebugEnabled())
			logger.debug("Set geoCentre from " + this.geoCentre + " to " + geoCentre);
		this.geoCentre = geoCentre;
	}

}
