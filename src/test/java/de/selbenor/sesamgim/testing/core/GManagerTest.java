package de.selbenor.sesamgim.testing.core;

import de.selbenor.sesamgim.core.GManager;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import repast.simphony.context.DefaultContext;

public class GManagerTest {
	
	GManager gman;
	
	/**
	 * GManager is shared through getMan(), so the root context is replaced before every test.
	 */
	@Before
	public void setUp() throws Exception {
		gman = GManager.getMan();
		gman.setRootContext(new DefaultContext<Object>());
	}

	@Test
	public void testGetRootGeography(){
		// Each assertion goes one level deeper into the geography's CRS, so a failure shows which
		// level is null.
		Assert.assertNotNull("Root Geography", gman.getRootGeography());
		Assert.assertNotNull("Root Geography", gman.getRootGeography().getCRS());
		Assert.assertNotNull("Root Geography", gman.getRootGeography().getCRS().getCoordinateSystem());
		Assert.assertNotNull("Root Geography", gman.getRootGeography().getCRS().getCoordinateSystem().getAxis(1));
		Assert.assertNotNull("Root Geography", gman.getRootGeography().getCRS().getCoordinateSystem().getAxis(1).getUnit());
	}

}
