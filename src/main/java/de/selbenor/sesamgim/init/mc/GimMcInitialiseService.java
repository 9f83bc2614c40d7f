package de.selbenor.sesamgim.init.mc;

import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

/**
 * Market cell initialiser collaboration interface, as used by
 * {@link de.selbenor.sesamgim.util.GShapefileLoader#next(GimMcInitialiseService)}.
 * 
 * @param <AgentT>
 *            agent class
 */
public interface GimMcInitialiseService<AgentT extends GimMilieuAgent<AgentT>> {

	/**
	 * Creates a new market cell context.
	 * 
	 * @param area
	 *            the area context the market cell lies in
	 * @param mzId
	 *            identifier of the market cell (attribute MZ_ID of the shapefile)
	 * @return the new market cell context
	 */
	public GimMarketCellContext<AgentT> getNewMcContext(GimAreaContext<AgentT> area, String mzId);

}
