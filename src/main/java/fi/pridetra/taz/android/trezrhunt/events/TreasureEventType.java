/*
 * Integer codes for TreasureEvent types; the shown handlers act only on Found and Digged.
 */
package fi.pridetra.taz.android.trezrhunt.events;

public abstract class TreasureEventType {

	public static final int Found = 0;
	public static final int Lost = 1;
	public static final int Warning = 2;
	public static final int Digged = 3;
	
}
