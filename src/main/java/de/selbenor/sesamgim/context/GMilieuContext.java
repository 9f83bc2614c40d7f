/*
 * Groups the agents of one milieu within a market cell; its context id joins the cell identifier
 * and milieu id, e.g. cell 4711 and milieu 3 give 4711_3.
 */
package de.selbenor.sesamgim.context;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import org.apache.log4j.Logger;

import repast.simphony.context.DefaultContext;

/**
 * This class is used for subcontexts grouping agents per milieu.
 * 
 * 
 * 
 * @param <AgentType>
 */
public class GMilieuContext<AgentType extends GimMilieuAgent<?>> extends DefaultContext<AgentType> implements
		GimMilieuContext<AgentType> {

	protected static Logger logger = Logger.getLogger(GMilieuContext.class);

	private final int id;

	private final GimMarketCellContext<AgentType> mc;

	public GMilieuContext(GimMarketCellContext<AgentType> mc, int milieuId) {
		super(mc.getMZ_ID() + "_" + milieuId);
		// The milieu id is not unique across cells; the market cell keys its milieu map and its
		// getMilieu lookup on it.
		this.id = milieuId;
		logger.info("Create milieu context with ID " + milieuId + " and markt cell " + mc);
		this.mc = mc;
	}

	@Override
	public String toString() {
		return getId() + "(milieuID: " + id + ")";
	}

	@Override
	public String getMcId() {
		return mc.getMZ_ID();
	}

	@Override
	public int getMilieuId() {
		return id;
	}

	@Override
	public GimMarketCellContext<AgentType> getMc() {
		return mc;
	}

}
