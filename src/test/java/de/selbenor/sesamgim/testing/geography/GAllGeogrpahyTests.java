package de.selbenor.sesamgim.testing.geography;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * This class imports all test cases related to the subpackage geography.
 */
@RunWith(Suite.class)
@SuiteClasses( { GTorusGeographyTest.class })
public class GAllGeogrpahyTests {

}
