package de.selbenor.sesamgim.popdyn;

import de.selbenor.sesamgim.context.GimMilieuContext;

import java.util.Calendar;

/**
 * Agent variation calculators are used to calculate the number of agents that have to be initialised to or
 * deleted from every milieu.
 * 
 */
public interface GimAgentVariationCalculator {
	/**
	 * Inits the calculator.
	 * 
	 * @param cal
	 *          the date used to calculate.
	 */
	void init(Calendar cal);

	/**
	 * Returns the number of agents that have to be deleted from a milieu. {@link #init(Calendar)} has to be called
	 * before.
	 * 
	 * @param milieu
	 *          the milieu for which the number is requested.
	 * @return the number of agents/households to be deleted.
	 */
	int getNumAgentToDelete(GimMilieuContext<?> milieu);
	
	/**
	 * Returns the number of agents that have to be initialised for a milieu. {@link #init(Calendar)} has to be called
	 * before.
	 * 
	 * @param milieu
	 *          the milieu for which the number is requested.
	 * @return the number of agents/ households to be initialised.
	 */
	int getNumAgentsToInit(GimMilieuContext<?> milieu);
}
