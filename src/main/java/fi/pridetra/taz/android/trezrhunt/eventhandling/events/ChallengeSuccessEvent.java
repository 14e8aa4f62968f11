/*
 * Wraps a mission-success TrezrStringEvent carrying remaining health and time.
 */
package fi.pridetra.taz.android.trezrhunt.eventhandling.events;

import fi.pridetra.taz.android.trezrhunt.events.TrezrStringEvent;

public class ChallengeSuccessEvent {
	private TrezrStringEvent	event;
	
	public ChallengeSuccessEvent(int remainingHealth, double time) {
		System.out.println("Got challenge state: CHALLENGE_SUCCEEDED");
		
		// The cast truncates time, so health 80 and time 12.9 give "80;12".
		event = new TrezrStringEvent(remainingHealth + ";" + (int)time);
		event.setGameSpecificType(TrezrStringEvent.MISSION_SUCCESS);
	}
	
	public TrezrStringEvent getEvent() {
		return event;
	}
}
