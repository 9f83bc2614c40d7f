/*
 * Runs the aggregate, core, geo, geography, init group, utility and population update test classes
 * together as one JUnit 4 suite, in the order listed, so the whole test tree can be started from
 * this class.
 */
package de.selbenor.sesamgim.testing;

import de.selbenor.sesamgim.testing.aggregate.GAllAggregateTests;
import de.selbenor.sesamgim.testing.core.GAllCoreTests;
import de.selbenor.sesamgim.testing.geo.GAllGeoTests;
import de.selbenor.sesamgim.testing.geography.GAllGeogrpahyTests;
import de.selbenor.sesamgim.testing.init.group.GAllInitGroupTests;
import de.selbenor.sesamgim.testing.popUpdate.AllPopUpdateTests;
import de.selbenor.sesamgim.testing.util.GAllUtilsTests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	GAllAggregateTests.class,
	GAllCoreTests.class,
	GAllGeoTests.class,
	GAllGeogrpahyTests.class,
	GAllInitGroupTests.class,
	GAllUtilsTests.class,
	AllPopUpdateTests.class
	})
public class GAllTests {
}
