package de.selbenor.sesamgim.context;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import java.util.Set;

import repast.simphony.context.Context;

/**
 * This interface is used for &quot;Postleitzahl&quot; (*kommunaler Postdienst:* PLZ, *engl.:* ZCA for Zip Code Area) contexts. It is
 * placed directly below the {@link GimAreaContext}s.
 * 
 * 
 * @param <AgentType>
 */
public interface GimPlzContext<AgentType extends GimMilieuAgent<AgentType>> extends Context<AgentType>, GimSuperContextAssignable<AgentType> {

	/**
	 * Assigns directly attached objects to a set that are children of a given class.
	 * 
	 * @param clazz
	 *            to check for child class
	 * @return the resulting set of objects
	 */
	public abstract Set<AgentType> getDirectObjects(Class<?> clazz);

	/**
	 * In GPlzContext the ids advance by two per instance (1, 3, 5, ...), so they cannot be used as
	 * dense indices.
	 */
	public abstract int getPlzId();

}
