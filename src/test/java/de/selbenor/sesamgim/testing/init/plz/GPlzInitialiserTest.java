package de.selbenor.sesamgim.testing.init.plz;

import com.vividsolutions.jts.geom.Envelope;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.context.GimPlzContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GPlzModelInitialiser;
import de.selbenor.sesamgim.init.agent.GAreaAgentInitialiser;
import de.selbenor.sesamgim.init.agent.GPlzAreaAgentInitialiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GPlzPa;
import de.selbenor.sesamgim.testutils.GContextUtils;
import de.selbenor.sesamgim.testutils.GTestModel;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;
import de.selbenor.sesamgim.util.GShapefileService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import repast.simphony.space.gis.Geography;

/**
 * This class tests the initialisation of agents
 * for the postcode area approach.
 */
public class GPlzInitialiserTest {

	/** Agents of milieus 1..4 by cell, as GDefaultModelInitialiser makes them without postcode areas. */
	private Map<String, List<Integer>> expected;
	
	/**
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#GPlzModelInitialiser()
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#initAreas()
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#initPlzContexts()
	 * @see de.selbenor.sesamgim.init.GPlzModelInitialiser#initMarketCells()
	 */
	@Before
	public void setUp() throws Exception {
		// The agents per cell and milieu that the set-up without postcode areas makes from the same cells.
		GTestModel.reset();
		GTestModel.init(GAreaAgentInitialiser.class);
		expected = milieuSizes();

		// A fresh model on the same cells. ADD_MC_TO_AREA stays at its default (true): initAll turns it off.
		GTestModel.reset();
		PmParameterManager.setParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_INHABITED_AREAS,true);
		PmParameterManager.setParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_MC_BOUNDARIES, false);
		PmParameterManager.setParameter(GMilieuPa.DISTRIBUTE_AGENTS_UNIFORMLY_IN_MC, true);
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP,null);
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_AGENTS,GPlzAreaAgentInitialiser.class);
		// Postcode areas that tile the two areas; 28195 crosses the border between them and borders every cell.
		PmParameterManager.setParameter(GPlzPa.PLZ_SHAPEFILE,"./config/test/shapes/plz/plz.shp");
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

		// Postcode contexts, and no cells, directly under the areas, with the cells and agents each holds.
		Map<Object, Integer> plzCount = new HashMap<Object, Integer>();
		int plzs = 0;
		for (Context<?> area : GManager.getMan().getRootContext().getSubContexts())
			for (Context<?> plz : area.getSubContexts()) {
				Assert.assertTrue(plz instanceof GimPlzContext);
				plzs++;
				for (Context<?> mc : plz.getSubContexts())
					plzCount.merge(mc, 1, Integer::sum);
				for (Object agent : plz)
					plzCount.merge(agent, 1, Integer::sum);
			}
		// 28195, which lies within no area, is loaded too.
		Assert.assertEquals(4, plzs);
		int cells = 0, agents = 0;
		for (Object mc : geography.getAllObjects())
			if (mc instanceof GimMarketCellContext) {
				cells++;
				// under the postcode area it lies in and under 28195, whose border it shares
				Assert.assertEquals(mc.toString(), Integer.valueOf(2), plzCount.get(mc));
				Envelope cell = geography.getGeometry(mc).getEnvelopeInternal(), spread = new Envelope();
				for (Object agent : (Context<?>) mc) {
					agents++;
					Assert.assertTrue(geography.getGeometry(mc).intersects(geography.getGeometry(agent)));
					Assert.assertNotNull(plzCount.get(agent));
					spread.expandToInclude(geography.getGeometry(agent).getCoordinate());
				}
				// The agents spread over all of the cell: each fifth at its borders is reached.
				Assert.assertTrue(spread.getMinX() < cell.getMinX() + cell.getWidth() / 5
						&& spread.getMaxX() > cell.getMaxX() - cell.getWidth() / 5
						&& spread.getMinY() < cell.getMinY() + cell.getHeight() / 5
						&& spread.getMaxY() > cell.getMaxY() - cell.getHeight() / 5);
			}
		Assert.assertEquals(4, cells);
		// Each cell is listed once and has the agents the set-up without postcode areas makes for it.
		Assert.assertEquals(4, GManager.getMan().getMarketCellContexts().size());
		Assert.assertEquals(expected, milieuSizes());
		Assert.assertEquals(IteratorUtils.toList(GManager.getMan().getRootContext().getObjects(GTestAgent.class).iterator()).size(), agents);
		Assert.assertTrue(agents > 0);
	}

	/** Agents of milieus 1..4 by cell, over the cells getMarketCellContexts() lists. */
	private static Map<String, List<Integer>> milieuSizes() {
		Map<String, List<Integer>> sizes = new HashMap<String, List<Integer>>();
		for (GimMarketCellContext<?> mc : GManager.getMan().getMarketCellContexts())
			for (int m = 1; m <= 4; m++)
				sizes.computeIfAbsent(mc.getMZ_ID(), id -> new ArrayList<Integer>()).add(mc.getMilieu(m).size());
		return sizes;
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
