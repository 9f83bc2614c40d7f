package de.selbenor.sesamgim.example;

import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GimAgentInitialiseService;
import de.selbenor.sesamgim.init.agent.GimGroupAgent;
import de.selbenor.sesamgim.popdyn.GimPopUpdatableAgent;

/**
 * The household agent of {@link GExample}: it knows its milieu and its group, and it can die and be
 * born in a population update. It has its own class, so the agents' shapefile is named after it.
 */
public class GExampleAgent implements GimGroupAgent<GExampleAgent>, GimPopUpdatableAgent<GExampleAgent> {

	/**
	 * Makes the agents for the initialisers and the population updater
	 * (GInitialisersPa.IS_AGENTS).
	 */
	public static class InitialiseService implements GimAgentInitialiseService<GExampleAgent> {
		@Override
		public GExampleAgent initAgent(int milieu) {
			return new GExampleAgent(milieu);
		}
	}

	private final int milieu;
	private GimGroupContext<GExampleAgent> groupContext = null;

	public GExampleAgent(int milieu) {
		this.milieu = milieu;
	}

	/** The milieu id (1-based, see GMilieuPa.MILIEUS); also written to the shapefile. */
	@Override
	public int getMilieuGroup() {
		return milieu;
	}

	@Override
	public GimGroupContext<GExampleAgent> getGroupContext() {
		return groupContext;
	}

	/** Joins the group; the group passes the agent on to its market cell, area and the root. */
	@Override
	public void setGroupContext(GimGroupContext<GExampleAgent> groupContext) {
		this.groupContext = groupContext;
		groupContext.add(this);
	}

	/** Leaves the root context, and with it its area, market cell, milieu, group and geography. */
	@Override
	public void die() {
		GManager.getMan().getRootContext().remove(this);
	}

	/** The updater has already put the new agent into its group, its milieu and the geography. */
	@Override
	public void birth(GimGroupContext<GExampleAgent> groupContext) {
	}
}
