package fi.pridetra.taz.android.trezrhunt.objects;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.shapes.Circle;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Treasure object, type 102, with an inner treasure circle and an outer warning circle.
 */
public class Treasure extends GameObject {

    public static final int TREASURE_SHAPE = 1;
    public static final int WARNING_SHAPE = 2;

    private boolean collected;

    Circle circle;

    Circle warningCircle;

    private List<Integer> gemTypes = new ArrayList<Integer>();

    private boolean bandit = false;

    private final static int BANDIT_PROBABILITY = 5;

    public Treasure() {
    }

    /**
     * Treasure constructor
     * @param radius Size of treasure
     * @param warnRadius Size of the warning area around the treasure
     * @param randomGen Pseudo random number generator used to decide contents of this treasure
     */
    public Treasure(double radius, double warnRadius, MersenneTwisterFast randomGen) {
        this.physics.mass = 1.0f;
        circle = new Circle(radius, new ShapeType(ShapeType.CONTAINER), this);
        circle.setSubType(TREASURE_SHAPE);
        super.addShape(circle);

        // Both circles share the same ShapeType and are told apart only by their subtype.
        warningCircle = new Circle(warnRadius, new ShapeType(ShapeType.CONTAINER), this);
        warningCircle.setSubType(WARNING_SHAPE);
        super.addShape(warningCircle);

        // With null, the treasure stays empty and not a bandit.
        if (randomGen != null) {
            this.generateTreasureContents(randomGen);
        }
    }

    /**
     * Constructs a new Treasure from given data.
     * @param radius Size of treasure
     * @param warnRadius Size of the warning area around the treasure
     * @param isBandit Whether the treasure is a bandit
     * @param gemTypes Gem types contained, ignored for bandits
     */
    public Treasure(double radius, double warnRadius, boolean isBandit, List<Integer> gemTypes) {
        // Passes null so nothing is generated before the given contents are copied.
        this(radius, warnRadius, (MersenneTwisterFast)null);

        this.gemTypes.clear();
        if (!isBandit) {
            // Gems are copied, so later changes to the caller's list do not reach this treasure. A
            // bandit keeps an empty gem list.
            int gemcount = gemTypes.size();
            for (int i = 0; i < gemcount; i++) {
                this.gemTypes.add(gemTypes.get(i));
            }
        } else {
            this.bandit = isBandit;
        }
    }

    private void generateTreasureContents(MersenneTwisterFast randomGen) {
        this.gemTypes.clear();
        // A 5 in 100 chance of a bandit; otherwise 0 to 50 gems, both ends included.
        if (randomGen.nextInt(100) < BANDIT_PROBABILITY) {
            this.bandit = true;
        } else {
            this.bandit = false;
            int gemcount = randomGen.nextInt(51);
            for (int i = 0; i < gemcount; i++) {
                this.gemTypes.add(new Integer(Gem.getRandomGemType(randomGen)));
            }
        }
    }

    @Override
    public void addShape(Shape s) {
        // Keeps circle and warningCircle matched to shapes by subtype.
        if (s.getSubType() == TREASURE_SHAPE) {
            if (s instanceof Circle) {
                circle = (Circle) s;
            }
        } else if (s.getSubType() == WARNING_SHAPE) {
            if (s instanceof Circle) {
                warningCircle = (Circle) s;
            }
        }
        super.addShape(s);
    }

    // Object type id of treasures
    public int getType() {
        return ObjectTypes.TREASURE;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public double getRadius() {
        return circle.getRadius();
    }

    public double getWarnRadius() {
        return warningCircle.getRadius();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getGemTypes() {
        return this.gemTypes;
    }

    public boolean isBandit() {
        return this.bandit;
    }

    public void setCustomQueueDelay(long ammount) {
        this.customQueueDelay = ammount;
    }
}
