package de.selbenor.sesamgim.popdyn;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.context.GimMilieuContext;
import de.selbenor.sesamgim.param.GMilieuPa;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.BidiMap;
import org.apache.log4j.Logger;

import repast.simphony.context.Context;

/**
 * This implementation of the {@code GimAgentVariationCalculator} interface calculates and stores the required variation
 * of the given {@code GimMarketCellContext} for every milieu.
 * 
 */
public class GAgentVariationCalculator implements GimAgentVariationCalculator {
	/** Logger for the calculator. */
	private static Logger logger = Logger.getLogger(GAgentVariationCalculator.class);
	/** The market cell context for which this calculator was created. */
	private GimMarketCellContext<?> mc = null;
	/**
	 * Map to store the number of agents that have to be deleted from each milieu for a given
	 * {@code GimMarketCellContext}.
	 */
	private final Map<GimMilieuContext<?>, Integer> AgentsToDelete;
	/**
	 * Map to store the number of agents that have to be initialised for each milieu for a given
	 * {@code GimMarketCellContext}.
	 */
	private final Map<GimMilieuContext<?>, Integer> AgentsToInit = new HashMap<GimMilieuContext<?>, Integer>();

	/**
	 * Constructor that inits the variation calculator.
	 */
	public GAgentVariationCalculator() {
		AgentsToDelete = new HashMap<GimMilieuContext<?>, Integer>();
	}

	/**
	 * Constructor for the variation calulator. After calling {@link #init(Calendar)} the required variation for the
	 * given {@code mc} has been calculated and can be requested via the respective methods.
	 * 
	 * @param mc
	 *          the {@code GimMarketCellContext} to be used.
	 */
	public GAgentVariationCalculator(GimMarketCellContext<?> mc) {
		this();

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Init calculator with market cell ").append(mc).toString());
		}

		this.mc = mc;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.selbenor.sesamgim.popdyn.GimAgentVariationCalculator#init(java.util.Calendar)
	 */
	@Override
	public void init(Calendar cal) {
		// Without a market cell nothing is computed and both maps stay empty.
		if (mc != null) {

			// Calculate the agents to delete/to init for the associated market cell.
			int numMilieus = ((BidiMap) PmParameterManager
					.getParameter(GMilieuPa.MILIEUS)).size();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Calculate for MC ").append(mc.getMZ_ID())
						.append("...").toString());
			}

			// number of new agents/agents to delete, as defined by statistical data

			int difference[];

			// Count all Agents in the statistical data
			int micromNumTotal = 0;
			// Sums over every milieu id and categories 1 to 5. This must use the same ranges as
			// the per-milieu sum below, or the shares no longer add up to one.
			for (int i = 1; i <= numMilieus; i++) {
				for (int j = 1; j <= 5; j++) {
					micromNumTotal += mc.getNumHouseholds(cal, i, j);
				}
			}
			// Count all Agents in the simulation
			int simNumTotal = mc.size();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Total number in Simulation: ").append(simNumTotal)
						.toString());
				logger.debug(new StringBuilder("Total number in MicromData: ").append(micromNumTotal)
						.toString());
			}

			// Milieus without a sub-context keep difference 0 and aimed value 0. They get no
			// change and never win the remainder step.
			difference = new int[numMilieus]; // Array for the respective agents difference
			float[] aimedValue = new float[numMilieus];

			for (Context<?> o : mc.getSubContexts()) {
				if (o instanceof GimMilieuContext) {

					// Milieu ids are expected to run from 1 to numMilieus, so that the index stays
					// inside both arrays.
					int index = ((GimMilieuContext<?>) o).getMilieuId() - 1;

					// Count all Agents of the Milieu in the statistical data

					int micromNumMilieu = 0;
					for (int i = 1; i <= 5; i++) {
						micromNumMilieu += mc.getNumHouseholds(cal, ((GimMilieuContext<?>) o)
								.getMilieuId(), i);
					}

					// Count all Agents of the Milieu in the simulation
					int simNumMilieu = ((GimMilieuContext<?>) o).size();
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("Agents in Milieu ").append(index + 1)
								.append(": ").append(simNumMilieu).append(" (Simulation)  ")
								.append(micromNumMilieu).append(" (MicomData)").toString());
					}

					// calculate the required number of agents that have to contribute to the
					// Simulation.
					aimedValue[index] = ((float) micromNumMilieu) / micromNumTotal * simNumTotal;

					// Compare number of agents in Simulation with correct number
					difference[index] = (int) aimedValue[index] - simNumMilieu;
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("Aimed Value: ").append((int) aimedValue[index])
								.append(" (").append(aimedValue[index]).append(")   Difference to the ")
								.append("current value: ").append(difference[index]).toString());
					}

				}
			}
			int differenceSum = 0;
			for (int i = 0; i < difference.length; i++) {
				differenceSum += difference[i];
			}
			// Truncating each aimed value can push the sum of differences below zero. Each missing
			// unit goes to the milieu with the largest fractional remainder, whose aimed value is
			// then zeroed so it cannot win twice. Ties go to the lower index because the
			// comparison is strict. Example: ten simulated agents and three milieus with equal
			// statistics aim at 3.33 each; truncated to 3, one unit goes to index 0. A positive
			// sum leaves the loop at zero runs.
			if (differenceSum != 0) {
				for (int i = 0; i < -differenceSum; i++) {

					// find milieu with biggest remainder of its aimed value
					float max = 0;
					int position = -1;
					for (int j = 0; j < numMilieus; j++) {
						float rest = aimedValue[j] - ((int) aimedValue[j]);
						if (rest > max) {
							max = rest;
							position = j;
						}
					}
					difference[position]++;
					aimedValue[position] = 0;

				}
			}

			// Every milieu id from 1 to numMilieus gets an entry in both maps, and at least one of
			// the pair is zero.
			for (int i = 0; i < difference.length; i++) {
				logger.info(new StringBuilder("Difference for milieu ").append(i).append(": ")
						.append(difference[i]).toString());
				GimMilieuContext<?> milieu = mc.getMilieu(i + 1);
				if (difference[i] > 0) {
					AgentsToDelete.put(milieu, 0);
					AgentsToInit.put(milieu, difference[i]);
				} else if (difference[i] < 0) {
					AgentsToDelete.put(milieu, -difference[i]);
					AgentsToInit.put(milieu, 0);
				} else {
					AgentsToDelete.put(milieu, 0);
					AgentsToInit.put(milieu, 0);
				}
			}
		} else {
			logger.error("No market cell is set for this AgentVariationCalculator!");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.selbenor.sesamgim.popdyn.GimAgentVariationCalculator#getNumAgentToDelete(de.selbenor.sesamgim.context.GimMilieuContext)
	 */
	@Override
	public int getNumAgentToDelete(GimMilieuContext<?> milieu) {
		if (AgentsToDelete == null) {
			logger.error("Agent variation calculator has not been initialized yet!");
		}
		// Only milieus stored by init have entries. An absent milieu yields null, which cannot be
		// unboxed to int.
		return AgentsToDelete.get(milieu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.selbenor.sesamgim.popdyn.GimAgentVariationCalculator#getNumAgentsToInit(de.selbenor.sesamgim.context.GimMilieuContext)
	 */
	@Override
	public int getNumAgentsToInit(GimMilieuContext<?> milieu) {
		if (AgentsToInit == null) {
			logger.error("Agent variation calculator has not been initialized yet!");
		}
		return AgentsToInit.get(milieu);
	}

}
