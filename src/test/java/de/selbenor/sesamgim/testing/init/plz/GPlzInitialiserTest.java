package de.selbenor.sesamgim.testing.init.plz;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GPlzModelInitialiser;
import de.selbenor.sesamgim.init.agent.GPlzAreaAgentInitialiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GPlzPa;
import de.selbenor.sesamgim.testutils.GContextUtils;
import de.selbenor.sesamgim.testutils.GTestAgentIs;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;
import de.selbenor.sesamgim.util.GShapefileService;

import java.io.File;

import org.geotools.factory.FactoryNotFoundException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.DefaultContext;
import repast.simphony.engine.environment.RunState;

/**
 * This class tests the initialisation of agents
 * for the postcode area approach.
 */
public class GPlzInitialiserTest {

	
	/**
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#GPlzModelInitialiser()
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#initAreas()
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#initPlzContexts()
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#initMarketCells()
	 */
	@Before
	public void setUp() throws Exception {
		// A fresh RunState and root context keep state from earlier tests out of the hierarchy.
		RunState.init();
		GManager.getMan().setRootContext(new DefaultContext<Object>());
		
		PmParameterManager.setParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_INHABITED_AREAS,true);
		PmParameterManager.setParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_MC_BOUNDARIES, false);
		PmParameterManager.setParameter(GMilieuPa.DISTRIBUTE_AGENTS_UNIFORMLY_IN_MC, true);
		PmParameterManager.setParameter(GBasicPa.ADD_MC_TO_AREA, false);
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP,null);
		

		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_AGENTS,GPlzAreaAgentInitialiser.class);
		PmParameterManager.setParameter(GInitialisersPa.IS_AGENTS,GTestAgentIs.class);

		
		// Shapefile paths are relative to the working directory, so tests must run from the
		// project root.
		PmParameterManager.setParameter(GBasicPa.AREAS_SHAPEFILE,"./config/test/shapes/area/testarea.shp");
		PmParameterManager.setParameter(GPlzPa.PLZ_SHAPEFILE,"./config/test/shapes/plz/plz.shp");
		PmParameterManager.setParameter(GBasicPa.MC_SHAPEFILE,"./config/test/shapes/mc/mc.shp");
		PmParameterManager.setParameter(GMilieuPa.DISTRIBUTE_AGENTS_UNIFORMLY_IN_MC, true);
		
		// The database reader runs after the explicit settings above have been made.
		PmParameterManager.setParameter(PmFrameworkPa.DB_SETTINGS_FILE,"./config/param/DBSettings_MySQL3.xml");
		PmDbXmlParameterReader r = new PmDbXmlParameterReader();
		r.initParameters();
		GPlzModelInitialiser<GTestAgent> modelInitialiser = new GPlzModelInitialiser<GTestAgent>();

		// The steps depend on each other and run in this order. A missing GeoTools factory skips
		// the remaining steps silently, and setUp still succeeds.
		try {
			modelInitialiser.initAreas();
			modelInitialiser.initPlzContexts();
			modelInitialiser.initMarketCells();
			modelInitialiser.initAgents();
		} catch (FactoryNotFoundException e) {
			// configured to do nothing
		}
	}

	/**
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#initAgents()
	 */
	@Test
	public final void test() {
		// The test has no assertions. It fails only if an exception other than
		// FactoryNotFoundException escapes.
		try {
			GShapefileService.writeShapeFile(GManager.getMan().getRootGeography(), "./output");
		} catch (FactoryNotFoundException e) {
			// configured to do nothing
		}
		// Runs even when writing the shapefile was skipped; the graphml goes below
		// ./output/contexts.
		GContextUtils.printContextHierarchy(GManager.getMan().getRootContext(), new File("./output/contexts/ContextHierarchie.graphml"));
	}

	@After
	public void tearDown() throws Exception {
	}

}
