/*
 * Callbacks Game calls on start, restart, natural end and requested stop.
 */
package fi.pridetra.taz.android.platform;

public interface GameEventListener {
    void gameEnded(Game game);
    void gameStopped(Game game);

    void gameStarted(Game game);

    void gameRestarted(Game game);
}
