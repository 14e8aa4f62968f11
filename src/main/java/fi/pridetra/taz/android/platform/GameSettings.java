/*
 * Holds player limits, the join rule and an optional time limit; Game reads gameLengthInSeconds
 * directly for ending the game and for the remaining time.
 */
package fi.pridetra.taz.android.platform;

public class GameSettings {
    protected int minNumOfPlayers;
    protected int maxNumOfPlayers;

    //
    // How many players the game wait, before it will start.
    //
    protected int waitForPlayers;

    protected boolean joinAfterStartAllowed;

    //
    // The length of the game, recommended so that 0 or -1 is equal to no length limit.
    //
    protected int gameLengthInSeconds;

    public int getMinNumOfPlayers() {
        return minNumOfPlayers;
    }

    public void setMinNumOfPlayers(int minNumOfPlayers) {
        this.minNumOfPlayers = minNumOfPlayers;
    }

    public int getMaxNumOfPlayers() {
        return maxNumOfPlayers;
    }

    public void setMaxNumOfPlayers(int maxNumOfPlayers) {
        this.maxNumOfPlayers = maxNumOfPlayers;
    }

    public int getWaitForPlayers() {
        return waitForPlayers;
    }

    public void setWaitForPlayers(int waitForPlayers) {
        this.waitForPlayers = waitForPlayers;
    }

    public boolean isJoinAfterStartAllowed() {
        return joinAfterStartAllowed;
    }

    public void setJoinAfterStartAllowed(boolean joinAfterStartAllowed) {
        this.joinAfterStartAllowed = joinAfterStartAllowed;
    }

    public int getGameLengthInSeconds() {
        return gameLengthInSeconds;
    }

    public void setGameLengthInSeconds(int gameLengthInSeconds) {
        this.gameLengthInSeconds = gameLengthInSeconds;
    }
}
