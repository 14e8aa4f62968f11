/*
 * Tracks one timed gem-collecting challenge. startNewChallenge draws an ordered list of gem types
 * from the gems now in the game, and multiplayer games receive that list through
 * startNewMultiplayerChallenge instead. gemCollected then walks the list, moving to SUCCEEDED when
 * the last gem matches and to FAILED on the first wrong one. Start and end timestamps in
 * milliseconds feed the time queries, which are meaningful only after a start call has set
 * challengeStarted.
 */
package fi.pridetra.taz.android.trezrhunt.challenge;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;

import java.util.ArrayList;

public class Challenge {

    public static final int CHALLENGE_IN_PROGRESS = 0;
    public static final int CHALLENGE_FAILED = 1;
    public static final int CHALLENGE_SUCCEEDED = 2;
    public static final int CHALLENGE_ENDED = 3;

    /**
     * -1 marks not started and not ended; otherwise both fields hold System.currentTimeMillis()
     * values.
     */
    private long challengeStarted = -1;
    private long challengeEnded = -1;
    private int[] gemTypes = new int[0];
    private int gemIndex;
    private TrezrhuntGame game;
    private MersenneTwisterFast randomGen;
    /**
     * Duration in milliseconds (settings seconds times 1000); stays 0 when built with a null game
     * until a start call sets it.
     */
    private long challengeLength;
    private int challengeState = CHALLENGE_IN_PROGRESS;
    /** Used with multiplayer games. */
    private int nextGemType;

    public Challenge(TrezrhuntGame game, MersenneTwisterFast randomGen) {
        this.game = game;
        this.randomGen = randomGen;
        if (game != null) {
            challengeLength = game.getSettings().challengeLengthSeconds * 1000L;
        }
    }

    /**
     * gemTypes, game and randomGen are references, so the copy shares the same gem array and
     * random generator with the source.
     */
    public Challenge(Challenge sourceChallenge) {
        challengeStarted = sourceChallenge.challengeStarted;
        challengeEnded = sourceChallenge.challengeEnded;
        challengeLength = sourceChallenge.challengeLength;
        gemTypes = sourceChallenge.gemTypes;
        gemIndex = sourceChallenge.gemIndex;
        game = sourceChallenge.game;
        randomGen = sourceChallenge.randomGen;
        challengeState = sourceChallenge.challengeState;
        nextGemType = sourceChallenge.nextGemType;
    }

    public long getChallengeStarted() {
        return challengeStarted;
    }

    public void setGemTypes(int[] gemTypes) {
        this.gemTypes = gemTypes;
    }

    /**
     * Returns false, leaving gemTypes and gemIndex untouched, when the game holds fewer gems in
     * total than required: 2 by default, 3 for normal, 4 for hard.
     */
    private boolean generateChallengeGems(int difficulty) {
        int gemCount = 2;
        if (difficulty == TrezrSettingsFactory.DIFFICULTY_NORMAL) {
            gemCount = 3;
        } else if (difficulty == TrezrSettingsFactory.DIFFICULTY_HARD) {
            gemCount = 4;
        }

        ArrayList gameobjects = new ArrayList();
        game.getGameObjectsToList(gameobjects);

        // Counts gems per subtype; the array has three slots, so a subtype outside 0 to 2 throws
        // here.
        int gemsAvailable[] = new int[3];
        int i;
        for (i = 0; i < gameobjects.size(); i++) {
            GameObject gameObject = (GameObject) gameobjects.get(i);
            if (gameObject.getType() == ObjectTypes.GEM) {
                gemsAvailable[((Gem)gameObject).getGemSubType()]++;
            }
        }

        if (gemsAvailable[0] + gemsAvailable[1] + gemsAvailable[2] < gemCount) {
            return false;
        }
        gemTypes = new int[gemCount];
        // Each slot redraws until it hits a subtype that still has an unclaimed gem, so no subtype
        // is asked for more often than it exists; counts {1,0,2} with 3 slots yield some ordering
        // of 0, 2, 2.
        for (i = 0; i < gemCount; i++) {
            // Generate gem type for the challenge
            boolean gemAdded = false;
            while (!gemAdded) {
                int type = Gem.getRandomGemType(randomGen);
                if (gemsAvailable[type] > 0) {
                    gemTypes[i] = type;
                    gemsAvailable[type]--;
                    gemAdded = true;
                }
            }
        }

        gemIndex = 0;
        nextGemType = gemTypes[gemIndex];

        return true;
    }

    /**
     * Returns the length for the challenge in seconds.
     */
    public long getChallengeLengthInSeconds() {
        return ((int)challengeLength) / 1000;
    }

    /**
     * Returns the number of remaining seconds in the ongoing challenge.
     */
    public long getChallengeTimeLeftInSeconds() {
        // Integer division truncates toward zero: length 60000 with 15500 ms elapsed gives 44500,
        // so 44. Up to 999 ms past the end still gives 0, then values go negative; before any
        // start it returns -1.
        return challengeStarted > -1 ? ((int)(challengeLength - (System.currentTimeMillis() - challengeStarted))) / 1000 : -1;
    }

    public int[] getGemTypes() {
        return gemTypes;
    }

    public int getGemIndex() {
        return gemIndex;
    }

    public void gemCollected(int type) {
        // With gemTypes {2,0,1}, collecting 2 then 0 moves gemIndex to 2, and collecting 1 at that
        // last index succeeds; any other type at any step fails and stamps challengeEnded.
        if (nextGemType == type) {
            // correct gem
            if (gemIndex < gemTypes.length - 1) {
                gemIndex++;
                nextGemType = gemTypes[gemIndex];
            } else {
                // end challenge
                challengeState = CHALLENGE_SUCCEEDED;
                challengeEnded = System.currentTimeMillis();
            }
        } else {
            // fail challenge
            challengeState = CHALLENGE_FAILED;
            challengeEnded = System.currentTimeMillis();
        }
    }

    /**
     * Stores the given value itself as the new state code, e.g. CHALLENGE_ENDED.
     */
    public void challengeFailed(int type) {
        challengeState = type;
        challengeEnded = System.currentTimeMillis();
    }

    /**
     * Only a successful draw rereads the length and restarts the clock; on false the previous
     * state and timestamps stay as they were.
     */
    public boolean startNewChallenge(int difficulty) {
        boolean gemsGenerated = generateChallengeGems(difficulty);
        if (gemsGenerated) {
            challengeLength = game.getSettings().challengeLengthSeconds * 1000L;
            challengeStarted = System.currentTimeMillis();
            challengeEnded = -1;
            setState(CHALLENGE_IN_PROGRESS);
        }
        return gemsGenerated;
    }

    /**
     * gems needs at least one entry, since gems[0] is read at once, and it is kept by reference.
     */
    public void startNewMultiplayerChallenge(int[] gems) {
        gemTypes = gems;
        challengeLength = game.getSettings().challengeLengthSeconds * 1000L;
        challengeStarted = System.currentTimeMillis();
        challengeEnded = -1;
        gemIndex = 0;
        nextGemType = gems[gemIndex];
        setState(CHALLENGE_IN_PROGRESS);
    }

    public int getChallengeState() {
        return challengeState;
    }

    public void setState(int state) {
        this.challengeState = state;
    }

    public void setNextGemType(int nextGemType) {
        this.nextGemType = nextGemType;
    }

    /**
     * Returns the time spent on the challenge as a percentage of the
     * challenge length.
     */
    public double getTimeFactor() {
        // Meaningful once challengeEnded is stamped: started 1000, ended 31000, length 60000 gives
        // 30000 / 60000 * 100 = 50.0; a zero length gives Infinity or NaN rather than an
        // exception.
        return ((double) challengeEnded - (double) challengeStarted) / (double) challengeLength * 100d;
    }
}
