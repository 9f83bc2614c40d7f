package de.selbenor.sesamgim.testutils;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GDefaultModelInitialiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;

import repast.simphony.context.DefaultContext;
import repast.simphony.engine.environment.RunState;

/**
 * A fresh model on the test data: areas of testarea.shp, cells of mc.shp, 10 households per agent.
 */
public class GTestModel {

	/** Clears manager, parameters and run state and sets the test files and database settings. */
	public static void reset() {
		GManager.reset();
		PmParameterManager.reset();
		RunState.init();
		GManager.getMan().setRootContext(new DefaultContext<Object>());
		PmParameterManager.setParameter(GInitialisersPa.IS_AGENTS, GTestAgentIs.class);
		PmParameterManager.setParameter(GBasicPa.AREAS_SHAPEFILE, "./config/test/shapes/area/testarea.shp");
		PmParameterManager.setParameter(GBasicPa.MC_SHAPEFILE, "./config/test/shapes/mc/mc.shp");
		PmParameterManager.setParameter(GBasicPa.NUM_HH_PER_AGENT, 10);
		PmParameterManager.setParameter(PmFrameworkPa.DB_SETTINGS_FILE, "./config/param/DBSettings_MySQL3.xml");
		new PmDbXmlParameterReader().initParameters();
	}

	/** Runs the whole set-up with the given agent initialiser. */
	public static GDefaultModelInitialiser<GTestAgent> init(Class<?> agentInitialiser) {
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_AGENTS, agentInitialiser);
		GDefaultModelInitialiser<GTestAgent> initialiser = new GDefaultModelInitialiser<GTestAgent>();
		initialiser.initAll();
		return initialiser;
	}

	/** Whether the context holds the object. */
	public static boolean holds(Iterable<?> context, Object o) {
		for (Object x : context)
			if (x == o)
				return true;
		return false;
	}
}
