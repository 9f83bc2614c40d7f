/*
 * Default area service: every area becomes a plain GAreaContext bound to the given parent context.
 */
package de.selbenor.sesamgim.init.area;

import de.selbenor.sesamgim.context.GAreaContext;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import repast.simphony.context.Context;

public class GDefaultAreaInitialiseService<AgentT extends GimMilieuAgent<AgentT>> implements GimAreaInitialiseService<AgentT> {

	@Override
	public Class<? extends GimAreaContext> getAreaContextClass(Context<Object> superContext) {
		// The class is the same whatever parent is passed, and it matches the instances initArea
		// creates.
		return GAreaContext.class;
	}

	@Override
	public GimAreaContext<AgentT> initArea(Context<Object> superContext) {
		return new GAreaContext<AgentT>(superContext);
	}

}
