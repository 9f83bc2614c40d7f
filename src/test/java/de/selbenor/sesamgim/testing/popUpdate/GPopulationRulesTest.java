package de.selbenor.sesamgim.testing.popUpdate;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.context.GimMilieuContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GAreaAgentInitialiser;
import de.selbenor.sesamgim.init.agent.GimGroupAgent;
import de.selbenor.sesamgim.init.group.GGroupOrganiser;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.popdyn.GPopulationUpdater;
import de.selbenor.sesamgim.popdyn.GimAgentBirthDieObserver;
import de.selbenor.sesamgim.popdyn.GimAgentVariationCalculator;
import de.selbenor.sesamgim.testutils.GTestModel;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;
import de.selbenor.sesamgim.util.GCalendarProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Population update of the 40 agents per cell made at START, to the statistics of 2020.
 */
public class GPopulationRulesTest {

	/** The last day of 2020 reads the 2020 statistics, whose milieu shares differ from START. */
	static final Calendar END_2020 = GCalendarProvider.getCalendar(2020, 11, 31, 0, 0, 0);

	@Before
	public void setUp() {
		GTestModel.reset();
		GTestModel.init(GAreaAgentInitialiser.class);
	}

	/** update tells each subscribed observer of every agent that died (left the model) or was born (joined it). */
	@Test
	public void updateTellsObservers() {
		final List<Object> died = new ArrayList<Object>(), born = new ArrayList<Object>();
		GPopulationUpdater<GTestAgent> updater = new GPopulationUpdater<GTestAgent>();
		updater.subscribeAgentBirthDieObserver(new GimAgentBirthDieObserver<GTestAgent>() {
			@Override
			public void agentDied(GimGroupAgent<GTestAgent> agent) {
				died.add(agent);
			}

			@Override
			public void agentBirth(GimGroupAgent<GTestAgent> agent) {
				born.add(agent);
			}
		});
		updater.update(END_2020);
		Assert.assertFalse(died.isEmpty());
		Assert.assertEquals(died.size(), born.size());
		for (Object a : died)
			Assert.assertFalse(GTestModel.holds(GManager.getMan().getRootContext(), a));
		for (Object a : born)
			Assert.assertTrue(GTestModel.holds(GManager.getMan().getRootContext(), a));
	}

	/** A calculator by which every milieu gains one agent and loses none. */
	public static class GrowingCalculator implements GimAgentVariationCalculator {
		public GrowingCalculator(GimMarketCellContext<?> mc) {
		}

		@Override
		public void init(Calendar cal) {
		}

		@Override
		public int getNumAgentToDelete(GimMilieuContext<?> milieu) {
			return 0;
		}

		@Override
		public int getNumAgentsToInit(GimMilieuContext<?> milieu) {
			return 1;
		}
	}

	/** With a group initialiser and debug logging, agents born beyond the deaths of a cell get no group. */
	@Test
	public void birthsBeyondDeathsGetNoGroup() {
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP, GGroupOrganiser.class);
		PmParameterManager.setParameter(GInitialisersPa.INITALISER_VARIATION_CALCULATOR, GrowingCalculator.class);
		Logger.getLogger(GPopulationUpdater.class).setLevel(Level.DEBUG);
		final List<GimGroupAgent<GTestAgent>> born = new ArrayList<GimGroupAgent<GTestAgent>>();
		GPopulationUpdater<GTestAgent> updater = new GPopulationUpdater<GTestAgent>();
		updater.subscribeAgentBirthDieObserver(new GimAgentBirthDieObserver<GTestAgent>() {
			@Override
			public void agentDied(GimGroupAgent<GTestAgent> agent) {
			}

			@Override
			public void agentBirth(GimGroupAgent<GTestAgent> agent) {
				born.add(agent);
			}
		});
		updater.update(END_2020);
		Assert.assertEquals(16, born.size());
		for (GimGroupAgent<GTestAgent> a : born)
			Assert.assertNull(a.getGroupContext());
	}
}
