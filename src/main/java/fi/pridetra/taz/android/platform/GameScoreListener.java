/*
 * Callback that receives the new score value when it is updated.
 */
package fi.pridetra.taz.android.platform;

public interface GameScoreListener {
    public void scoreUpdated(double updatedScore);
}
