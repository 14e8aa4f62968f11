/*
 * Gives the number of score types that GameScoreCounter sizes its array from.
 */
package fi.pridetra.taz.android.platform;

public abstract class GameScoreType {

    public abstract int getScoreTypeCount();
}
