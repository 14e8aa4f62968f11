package fi.pridetra.taz.android.platform.engine;

/**
 * Where a game object is and how it moves. An absolute location holds latitude in x and
 * longitude in y; a relative one (the default) metres east and north of the origo. The
 * direction is the heading in degrees, 0 = north; the angle is the body's rotation in radians.
 */
public class Location extends Position {
    private float angle;
    private float angularVelocity;
    private double direction;
    private double velocity;
    private Integer gameObjectId;
    private boolean absolute;

    public Location() {
        this(0d, 0d);
    }

    public Location(double x, double y) {
        super(x, y);
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngularVelocity() {
        return angularVelocity;
    }

    public void setAngularVelocity(float angularVelocity) {
        this.angularVelocity = angularVelocity;
    }

    public double getDirection() {
        return direction;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public double getVelocity() {
        return velocity;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }

    public Integer getGameObjectId() {
        return gameObjectId;
    }

    public void setGameObjectId(Integer gameObjectId) {
        this.gameObjectId = gameObjectId;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public void setIsAbsolute(boolean absolute) {
        this.absolute = absolute;
    }
}
