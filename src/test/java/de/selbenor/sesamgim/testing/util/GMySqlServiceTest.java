/*
 * Checks two behaviours of GMySqlService.connect. First, it refuses to run without connection
 * settings, raising an IllegalArgumentException that names the missing one. Second, its updates
 * leave no extra open statements: real settings are read through PmDbXmlParameterReader, and the
 * driver's active statement count is compared before and after two updates.
 */
package de.selbenor.sesamgim.testing.util;

import com.mysql.jdbc.MySQLConnection;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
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
		// DBNAME and USER are both set, so the next refusal is expected to name the password.
		PmParameterManager.setParameter(GSqlPa.DBNAME, "sesamgim");
		PmParameterManager.setParameter(GSqlPa.USER, "sesamgim");
		assertRefused("password");
	}

	/** Updates through connect leave no statement open on the shared connection. */
	@Test
	public void testUpdatesCloseTheirStatements() throws Exception {
		PmParameterManager.reset();
		PmParameterManager.setParameter(PmFrameworkPa.DB_SETTINGS_FILE, "./config/param/DBSettings_MySQL3.xml");
		new PmDbXmlParameterReader().initParameters();
		MySQLConnection con = GMySqlService.getInstance().connect("SELECT 1").getStatement().getConnection()
				.unwrap(MySQLConnection.class);
		// The count is taken after the SELECT, so that query's statement is part of the baseline.
		// Both update forms, the "update:" prefixed one and the plain one, must leave it
		// unchanged.
		int open = con.getActiveStatementCount();
		GMySqlService.getInstance().connect("update:SET @gim = 1");
		GMySqlService.getInstance().connect("UPDATE aggregate_alias SET alias = alias WHERE paramID < 0");
		Assert.assertEquals(open, con.getActiveStatementCount());
		GMySqlService.disconnect();
	}

	private static void assertRefused(String missing) throws Exception {
		try {
			GMySqlService.getInstance().connect("SELECT 1");
			// Assert.fail throws an AssertionError, which the catch below does not take, so a
			// connection that succeeds fails the test.
			Assert.fail("connected without " + missing);
		} catch (IllegalArgumentException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains(missing));
		}
	}
}
