package de.selbenor.sesamgim.testing.util;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.util.GGeoUtils;

import org.junit.Assert;
import org.junit.Test;

import repast.simphony.context.DefaultContext;

/**
 * Test for {@link GGeoUtils}.
 * 
 */
public class GGeoUtilsTest {


	/*********************************************************************************************
	 * Just tests if method {@link GGeoUtils#getSRID(org.opengis.referencing.crs.CoordinateReferenceSystem)}
	 * returns the expected value.
	 ********************************************************************************************/
	@Test
	public void testGetSRID() {
		// ensure a clean set up
		GManager.reset();
		// Set before the root context is created, since its geography's CRS is what is checked
		// below.
		PmParameterManager.setParameter(GBasicPa.CRS, "EPSG:32632");
		GManager.getMan().setRootContext(new DefaultContext<Object>());		
		// test
		Assert.assertEquals(32632L, GGeoUtils.getSRID(GManager.getMan().getRootGeography().getCRS()));
	}

}
