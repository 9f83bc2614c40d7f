package de.selbenor.sesamgim.testing.init.plz;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.context.GimPlzContext;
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
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.IteratorUtils;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureIterator;

import org.geotools.factory.FactoryNotFoundException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;
import repast.simphony.engine.environment.RunState;
import repast.simphony.space.gis.Geography;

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
			modelInitialiser.initAll();
		} catch (FactoryNotFoundException e) {
			// configured to do nothing
		}
	}

	/**
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#initAgents()
	 */
	@Test
	public final void test() throws Exception {
		Geography<Object> geography = GManager.getMan().getRootGeography();
		for (String layer : geography.getLayerNames())
			shapefile(layer).delete();
		// An exception other than FactoryNotFoundException fails the test; the files are checked
		// below.
		try {
			GShapefileService.writeShapeFile(GManager.getMan().getRootGeography(), "./output");
		} catch (FactoryNotFoundException e) {
			// configured to do nothing
		}
		// Runs even when writing the shapefile was skipped; the graphml goes below
		// ./output/contexts.
		GContextUtils.printContextHierarchy(GManager.getMan().getRootContext(), new File("./output/contexts/ContextHierarchie.graphml"));

		// Each layer (areas, postcode areas, cells, agents) reads back with all its objects.
		Assert.assertEquals(4, geography.getLayerNames().size());
		for (String layer : geography.getLayerNames()) {
			FeatureIterator features = new ShapefileDataStore(shapefile(layer).toURI().toURL()).getFeatureSource()
					.getFeatures().features();
			int n = 0;
			for (; features.hasNext(); features.next())
				n++;
			Assert.assertEquals(layer, geography.getLayer(layer).size(), n);
		}

		// Postcode contexts holding each cell and agent; an agent's postcode area contains it.
		Map<Object, Integer> plzCount = new HashMap<Object, Integer>();
		for (Context<?> area : GManager.getMan().getRootContext().getSubContexts())
			for (Context<?> plz : area.getSubContexts()) {
				Assert.assertTrue(plz instanceof GimPlzContext);
				for (Context<?> mc : plz.getSubContexts())
					plzCount.merge(mc, 1, Integer::sum);
				for (Object agent : plz) {
					Assert.assertTrue(geography.getGeometry(plz).intersects(geography.getGeometry(agent)));
					plzCount.merge(agent, 1, Integer::sum);
				}
			}
		int cells = 0, agents = 0;
		for (Object mc : geography.getAllObjects())
			if (mc instanceof GimMarketCellContext) {
				cells++;
				Assert.assertEquals(mc.toString(), Integer.valueOf(1), plzCount.get(mc));
				for (Object agent : (Context<?>) mc) {
					agents++;
					Assert.assertTrue(geography.getGeometry(mc).intersects(geography.getGeometry(agent)));
					Assert.assertNotNull(plzCount.get(agent));
				}
			}
		Assert.assertEquals(4, cells);
		Assert.assertEquals(IteratorUtils.toList(GManager.getMan().getRootContext().getObjects(GTestAgent.class).iterator()).size(), agents);
		Assert.assertTrue(agents > 0);
	}

	/** The file GShapefileService writes the layer to. */
	private static File shapefile(String layer) {
		String[] parts = layer.split("\\.");
		return new File(PmParameterManager.getParameter(GBasicPa.SHAPEFILE_OUTPUT_FOLDER) + "/output/" + parts[parts.length - 2] + ".shp");
	}

	@After
	public void tearDown() throws Exception {
	}

}
