/*
 * Callback interface reporting loaded local game details or that no global games were found.
 */
package fi.pridetra.taz.android.trezrhunt.controllers;

import fi.pridetra.taz.platform.socket.com.TAZ;

import java.util.List;

public interface GameListCallBack {

    public void localGamesLoaded(List<TAZ.GameDetails> games);

    public void noGlobalGamesFound();

}
