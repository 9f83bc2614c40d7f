package de.selbenor.sesamgim.testutils;

import de.selbenor.sesamgim.init.agent.GimAgentInitialiseService;

/**
 * Initialise service that creates a {@link GTestUtils.GTestAgent} for a given milieu.
 * 
 */
public class GTestAgentIs implements GimAgentInitialiseService<GTestUtils.GTestAgent>{

	/**
	 * The agent takes only the milieu number. It gets no group context here.
	 */
	@Override
	public GTestUtils.GTestAgent initAgent(final int milieu) {
		final GTestUtils.GTestAgent agent = new GTestUtils.GTestAgent(milieu);
		return agent;
	}
}
