/*
 * A player game object with a single body circle whose radius is the game-boundary value. It
 * counts travelled distance only while inside the game area. Wall-clock millisecond timestamps,
 * with -1 meaning unset, throttle ghost hits, warning messages and out-of-area penalties. Mines
 * are launched from the player's position in the averaged direction of recent samples, so
 * pushLocation or pushDirection must have fed the location buffer before getMine is called.
 */
package fi.pridetra.taz.android.trezrhunt.objects;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.engine.shapes.Circle;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntScoreCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Player extends GameObject {

    /**
     * Capacity of the buffer whose recent directions are averaged when a mine is launched.
     */
    private static final int LOCATION_BUFFER_SIZE = 5;
    private Circle circle;
    private TrezrHuntScoreCounter scoreCounter;
    private int teamId = 0;
    private final List<Mine> minesSet = new ArrayList<Mine>();
    private HashMap<Integer, Long> lastGhostHits = new HashMap<Integer, Long>();
    private long leftGameArea = -1l;
    private long lastAreaPenalty = -1l;
    private long lastTreasureWarningInfo = -1l;
    private long lastMineWarningInfo = -1l;
    private int treasureWarnInfoCount = 0;
    private int mineWarnInfoCount = 0;
    private boolean ownPlayer = true;
    private String name = "Unknown";
    private int ranking = -1;
    private static final long GHOST_HIT_DELAY = 2000l;
    private static final long OUT_OF_AREA_DELAY = 2000l;
    private LocationBuffer locationBuffer;
    /**
     * Stays zero with the no-argument constructor, so minesAvailable is zero and getMine returns
     * null.
     */
    private int maxNumberOfMines;
    private double mineRadius;

    public Player() {
        this.setDistanceSumCalculated(true);
        locationBuffer = new LocationBuffer(LOCATION_BUFFER_SIZE);
        locationBuffer.setUseDirection(true);
    }

    public Player(double gameBoundaries, int maxNumberOfMines, double mineRadius) {
        this();
        this.maxNumberOfMines = maxNumberOfMines;
        this.mineRadius = mineRadius;
        // Sets mass and rebuilds the body circle after clearing every shape; it is final, so
        // calling it from the constructor cannot reach a subclass override.
        this.gameBoundariesChanged(gameBoundaries);
        this.setDistanceSumCalculated(true);
    }

    public Player(double gameBoundaries, int maxNumberOfMines) {
        this(gameBoundaries, maxNumberOfMines, 0d);
    }

    /**
     * Returns true only when the new ranking differs from the stored one, so callers can skip
     * updates when nothing changed.
     */
    public boolean setRanking(int ranking) {
        boolean rankingChanged = this.ranking != ranking;
        this.ranking = ranking;
        return rankingChanged;
    }

    public int getRanking() {
        return ranking;
    }

    public TrezrHuntScoreCounter getScoreCounter() {
        return scoreCounter;
    }

    public void setScoreCounter(TrezrHuntScoreCounter scoreCounter) {
        this.scoreCounter = scoreCounter;
    }

    public boolean hasScoreCounter() {
        return this.scoreCounter != null;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Movement made outside the game area adds nothing to the distance sum; the overloads below
     * apply the same rule.
     */
    public void addToDistance(double newX, double newY) {
        if (this.isInsideGameArea()) {
            super.addToDistance(newX, newY);
        }
    }

    public void addToDistance(double ammount) {
        if (this.isInsideGameArea()) {
            super.addToDistance(ammount);
        }
    }

    public void addToDistance(double oldX, double oldY, double newX, double newY) {
        if (this.isInsideGameArea()) {
            super.addToDistance(oldX, oldY, newX, newY);
        }
    }

    public void pushLocation() {
        // Only samples faster than 0.2 are buffered, so standing still does not dilute the
        // averaged launch direction.
        if (location.getVelocity() > 0.2) {
            locationBuffer.push(this.getLocation());
        }
    }

    public void pushDirection(Location l) {
        locationBuffer.push(l);
    }

    public boolean showTreasureWarningInfo() {
        long curTime = System.currentTimeMillis();
        // While the timestamp is still -1, the difference is the current time plus one, so the
        // first warning shows at once; after that, warnings need more than 10000 ms between them
        // and stop after five.
        return ((curTime - this.lastTreasureWarningInfo) > 10000l) && this.treasureWarnInfoCount < 5;
    }

    public boolean showMineWarningInfo() {
        long curTime = System.currentTimeMillis();
        return ((curTime - this.lastMineWarningInfo) > 10000l) && this.mineWarnInfoCount < 5;
    }

    /**
     * Each call counts as one shown warning, so the fifth call makes showTreasureWarningInfo
     * return false from then on.
     */
    public void setLastTreasureWarningInfo(long lastTreasureWarningInfo) {
        this.lastTreasureWarningInfo = lastTreasureWarningInfo;
        ++this.treasureWarnInfoCount;
    }

    public void setLastMineWarningInfo(long lastTreasureWarningInfo) {
        this.lastMineWarningInfo = lastTreasureWarningInfo;
        ++this.mineWarnInfoCount;
    }

    public long getLastTreasureWarningInfo() {
        return lastTreasureWarningInfo;
    }

    public long getLastMineWarningInfo() {
        return lastMineWarningInfo;
    }

    /**
     * Deadly ghosts always hit. A ghost's first contact records the current time and hits. Later
     * contacts hit only after more than 2000 ms since the recorded time, which this method does
     * not refresh; ghostHit does. Example: recorded at 1000, a check at 2500 gives 1500, so no
     * hit; a check at 3100 hits.
     */
    public boolean shouldHitGhost(Ghost g) {
        boolean hitGhost = true;
        if (g.isDeadly()) {
            hitGhost = true;
        } else if (this.lastGhostHits.containsKey(g.getId())) {
            long curTime = System.currentTimeMillis();
            Long ghostTime = this.lastGhostHits.get(g.getId());
            if ((curTime - ghostTime.longValue()) > GHOST_HIT_DELAY) {
                hitGhost = true;
            } else {
                hitGhost = false;
            }
        } else {
            this.lastGhostHits.put(g.getId(), new Long(System.currentTimeMillis()));
        }
        return hitGhost;
    }

    public long getLeftGameArea() {
        return leftGameArea;
    }

    public boolean shouldGetAreaPenalty() {
        boolean getsPenalty = false;
        // A penalty is due once penalty timing has started or the player is outside the area, and
        // more than 2000 ms have passed since the last penalty; firing records the current time.
        if ((this.lastAreaPenalty > -1l || !this.isInsideGameArea())
                && ((System.currentTimeMillis() - this.lastAreaPenalty) > OUT_OF_AREA_DELAY)) {
            getsPenalty = true;
            this.lastAreaPenalty = System.currentTimeMillis();
        }
        return getsPenalty;
    }

    public boolean shouldLoseGame() {
        // The game is lost after more than 60000 ms since leaving the area, and only while the
        // player is still outside.
        return this.leftGameArea > -1l
                && ((System.currentTimeMillis() - this.leftGameArea) > (1000l * 60l))
                && !this.isInsideGameArea();
    }

    public void setLeftGameArea(long leftGameArea) {
        // Starting the penalty clock at the leaving time delays the first penalty until more than
        // 2000 ms after leaving.
        this.leftGameArea = leftGameArea;
        this.lastAreaPenalty = leftGameArea;

    }

    @Override
    public void addShape(Shape s) {
        // Keeping the body circle in the field means getRadius still works when shapes are added
        // from outside.
        if (s.getType() == ShapeType.BODY) {
            if (s instanceof Circle) {
                circle = (Circle) s;
            }
        }
        super.addShape(s);
    }

    public final void gameBoundariesChanged(double gameBoundaries) {
        this.clearShapes();

        this.physics.mass = 500;
        circle = new Circle(gameBoundaries, new ShapeType(ShapeType.BODY), this);
        // Zero friction and full restitution make the body bounce without losing speed.
        circle.physics.friction = 0.0f;
        circle.physics.restitution = 1.0f;
        super.addShape(circle);
    }

    // Object type id of players
    public int getType() {
        return ObjectTypes.PLAYER;
    }

    public double getRadius() {
        return circle.getRadius();
    }

    // 102 is the treasure type, shape 1 its treasure circle
    public boolean isInTreasureArea() {
        return containedBy(ObjectTypes.TREASURE, Treasure.TREASURE_SHAPE);
    }

    // 103 is the mine type
    public boolean isInTrapArea() {
        return containedBy(ObjectTypes.MINE, Mine.MINE_SHAPE);
    }

    public boolean isInTreasureWarningArea() {
        // The inner treasure circle takes precedence, so the warning area is reported only outside
        // it.
        if (this.isInTreasureArea()) {
            return false;
        } else {
            // shape 2 is the treasure's warning circle
            return containedBy(ObjectTypes.TREASURE, Treasure.WARNING_SHAPE);
        }
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public int minesAvailable() {
        return this.maxNumberOfMines - minesSet.size();
    }

    public void mineCollected(Mine mine) {
        // Freeing the mine from the set returns one slot to minesAvailable.
        minesSet.remove(mine);
    }

    public int getMaxNumberOfMines() {
        return this.maxNumberOfMines;
    }

    public Mine getMine(double howFarWillItGet) {
        Mine mine;

        if (this.minesAvailable() < 1) {
            mine = null;
        } else {
            // The mine starts at the player's position with speed howFarWillItGet / 6, so 60 gives
            // 10. Adding it to the set uses up one available mine until mineCollected is called.
            mine = new Mine(this, this.mineRadius);
            mine.getLocation().setX(this.getLocation().getX());
            mine.getLocation().setY(this.getLocation().getY());
            mine.setDistanceSumCalculated(true);
            mine.getLocation().setVelocity(howFarWillItGet / 6d);
            mine.getLocation().setDirection(this.locationBuffer.getDirectionAvg());
            System.out.println("Mine direction: " + mine.getLocation().getDirection());
            minesSet.add(mine);
        }
        return mine;
    }

    public int[] getCurrentMineDirectionData() {
        return this.locationBuffer.getDirectionData();
    }

    public void ghostHit(Ghost g) {
        // Recording the hit time restarts the cooldown that shouldHitGhost checks for this ghost
        // id.
        this.lastGhostHits.put(g.getId(), new Long(System.currentTimeMillis()));
    }

    public boolean isOwnPlayer() {
        return ownPlayer;
    }

    public void setIsOwnPlayer(boolean clientsPlayer) {
        this.ownPlayer = clientsPlayer;
    }

    public String getName() {
        return this.name;
    }
}
