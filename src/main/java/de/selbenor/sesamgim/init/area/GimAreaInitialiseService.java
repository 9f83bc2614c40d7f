package de.selbenor.sesamgim.init.area;

import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import repast.simphony.context.Context;

/**
 * Area initialiser collaboration interface.
 * 
 * This interface defines services of an area initialiser as used by the 
 * GAreaInitialiser class.  
 * 
 * GimModels may supply their own implementations of this interface (Facade 
 * pattern).
 * 
 * @param <AgentType> agent class
 */
public interface GimAreaInitialiseService<AgentType extends GimMilieuAgent<AgentType>> {

	/**
	 * Usually this method will return a GAreaContext class unless the Sesam 
	 * implementation needs more specialised area contexts
	 * 
	 * @param superContext the context the area contexts belong to
	 * @return the class of area contexts to generate
	 */
	public Class<? extends GimAreaContext> getAreaContextClass(Context<Object> superContext);

	/**
	 * Creates a new area context.
	 * 
	 * @param superContext the context the area context belongs to
	 * @return the new area context
	 */
	public GimAreaContext<AgentType> initArea(Context<Object> superContext);

}
