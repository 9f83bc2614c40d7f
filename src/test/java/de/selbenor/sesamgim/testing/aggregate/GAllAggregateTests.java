/*
 * Runs GWeightedPerfectMatchingTest as the JUnit suite for the aggregate package.
 */
package de.selbenor.sesamgim.testing.aggregate;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({GWeightedPerfectMatchingTest.class})
public class GAllAggregateTests {

}
