/*
 * Empty base class extended by the gem, ghost, mine and treasure events.
 */
package fi.pridetra.taz.android.trezrhunt.events;

public class GameEvent {
	
}
