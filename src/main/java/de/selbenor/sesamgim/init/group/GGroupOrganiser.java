/*
 * Splits agents into groups of at most GROUP_SIZE and picks each agent's group at random. Each
 * call of initGroupContexts makes groups from the milieu sums fixed at construction, so every call
 * makes the same number of groups, whichever cell is passed. All groups made so far go into
 * groupContexts, with a parallel counter in handed, and getGroupContext draws uniformly among
 * every group still below GROUP_SIZE, across all calls. Groups must be made before any agent asks
 * for one.
 */
package de.selbenor.sesamgim.init.group;

import cern.jet.random.Uniform;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GRandomPa;
import de.selbenor.uranus.core.URandomService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Makes ceil(agents / GROUP_SIZE) groups and hands each agent to a random group that is not yet
 * full.
 * 
 * @param <AgentT> the agent type
 */
public class GGroupOrganiser<AgentT extends GimMilieuAgent<?>> implements GimGroupInitialiser<AgentT> {
	private static Logger logger = Logger.getLogger(GGroupOrganiser.class);

	protected final int[] milieuSums;
	protected final GimGroupInitialiseService<AgentT> groupIS;
	protected final List<GimGroupContext<AgentT>> groupContexts = new ArrayList<GimGroupContext<AgentT>>();
	/** number of agents handed to each group so far, by index in groupContexts */
	protected final List<Integer> handed = new ArrayList<Integer>();

	public GGroupOrganiser(int[] milieuSums, GimGroupInitialiseService<AgentT> groupIS) {
		this.milieuSums = milieuSums;
		this.groupIS = groupIS;
	}

	@Override
	public Collection<GimGroupContext<AgentT>> initGroupContexts(GimMarketCellContext<AgentT> mc) {
		// Example: milieu sums {4, 3, 5} give 12 agents; with GROUP_SIZE 5, (12 + 4) / 5 = 3
		// groups, rounding up.
		int sum = 0;
		for (int s : milieuSums)
			sum += s;
		int groupSize = (Integer) PmParameterManager.getParameter(GMilieuPa.GROUP_SIZE);
		int numGroups = (sum + groupSize - 1) / groupSize;

		Collection<GimGroupContext<AgentT>> gcs = new ArrayList<GimGroupContext<AgentT>>();
		for (int i = 0; i < numGroups; i++) {
			GimGroupContext<AgentT> gc = groupIS.initGroupContext(mc);
			// A null cell stands for groups of a whole area, which are not attached to a cell.
			if (mc != null)
				mc.addSubContext(gc);
			gcs.add(gc);
			// groupContexts and handed grow together, so an index refers to the same group in
			// both.
			groupContexts.add(gc);
			handed.add(0);
		}
		if (logger.isDebugEnabled())
			logger.debug(mc + "> " + numGroups + " groups for " + sum + " agents");
		return gcs;
	}

	@Override
	public GimGroupContext<AgentT> getGroupContext(AgentT agent) {
		int groupSize = (Integer) PmParameterManager.getParameter(GMilieuPa.GROUP_SIZE);
		List<Integer> open = new ArrayList<Integer>();
		// Covers the groups of every call so far, not only the latest cell.
		for (int i = 0; i < handed.size(); i++) {
			if (handed.get(i) < groupSize)
				open.add(i);
		}
		URandomService random = URandomService.getURandomService();
		String name = (String) PmParameterManager.getParameter(GRandomPa.RANDOM_DIST_AGENT_INITIALISATION);
		// Registered here when no agent initialiser has done so (as GAreaAgentInitialiser does).
		if (!random.isDistributionRegistered(name))
			random.registerDistribution(random.getNewUniformDistribution(random.getGenerator(
					(String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION))), name);
		Uniform uniform = (Uniform) random.getDistribution(name);
		// nextIntFromTo includes both bounds, so any open group can be drawn.
		int index = open.get(uniform.nextIntFromTo(0, open.size() - 1));
		// Counts the agent as handed; it is not added to the group here.
		handed.set(index, handed.get(index) + 1);
		if (logger.isDebugEnabled())
			logger.debug(agent + "> group " + groupContexts.get(index));
		return groupContexts.get(index);
	}

	@Override
	public Collection<GimGroupContext<AgentT>> getInitialisedGroupContexts() {
		return groupContexts;
	}
}
