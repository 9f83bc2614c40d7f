/*
 * Runs GGeoContextAssignerTest as the JUnit suite for the geo package.
 */
package de.selbenor.sesamgim.testing.geo;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({GGeoContextAssignerTest.class})
public class GAllGeoTests {

}
