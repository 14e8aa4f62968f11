/*
 * Callback interface that receives the updated Challenge state.
 */
package fi.pridetra.taz.android.trezrhunt.eventhandling;

import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;

public interface ChallengeStateListener {
	void onChallengeUpdated(Challenge newChallengeState);
}
