package de.selbenor.sesamgim.testing.util;

import de.selbenor.sesamgim.context.GPlzContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.area.GAreaInitialiser;
import de.selbenor.sesamgim.init.plz.GimPlzInitialiseService;
import de.selbenor.sesamgim.testutils.GTestModel;
import de.selbenor.sesamgim.testutils.GTestUtils.GTestAgent;
import de.selbenor.sesamgim.util.GShapefileLoader;

import java.io.File;
import java.net.MalformedURLException;

import org.junit.Assert;
import org.junit.Test;

import repast.simphony.context.Context;
import repast.simphony.space.gis.Geography;

/**
 * GShapefileLoader with the cells of mc.shp over the areas of testarea.shp.
 */
public class GShapefileLoaderTest {

	/** A loaded feature: MZ_ID from its attribute, and the area it was assigned to. */
	public static class Cell extends GPlzContext<GTestAgent> {
		String mzId, tag;
		Context<?> area;

		public Cell() {
		}

		public Cell(String tag) {
			this.tag = tag;
		}

		public void setMZ_ID(String mzId) {
			this.mzId = mzId;
		}

		@Override
		public void assignSuperContext(Context<? super GTestAgent> area) {
			this.area = area;
		}
	}

	/** A cell whose MZ_ID cannot be set. */
	public static class FaultyCell extends Cell {
		@Override
		public void setMZ_ID(String mzId) {
			throw new IllegalArgumentException(mzId);
		}
	}

	static GShapefileLoader<GTestAgent, Cell> loader(String shapefile) throws MalformedURLException {
		return new GShapefileLoader<GTestAgent, Cell>(Cell.class, new File("./config/test/shapes/" + shapefile).toURI()
				.toURL(), GManager.getMan().getRootGeography());
	}

	/** Every way of loading puts a feature's shape and attributes into an object under the area around it. */
	@Test
	public void loadsFeaturesIntoTheirAreas() throws Exception {
		GTestModel.reset();
		new GAreaInitialiser<GTestAgent>().initAreaContexts();
		Geography<Object> geo = GManager.getMan().getRootGeography();
		GShapefileLoader<GTestAgent, Cell> loader = loader("mc/mc.shp");
		Cell given = new Cell();
		Cell[] cells = { loader.next(), loader.next(given), loader.nextWithArgs("t"),
				loader.next((GimPlzInitialiseService<GTestAgent>) Cell::new) };
		Assert.assertSame(given, cells[1]);
		Assert.assertEquals("t", cells[2].tag);
		for (int i = 0; i < 4; i++) {
			Assert.assertEquals("MC" + (i + 1), cells[i].mzId);
			Assert.assertEquals(0.06 * 0.02, geo.getGeometry(cells[i]).getArea(), 1e-9);
			Assert.assertTrue(geo.getGeometry(cells[i].area).contains(geo.getGeometry(cells[i])));
		}
		loader("mc/mc.shp").load();
		int loaded = 0;
		for (Object o : geo.getAllObjects())
			loaded += o instanceof Cell ? 1 : 0;
		Assert.assertEquals(8, loaded);
		// the second area of the grid crosses the border between the two areas, so lies within none
		loader = loader("area/areaShapes04.shp");
		loader.next();
		Assert.assertNull(loader.next());
		// a feature in an area whose attribute cannot be set gives null
		@SuppressWarnings({ "unchecked", "rawtypes" })
		GShapefileLoader<GTestAgent, Cell> faulty = new GShapefileLoader<GTestAgent, Cell>((Class) FaultyCell.class,
				new File("./config/test/shapes/mc/mc.shp").toURI().toURL(), geo);
		Assert.assertNull(faulty.next());
	}
}
