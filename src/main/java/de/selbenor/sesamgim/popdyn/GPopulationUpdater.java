package de.selbenor.sesamgim.popdyn;

import cern.jet.random.AbstractDistribution;
import cern.jet.random.Uniform;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.context.GimMilieuContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GimAgentInitialiseService;
import de.selbenor.sesamgim.init.agent.GimAgentInitialiser;
import de.selbenor.sesamgim.init.agent.GimAgentPlacingInitialiser;
import de.selbenor.sesamgim.init.agent.GimGroupAgent;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GRandomPa;
import de.selbenor.uranus.core.URandomService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

import repast.simphony.context.Context;
import repast.simphony.query.Query;
import repast.simphony.query.space.gis.IntersectsQuery;
import repast.simphony.space.gis.Geography;

/**
 * This class is used to update the simulated population. Updating the population requires two different steps: 1. Agents
 * have to be initialised and added to the simulation 2. other agents have to be removed from simulation.
 * 
 * The update is done for every MarketCell context individually considering the different milieus.
 * 
 * @param <AgentType>
 *          type of Agent to be considered
 */
public class GPopulationUpdater<AgentType extends GimGroupAgent<AgentType>> {

	/** Logger. */
	private static Logger logger = Logger.getLogger(GPopulationUpdater.class);

	/**
	 * Class of the service used to calculate the agent variation for the agents for group agents.
	 */
	private final Class<GimAgentVariationCalculator> calculatorISClass;

	/**
	 * Service used to deliver new agents for the simulation.
	 */
	private GimAgentInitialiseService<AgentType> agentIs;

	/**
	 * Initialiser to place agents in the geography.
	 */
	protected GimAgentPlacingInitialiser<AgentType> agentInitialiser = null;

	/** Distribution for randomly selecting agents to delete. */
	private Uniform uniformDist;

	/**
	 * Set that knows all observers that should be informed when a BirthDie agent is born/died
	 */
	protected Set<GimAgentBirthDieObserver<AgentType>> agentBirthDieObservers = new LinkedHashSet<GimAgentBirthDieObserver<AgentType>>();

	/**
	 * Default constructor. Just inits stuff.
	 */
	@SuppressWarnings("unchecked")
	public GPopulationUpdater() {
		GManager.getMan();
		// get the random service
		URandomService randomService = URandomService.getURandomService();

		// get the uniform distribution or create it, if it does not exist
		String distName = (String) PmParameterManager.getParameter(GRandomPa.RANDOM_DIST_POP_UPDATE);
		// A Uniform already registered under the configured name is shared. If the name holds
		// another kind of distribution, a new Uniform on the pop-update stream is used without
		// registering it, so the existing entry is kept. A newly created Uniform is registered so
		// later lookups by that name find it.
		if (randomService.isDistributionRegistered(distName)) {
			AbstractDistribution dist = randomService.getDistribution(distName);
			if (!(dist instanceof Uniform)) {
				logger.warn(new StringBuilder("Distribution with assigned name in")
						.append(" GRandomPa.RANDOM_DIST_POP_UPDATE (").append(distName).append(
								") is not an Uniform distribution").toString());
				// create a fall back distribution!
				uniformDist = randomService.getNewUniformDistribution(randomService
						.getGenerator((String) PmParameterManager
								.getParameter(GRandomPa.RANDOM_STREAM_POP_UPDATE)));
			} else {
				uniformDist = (Uniform) dist;
			}
		} else {
			uniformDist = randomService.getNewUniformDistribution(randomService
					.getGenerator((String) PmParameterManager
							.getParameter(GRandomPa.RANDOM_STREAM_POP_UPDATE)));
			randomService.registerDistribution(uniformDist, distName);
		}
		// load IS for agent variation calculator
		calculatorISClass = (Class<GimAgentVariationCalculator>) PmParameterManager
				.getParameter(GInitialisersPa.INITALISER_VARIATION_CALCULATOR);

		// On an instantiation failure an error is logged and IllegalStateException thrown.
		try {
			// instantiate the agent initialisation service, so that
			// allows to deliver new agents for the simulation
			// when dieing agents are removed and new agents have to be added

			agentIs = (GimAgentInitialiseService<AgentType>) ((Class<?>) PmParameterManager
					.getParameter(GInitialisersPa.IS_AGENTS)).newInstance();
			if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_AGENTS) != null) {
				GimAgentInitialiser<AgentType> initialiser = (GimAgentInitialiser<AgentType>) ((Class<?>) PmParameterManager
						.getParameter(GInitialisersPa.INITIALISER_AGENTS)).newInstance();
				// Initialisers that cannot place agents are not kept. agentInitialiser then stays
				// null and update() warns instead of placing.
				if (initialiser instanceof GimAgentPlacingInitialiser) {
					agentInitialiser = (GimAgentPlacingInitialiser<AgentType>) initialiser;
				}
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("Agent Initialiser used: ").append(
							PmParameterManager.getParameter(GInitialisersPa.INITIALISER_AGENTS))
							.toString());
				}
			} else {
				logger.warn("GInitialisersPa.INITIALISER_AGENTS is null!");
			}
		} catch (InstantiationException e) {
			logger.error(new StringBuilder(
					"Error during instantiation of agent in population updater. Message: ").append(
					e.getMessage()).toString());
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			logger.error(new StringBuilder(
					"Error during instantiation of agent in population updater. Message: ").append(
					e.getMessage()).toString());
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Method to update the population; can also be used for the initialisation of the population!
	 * 
	 * @param cal
	 *          the date.
	 */
	@SuppressWarnings("unchecked")
	public void update(Calendar cal) {
		// now we are ready to get individual collection data
		// do this separately for every collection and every milieu
		// use the following sequence to delete and initialise agents
		// delete: <marketcell-collection> <milieu-collection> <die>
		// init: <marketcell-collection> <milieu-collection> <init> <add> <enter>
		// therefore first delete all agents that have to removed from a milieu for all collections and milieus
		// then add the agents that have to be added to a milieu of all collections and milieus

		for (GimMarketCellContext<?> mc : GManager.getMan().getMarketCellContexts()) {
			Iterator<?> iterator = mc.iterator();
			// Only the first agent of the market cell is checked. An empty cell, or one whose
			// first agent is not updatable, is skipped with a warning.
			if (iterator.hasNext() && iterator.next() instanceof GimPopUpdatableAgent<?>) {

				if (logger.isDebugEnabled()) {
					// This value is used only in the debug message. For example, day 122 of 2001
					// gives tick 2, and each further year adds 306.
					int tick = 306 * (cal.get(Calendar.YEAR) - 2001) + (cal.get(Calendar.DAY_OF_YEAR) - 121) * 2;
					logger.debug(new StringBuilder(String.valueOf(tick)).append("---Start updating mc ").append(
							mc).append("...").toString());
				}

				// Required variation of agents in every collection/milieu
				GimAgentVariationCalculator calculator = null;
				try {
					// The configured class must have a public constructor taking a
					// GimMarketCellContext; the no-arg constructor is not used here. On any
					// reflective failure an error is logged and IllegalStateException thrown.
					calculator = calculatorISClass.getConstructor(GimMarketCellContext.class).newInstance(
							mc);
				} catch (InvocationTargetException e) {
					logger
							.error(new StringBuilder(
									"Error during instantiation of AgentVariationCalculator. Message: ")
									.append(e.getMessage()).toString());
					e.printStackTrace();
					throw new IllegalStateException(e);
				} catch (NoSuchMethodException e) {
					logger
							.error(new StringBuilder(
									"Error during instantiation of AgentVariationCalculator. Message: ")
									.append(e.getMessage()).toString());
					e.printStackTrace();
					throw new IllegalStateException(e);
				} catch (InstantiationException e) {
					logger
							.error(new StringBuilder(
									"Error during instantiation of AgentVariationCalculator. Message: ")
									.append(e.getMessage()).toString());
					e.printStackTrace();
					throw new IllegalStateException(e);
				} catch (IllegalAccessException e) {
					logger
							.error(new StringBuilder(
									"Error during instantiation of AgentVariationCalculator. Message: ")
									.append(e.getMessage()).toString());
					e.printStackTrace();
					throw new IllegalStateException(e);
				}

				// calculate new agent varation for market cell
				calculator.init(cal);

				// Groups left by deleted agents are queued here and handed to new agents in the
				// same order. This is why every deletion for the market cell runs before any
				// initialisation. Once the queue is empty, poll returns null and the new agent
				// gets no group.
				LinkedList<GimGroupContext<AgentType>> modifiedGroups = new LinkedList<GimGroupContext<AgentType>>();
				for (Context<?> o : mc.getSubContexts()) {
					if (o instanceof GimMilieuContext<?>) {

						int numToDelete = calculator.getNumAgentToDelete((GimMilieuContext<?>) o);
						if (logger.isDebugEnabled()) {
							logger.debug(new StringBuilder("Agents to delete in Milieu ").append(
									((GimMilieuContext<?>) o).getMilieuId()).append(": ").append(numToDelete)
									.toString());
						}
						// The candidate list is rebuilt for each deletion, so an agent removed by
						// the previous die() or remove() is not drawn again.
						for (int i = 0; i < numToDelete; i++) {
							// select random agent from the list
							ArrayList<GimPopUpdatableAgent<AgentType>> agents = new ArrayList<GimPopUpdatableAgent<AgentType>>();

							for (Object agent : ((GimMilieuContext<?>) o)
									.getObjects(GimPopUpdatableAgent.class)) {
								agents.add((GimPopUpdatableAgent<AgentType>) agent);
							}
							if (logger.isDebugEnabled()) {
								logger.debug(new StringBuilder("Number of Agents to delete: ").append(
										numToDelete).toString());
								logger.debug(new StringBuilder("Size of Milieu (").append(o).append(
										"): ").append(o.size()).toString());
							}

							// Both bounds are inclusive, so every index of the list can be drawn.
							int random = uniformDist.nextIntFromTo(0, agents.size() - 1);

							// this agent has to be removed now (can also remove himself from the context)

							GimPopUpdatableAgent<AgentType> agentToDelete = agents.get(random);
							if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP) != null) {
								// keep track of the group where the agent has died (to add a new agent there)
								modifiedGroups.offer(agentToDelete.getGroupContext());
								if (logger.isDebugEnabled()) {
									logger.debug(new StringBuilder("Delete agent in group ")
											.append(agentToDelete.getGroupContext() == null ? null : agentToDelete.getGroupContext().getGroupId()).append("!")
											.toString());
								}
							}

							agentToDelete.die();
							// When agents are kept in the milieu context they are removed here.
							// Otherwise the context is not changed by this method.
							if ((Boolean) PmParameterManager.getParameter(GBasicPa.ADD_AGENTS_TO_MC)) {
								((GimMilieuContext<?>) o).remove(agentToDelete);
							}
							// Observers are told after die() and the optional removal.
							notifyAgentDieObservers(agentToDelete);
						}
					}
				}

				for (Context<?> o : mc.getSubContexts()) {
					if (o instanceof GimMilieuContext<?>) {
						int numToInit = calculator.getNumAgentsToInit((GimMilieuContext<?>) o);
						if (logger.isDebugEnabled()) {
							logger.debug(new StringBuilder("Agents to init in Milieu ").append(
									((GimMilieuContext<?>) o).getMilieuId()).append(": ").append(numToInit)
									.toString());
						}
						for (int i = 0; i < numToInit; i++) {

							AgentType newAgent = agentIs.initAgent(((GimMilieuContext<?>) o).getMilieuId());

							// assign a group
							GimGroupContext<AgentType> groupContext = null;
							if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP) != null) {
								groupContext = modifiedGroups.poll();
								if (logger.isDebugEnabled()) {
									logger.debug(new StringBuilder("Init agent in group ").append(
											groupContext == null ? null : groupContext.getGroupId()).append("!").toString());
								}
								newAgent.setGroupContext(groupContext);
							}

							if ((Boolean) PmParameterManager.getParameter(GBasicPa.ADD_AGENTS_TO_MC)) {
								((GimMilieuContext<?>) o).add(newAgent);
							}

							// initialise position
							if (agentInitialiser != null) {
								Geography<Object> geography = GManager.getMan().getRootGeography();
								// Queries objects intersecting the market cell's centroid. The
								// loop stops at the first GimAreaContext, which becomes the
								// placement area.
								Query<Object> intersectsQuery = new IntersectsQuery(geography, geography
										.getGeometry(mc).getCentroid());
								Iterator<Object> aIterator = intersectsQuery.query().iterator();
								Object object = null;
								while (!(object instanceof GimAreaContext<?>) && aIterator.hasNext()) {
									object = aIterator.next();
									if (logger.isDebugEnabled()) {
										logger.debug(new StringBuilder("Object in WithinQuery: ").append(object)
												.toString());
									}
								}
								if (object instanceof GimAreaContext<?>) {
									this.agentInitialiser.placeAgent((GimAreaContext<AgentType>) object,
											(GimMarketCellContext<AgentType>) mc, newAgent);
								} else {
									logger.warn(new StringBuilder().append(newAgent).append(
											"> Surrounding area not found.").toString());
								}
							} else {
								logger
										.warn(new StringBuilder().append(newAgent)
												.append("> Agent could not be placed in geography ")
												.append(
														"(GimAgentPlacingInitialiser not set or does not implement GimAgentPlacingInitialiser")
												.toString());
							}

							((GimPopUpdatableAgent<AgentType>) newAgent).birth(groupContext);
							// Observers are told only after birth(), which itself follows group
							// assignment, adding to the milieu and placement.
							notifyAgentBirthObservers(newAgent);
						}
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("Finished updating mc ").append(mc).append("!")
							.toString());
				}
			} else {
				logger
						.warn("Agents have to be updatable to be able to update the population!");
			}
		}// for mcs

	}

	/**
	 * Is used to subscribe an agent birth/die observer that frequently will be informed about agent births/deaths
	 * 
	 * @param observer
	 *          the observer that will be called during {@link #update(Calendar)}
	 */
	public void subscribeAgentBirthDieObserver(GimAgentBirthDieObserver<AgentType> observer) {
		// The set keeps subscription order and ignores duplicate subscriptions.
		this.agentBirthDieObservers.add(observer);
	}

	/**
	 * Unsubscribes a birth/die observer
	 * 
	 * @param observer
	 *          the observer that has been subscribed previously but should not be called anymore
	 */
	public void unsubscribeAgentBirthDieObserver(GimAgentBirthDieObserver<AgentType> observer) {
		this.agentBirthDieObservers.remove(observer);
	}

	/**
	 * Informs all subscribed agent observers that an agent has been born during population updates.
	 * 
	 * @param agent
	 *          the agent that has been added.
	 */
	private void notifyAgentBirthObservers(GimGroupAgent<AgentType> agent) {
		for (GimAgentBirthDieObserver<AgentType> observer : agentBirthDieObservers) {
			observer.agentBirth(agent);
		}
	}

	/**
	 * Informs all subscribed agent observers that an agent has died during population updates.
	 * 
	 * @param agentToDelete
	 *          the agent that has died.
	 */
	private void notifyAgentDieObservers(GimGroupAgent<AgentType> agentToDelete) {
		for (GimAgentBirthDieObserver<AgentType> observer : agentBirthDieObservers) {
			observer.agentDied(agentToDelete);
		}
	}
}
