/*
 * Runs GManagerTest as the JUnit suite for the core package.
 */
package de.selbenor.sesamgim.testing.core;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({GManagerTest.class})
public class GAllCoreTests {


}
