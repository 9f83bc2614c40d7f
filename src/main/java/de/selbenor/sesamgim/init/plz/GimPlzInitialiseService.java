package de.selbenor.sesamgim.init.plz;

import de.selbenor.sesamgim.context.GimPlzContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

/**
 * PLZ initialiser collaboration interface, as used by
 * {@link de.selbenor.sesamgim.util.GShapefileLoader#next(GimPlzInitialiseService)}.
 * 
 * @param <AgentT>
 *            agent class
 */
public interface GimPlzInitialiseService<AgentT extends GimMilieuAgent<AgentT>> {

	/**
	 * Creates a new PLZ context.
	 * 
	 * @return the new PLZ context
	 */
	public GimPlzContext<AgentT> initPlz();

}
