/*
 * Groups the population updater tests into one suite that JUnit runs with the Suite runner.
 */
package de.selbenor.sesamgim.testing.popUpdate;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * All population update tests.
 * 
 */
@RunWith(Suite.class)
@SuiteClasses( {
		GPopulationUpdaterTest.class })
public class AllPopUpdateTests {

}
