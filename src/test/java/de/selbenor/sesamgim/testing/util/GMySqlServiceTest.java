package de.selbenor.sesamgim.testing.util;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.param.GSqlPa;
import de.selbenor.sesamgim.util.GMySqlService;

import org.junit.Assert;
import org.junit.Test;

public class GMySqlServiceTest {

	/** Without settings no connection is tried; the first missing setting is reported. */
	@Test
	public void testMissingSettings() throws Exception {
		PmParameterManager.reset();
		assertRefused("location");
		PmParameterManager.setParameter(GSqlPa.LOCATION, "localhost");
		assertRefused("database name");
		PmParameterManager.setParameter(GSqlPa.DBNAME, "sesamgim");
		PmParameterManager.setParameter(GSqlPa.USER, "sesamgim");
		assertRefused("password");
	}

	private static void assertRefused(String missing) throws Exception {
		try {
			GMySqlService.getInstance().connect("SELECT 1");
			Assert.fail("connected without " + missing);
		} catch (IllegalArgumentException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains(missing));
		}
	}
}
