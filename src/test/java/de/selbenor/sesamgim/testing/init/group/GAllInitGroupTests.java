package de.selbenor.sesamgim.testing.init.group;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * This class imports all test cases related to assigning agents to groups.
 */
@RunWith(Suite.class)
@SuiteClasses( { GGroupOrganiserTest.class })
public class GAllInitGroupTests {

}
