package de.selbenor.sesamgim.context;

import repast.simphony.context.Context;

/**
 * This interface is used for area (e.g. &quot;Kreis&quot;) contexts.
 * 
 */
public interface GimAreaContext<AgentT> extends Context<AgentT> {

	/**
	 * Identifier of the area; market cells return it from getAreaIdentifier().
	 */
	public abstract int getAreaId();

}
