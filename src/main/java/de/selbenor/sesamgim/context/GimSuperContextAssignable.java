package de.selbenor.sesamgim.context;

import repast.simphony.context.Context;

/**
 * If there is the necessity to set system-specific parents of an object depending on the underlying system architecture, this
 * interface should be used. This case occurs especially with geographies and projections.
 * 
 * 
 * @param <AgentT>
 *            the class for which !!this object can be added to!! the context
 */
public interface GimSuperContextAssignable<AgentT> {

	/**
	 * Add this object to a specified super context. Here, the objects needn't to be added necessarily, instead it may be checked
	 * before, whether this is the desired result. For example having plz and mcs in the suiting projections allows to automatically
	 * assign the mcs to the correct plz, without the need of an attachment as part of an assignment routine.
	 * 
	 * @param superCntxt
	 *            context to which to add to (or not)
	 */
	public abstract void assignSuperContext(Context<? super AgentT> superCntxt);

}
