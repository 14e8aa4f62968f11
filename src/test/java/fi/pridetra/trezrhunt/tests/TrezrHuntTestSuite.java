/*
 * Groups the multiplayer handler tests into one JUnit suite so they run together.
 */
package fi.pridetra.trezrhunt.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class TrezrHuntTestSuite{
	
	public static Test suite() {
		TestSuite suite=new TestSuite(TrezrHuntTestSuite.class.getName());
		suite.addTestSuite(MultiplayerHandlerTest.class);
		return suite;
	}
	
}
