package fi.pridetra.taz.android.trezrhunt.com.soap;

import j2me.util.List;

public class HighscoreCriteria {

    /** Client ID is MD5 of the IMEI. */
    private String clientId = null;
    /** Max amount of highscores to retrieve. */
    private int maxResults = 200;
    /** Game version IDs. */
    private List gameVersionIds = null;
    /** Player who submitted the high score. */
    private String playerName = null;
    /** Codes of the countries which high scores are retrieved. */
    private List countryCodes = null;
    /** Defines the game size for which high scores are retrieved. */
    private Integer gameSize = null;
    /** Defines the game difficulty for which high scores are retrieved. */
    private Integer gameDifficulty = null;
    /** Defines the game code for which high scores are retrieved. */
    private String gameCode = null;

    private boolean gameNameCriteria = false;

    public void setGameNameCriteria(boolean isGameNameCriteria) {
        this.gameNameCriteria = isGameNameCriteria;
    }

    public boolean isGameNameCriteria() {
        return gameNameCriteria;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public String getClientId() {
        return clientId;
    }

    public List getGameVersionIds() {
        return gameVersionIds;
    }

    public void setGameVersionIds(List gameVersionIds) {
        this.gameVersionIds = gameVersionIds;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public List getCountryCodes() {
        return countryCodes;
    }

    public void setCountryCodes(List countryCodes) {
        this.countryCodes = countryCodes;
    }

    public Integer getGameSize() {
        return gameSize;
    }

    public void setGameSize(Integer gameSize) {
        this.gameSize = gameSize;
    }

    public Integer getGameDifficulty() {
        return gameDifficulty;
    }

    public void setGameDifficulty(Integer gameDifficulty) {
        this.gameDifficulty = gameDifficulty;
    }

    public String getGameCode() {
        return gameCode;
    }

    public void setGameCode(String gameCode) {
        this.gameCode = gameCode;
    }
}
