package fi.pridetra.trezrhunt.tests;

import fi.pridetra.taz.android.trezrhunt.gameeventhandlers.MultiplayerHandler;

import junit.framework.TestCase;

/**
 * JUnit 3 style: setUp and tearDown run around each public test* method, which is found by
 * reflection.
 */
public class MultiplayerHandlerTest extends TestCase {
	
	MultiplayerHandler toTest;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testHandleGemEvents() {
		fail("Not yet implemented");
	}

	public void testHandleMineHitEvents() {
		fail("Not yet implemented");
	}

	public void testHandleGhostEvents() {
		fail("Not yet implemented");
	}

	public void testHandleTreasureEvents() {
		fail("Not yet implemented");
	}

	public void testMultiplayerHandler() {
		fail("Not yet implemented");
	}

}
