package de.selbenor.sesamgim.testing.util;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * All utils tests include tests for the geo utilities and
 * the market cell structure.
 * 
 *
 */
@RunWith(Suite.class)
@SuiteClasses( { GGeoUtilsTest.class,
				 GMarketCellStructureTest.class,
				 GMarketCellStructureInitialisationTest.class,
				 GMySqlServiceTest.class } )
public class GAllUtilsTests {

}
