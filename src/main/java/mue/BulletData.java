package mue;

/**
 * An enemy bullet (wave), inferred from the shooter's energy drop.
 * <p>
 * Keeps the shooter's position and this robot's position, heading, velocity
 * and acceleration at the firing tick. Guess factors follow the rule of
 * {@link WaveSurfingMovement#onEnemyWave}, since both feed the same tables;
 * {@link FireSnapshot} is the twin on the gun's side.
 */
class BulletData {

    /** x-position of the shooter at the firing tick */
    private double originX;
    /** y-position of the shooter at the firing tick */
    private double originY;
    /** Bullet power */
    private double power;
    /** Bullet speed */
    private double speed;
    /** x-position of this robot at the firing tick */
    private double robotX;
    /** y-position of this robot at the firing tick */
    private double robotY;
    /** Heading of this robot at the firing tick */
    private double robotHeading;
    /** Velocity of this robot at the firing tick */
    private int robotVelocity;
    /** Acceleration (-1, 0, 1) of this robot at the firing tick */
    private int robotAcceleration;
    /** Firing tick */
    private long time;
    /** Direction from the origin to this robot at the firing tick */
    private double directAngle;
    /** Maximum escape angle in degrees */
    private double escapeAngle;
    /** 1 or -1: the sense in which guess factors count */
    private int orientation;
    /** Is the bullet still in the air? */
    private boolean active;


    /**
     * Constructor.
     * 
     * @param name
     *            name of the shooter
     * @param originX
     *            x-position of the shooter
     * @param originY
     *            y-position of the shooter
     * @param power
     *            bullet power
     * @param robotX
     *            x-position of this robot at the firing tick
     * @param robotY
     *            y-position of this robot at the firing tick
     * @param robotHeading
     *            heading of this robot at the firing tick
     * @param robotVelocity
     *            velocity of this robot at the firing tick
     * @param robotAcceleration
     *            acceleration of this robot at the firing tick
     * @param time
     *            the firing tick
     */
    public BulletData(String name, double originX, double originY,
            double power, double robotX, double robotY,
            double robotHeading, int robotVelocity, int robotAcceleration,
            long time) {
        this.originX = originX;
        this.originY = originY;
        this.power = power;
        this.speed = 20.0 - 3.0 * power;
        this.robotX = robotX;
        this.robotY = robotY;
        this.robotHeading = robotHeading;
        this.robotVelocity = robotVelocity;
        this.robotAcceleration = robotAcceleration;
        this.time = time;
        this.directAngle = Util.direction(originX, originY, robotX, robotY);
        this.escapeAngle = Math.toDegrees(Math.asin(8.0 / this.speed));
        // Positive factors point the way the robot drove at the firing tick: the sign turns when
        // the heading pointed away from the clockwise perpendicular, and again when driving
        // backwards.
        this.orientation = 1;
        if (Math.abs(Util.relativeAngle(robotHeading,
                this.directAngle + 90.0)) > 90.0) {
            this.orientation *= -1;
        }
        if (robotVelocity < 0) {
            this.orientation *= -1;
        }
        this.active = true;
    }


    /**
     * Returns the guess factor of an absolute angle from the origin.
     * 
     * @param heading
     *            the angle in degrees
     * @return the guess factor in [-1, 1]
     */
    public final double getGuessFactor(double heading) {
        return this.orientation * Util.confine(Util.relativeAngle(
                this.directAngle, heading) / this.escapeAngle, -1.0, 1.0);
    }


    /**
     * Returns the guess factor of a point.
     * 
     * @param x
     *            x-position of the point
     * @param y
     *            y-position of the point
     * @return the guess factor in [-1, 1]
     */
    public final double getGuessFactor(double x, double y) {
        return this.getGuessFactor(Util.direction(this.originX,
                this.originY, x, y));
    }


    /**
     * Returns the absolute angle from the origin for a guess factor; the
     * inverse of {@link #getGuessFactor(double)}.
     * 
     * @param guessFactor
     *            the guess factor
     * @return the angle in degrees
     */
    public final double getHeading(double guessFactor) {
        return this.directAngle + this.orientation * guessFactor
                * this.escapeAngle;
    }


    /**
     * Is the bullet still in the air?
     * 
     * @return is the bullet active?
     */
    public final boolean isActive() {
        return this.active;
    }


    /**
     * Marks the bullet as no longer in the air.
     */
    public final void deactivate() {
        this.active = false;
    }


    /**
     * Returns the firing tick.
     * 
     * @return the firing tick
     */
    public final long getTime() {
        return this.time;
    }


    /**
     * Returns the bullet speed, 20 - 3 * power.
     * 
     * @return the bullet speed
     */
    public final double getSpeed() {
        return this.speed;
    }


    /**
     * Returns the bullet power.
     * 
     * @return the bullet power
     */
    public final double getPower() {
        return this.power;
    }


    /**
     * Returns the x-position of the shooter.
     * 
     * @return the x-position of the shooter
     */
    public final double getOriginX() {
        return this.originX;
    }


    /**
     * Returns the y-position of the shooter.
     * 
     * @return the y-position of the shooter
     */
    public final double getOriginY() {
        return this.originY;
    }


    /**
     * Returns the x-position of this robot at the firing tick.
     * 
     * @return the x-position of this robot at the firing tick
     */
    public final double getRobotX() {
        return this.robotX;
    }


    /**
     * Returns the y-position of this robot at the firing tick.
     * 
     * @return the y-position of this robot at the firing tick
     */
    public final double getRobotY() {
        return this.robotY;
    }


    /**
     * Returns the heading of this robot at the firing tick.
     * 
     * @return the heading of this robot at the firing tick
     */
    public final double getRobotHeading() {
        return this.robotHeading;
    }


    /**
     * Returns the velocity of this robot at the firing tick.
     * 
     * @return the velocity of this robot at the firing tick
     */
    public final int getRobotVelocity() {
        return this.robotVelocity;
    }


    /**
     * Returns the acceleration (-1, 0, 1) of this robot at the firing tick.
     * 
     * @return the acceleration of this robot at the firing tick
     */
    public final int getRobotAcceleration() {
        return this.robotAcceleration;
    }

} // BulletData
