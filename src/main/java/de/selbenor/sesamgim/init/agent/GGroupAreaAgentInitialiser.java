package de.selbenor.sesamgim.init.agent;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.init.group.GimGroupInitialiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GRandomPa;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.util.Collection;

import org.apache.log4j.Logger;

import repast.simphony.space.gis.Geography;

/**
 * Initialises Agents that are located in an area.
 *
 * @param <AgentType> {@link GimGroupAgent}
 */
public class GGroupAreaAgentInitialiser <AgentType extends GimGroupAgent<AgentType>> extends GAreaAgentInitialiser<AgentType> {
	private static Logger logger = Logger.getLogger(GGroupAreaAgentInitialiser.class);
	private static Logger testingLogger_agentInit = Logger.getLogger(GGroupAreaAgentInitialiser.class.getName() + ".testAgentInit");
	private static Logger mcLogger = Logger.getLogger(GGroupAreaAgentInitialiser.class.getName() + ".mc");


	/**
	 * <p>Initialises the agents in a given market cell context.</p>
	 * In particular, it creates a sufficient number of agent instances of certain types, specific to the milieus.
	 * If a group initialiser is configured, each agent is assigned its group context.
	 * After creating agents, these are added to the market cell context (if configured) and placed in the area.
	 *
	 * @param agents Agents to initalise.
	 * @param area The area context for which we are initialising.
	 * @param mc Market cell for which we are initialising.
	 * @return true, if any agent was created
	 */
	@Override
	protected boolean initAgentsPerMc(Collection<AgentType> agents, GimAreaContext<AgentType> area, GimMarketCellContext<AgentType> mc) {
		AgentType agent;
		int counter;

		GimGroupInitialiser<AgentType> gi = null;

		// Without a configured group initialiser, gi stays null and the agents get no group
		// context.
		if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP) != null) {
			gi = initialiseGroups(area, mc, gi);
		}

		boolean createdAny = false;

		// Milieu numbers run from 1 to the number of configured milieus. milieuSums[i-1] holds how
		// many agents of milieu i to create.
		for (int i = 1; i <= ((GimMilieuKeyMap)PmParameterManager.getParameter(GMilieuPa.MILIEUS)).size(); i++){
			counter = 0;

			for (int j = 0; j < milieuSums[i-1]; j++) {
				agent = agentIS.initAgent(i);

				if (testingLogger_agentInit.isDebugEnabled()) testingLogger_agentInit.debug(agent + "> initialised (milieu: " + i + ").");

		        if (gi != null) {
		        	// Must precede placeAgent, since placing around the group reads the group
		        	// context and throws if it is unset.
		        	agent.setGroupContext(gi.getGroupContext(agent));
		        }

				// When ADD_AGENTS_TO_MC is true, mc must not be null.
				if ((Boolean) PmParameterManager.getParameter(GBasicPa.ADD_AGENTS_TO_MC)) mc.addAgent(agent);
				agents.add(agent);
				counter++;

				/* Place agent in area. */
				placeAgent(area, mc, agent);
			}

			// True as soon as any milieu produced at least one agent. All-zero counts return
			// false.
			if (counter > 0) createdAny = true;

			if (mcLogger.isDebugEnabled()) mcLogger.debug(mc + "> Created " + format.format(counter) + " agents of milieu group " + ((GimMilieuKeyMap)PmParameterManager.getParameter(GMilieuPa.MILIEUS)).getKey(new Integer(i)) + " (context: " + area.toString());
		}

		return createdAny;
	}

	/**
	 * Place the agent with coordinates corresponding to the scenario.
	 *
	 * @param area The area context into which the agent is placed.
	 * @param mc  The market cell context into which the agent is placed.
	 * @param agent the agent that is initialised.
	 */
	@Override
	public void placeAgent(GimAreaContext<AgentType> area,GimMarketCellContext<AgentType> mc, AgentType agent) {
		// Placing around the group requires a configured group initialiser. Otherwise
		// placeAgentInGroupContext throws IllegalStateException.
		if ((Boolean)PmParameterManager.getParameter(GMilieuPa.DISTRIBUTE_AGENTS_AROUND_GROUP)) {
			placeAgentInGroupContext(agent, area);
		} else {
			placeAgentNearMarketCell(agent, area, mc);
		}
	}

	/**
	 * Places the agent within the area around the geo centre of its group context.
	 */
	public void placeAgentInGroupContext(GimGroupAgent<AgentType> agent, GimAreaContext<? super AgentType> area) {
		// Positions go to the "AreaGeography" projection of mainContext.
		Geography<Object> areas = (Geography<Object>) mainContext.getProjection("AreaGeography");

		if (agent.getGroupContext() == null) {
			logger.error(agent + "> GroupContext has not been set!");
			throw new IllegalStateException(agent + "> GroupContext has not been set!");
		}

		GimGroupContext<AgentType> gc = agent.getGroupContext();
		// Copies the group centre's x and y into a new Coordinate.
		Coordinate gcCoords = new Coordinate(gc.getGeoCentre().getX(), gc.getGeoCentre().getY());

		if (logger.isDebugEnabled()) logger.debug("Place agent " + agent + "(group: " + gc + ") in " + area + ".");

		Envelope env = areas.getGeometry(area).getEnvelopeInternal();
		// Searches for a point around the group centre within the area's envelope.
		// STD_DEV_PLACE_AGENTS is a factor of the envelope width: a width of 2000 with factor 0.05
		// gives a standard deviation of 100, as logged below. Randomness comes from the named
		// agent initialisation stream.
		Point p = findPlaceExtending(area, areas, gc.getMc(), gcCoords, env,
				(Double) PmParameterManager.getParameter(GMilieuPa.STD_DEV_PLACE_AGENTS),
				(String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION));

		if (logger.isDebugEnabled()) logger.debug("Place " + agent + "(market cell: " + gc.getMc() + "; group: " + gc + ") around " + gcCoords.x + "/" + gcCoords.y +
				" with standard deviation " +(env.getMaxX()-env.getMinX())*((Double) PmParameterManager.getParameter(GMilieuPa.STD_DEV_PLACE_AGENTS)) + ": " + p.toString());

		areas.move(agent, p);
	}
}
