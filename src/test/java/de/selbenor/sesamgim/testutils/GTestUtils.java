/*
 * Test agent that holds a milieu number and a group context. It is used to exercise group
 * membership, birth and death without real agent behavior.
 */
package de.selbenor.sesamgim.testutils;

import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GimGroupAgent;
import de.selbenor.sesamgim.popdyn.GimPopUpdatableAgent;

import org.apache.log4j.Logger;

public class GTestUtils {

	private static Logger logger = Logger.getLogger(GTestUtils.class);

	public static class GTestAgent implements GimGroupAgent<GTestAgent>,
			GimPopUpdatableAgent<GTestAgent> {

		private int milieu = 1;
		private GimGroupContext<GTestAgent> gc = null;

		/** Creates an agent of milieu 1. */
		public GTestAgent() {
		}

		public GTestAgent(int milieu) {
			this.milieu = milieu;
		}

		@Override
		public int getMilieuGroup() {
			return milieu;
		}

		@Override
		public GimGroupContext<GTestAgent> getGroupContext() {
			return gc;
		}

		/**
		 * The agent adds itself to the group context, if there is one.
		 */
		@Override
		public void setGroupContext(GimGroupContext<GTestAgent> gc) {
			// A null argument clears the stored context without adding the agent anywhere.
			this.gc = gc;
			if (gc != null)
				gc.add(this);
		}

		@Override
		public void die() {
			// A failed removal from the root context is only logged, and the geography check still
			// runs.
			if (!GManager.getMan().getRootContext().remove(this))
				logger.warn("Agent " + this
						+ " could not be deleted from root context!");

			// remove from geography if necessary
			if (GManager.getMan().getRootGeography().getGeometry(this) != null)
				GManager.getMan().getRootGeography().move(this, null);
		}

		@Override
		public void birth(GimGroupContext<GTestAgent> groupContext) {
			// Birth adds the agent to the group context and to the collection for its milieu. It
			// does not store the context, so getGroupContext is left unchanged.
			if (groupContext != null) {
				groupContext.add(this);
				groupContext.getMc().getMilieu(milieu).add(this);
			}
		}

	}

}
