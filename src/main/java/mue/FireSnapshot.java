package mue;

import robocode.Robot;

/**
 * A snapshot of data needed for the calculation of statistical data.
 */
class FireSnapshot {

    /** X-coordinate where the bullet is fired */
    private double originX = 0.0;
	/** Y-coordinate where the bullet is fired */
    private double originY = 0.0;
	/** Estimated X-coordinate of the target when the bullet is fired */
    private double targetX;
	/** Estimated Y-coordinate of the target when the bullet is fired */
    private double targetY;
	/** Distance to target when the bullet is fired */
    private double distance;
	/** Velocity of target when the bullet is fired */
    private double velocity;
	/** Heading of target when bullet is fired */
    private double heading;
	/** Energy of target when bullet is fired */
    private double energy;
	/** Last velocity of target */
    private double lastVelocity;
	/** Movement direction of target when bullet is fired */
    private int orbitDirection;
	/** Average velocity of target */
    private double averageVelocity;
	/** Acceleration (-1, 0, 1) of target when bullet is fired */
    private int acceleration;
	/** Angular velocity of target when bullet is fired */
    private double angularVelocity;
	/** Average Angular velocity of target */
    private double averageAngularVelocity;
	/** Angular acceleration (-1, 0, 1) of target when bullet is fired */
    private int angularAcceleration;
    /** Average heading of target */
    private double averageHeading;
	/** Firepower used for the shot */
    private double power;
	/** Time since last acceleration */
    private int timeSinceLastAcceleration;
	/** Time since last deceleration */
    private int timeSinceLastDeceleration;
	/** Time when bullet is fired */
    private long time;
	/** Direction to target when bullet is fired */
    private double targetAngle;
	/** Maximum escape angle possible for target when bullet is fired */
    private double escapeAngle;

    /**
     * Creates a new <code>FireSnapshot</code> instance.
     * @param data <code>RobotData</code> object containing estimated data of target
     * @param power firepower used
     */
    public FireSnapshot(RobotData data, double power) {
		// The constructor copies only the target's state. Origin, time, distance, target angle and
		// escape angle stay at their defaults until setRobot is called, so getGuessFactor must not
		// be used before that.
		Position position = data.guessPosition();

	    this.targetX = position.getX();
	    this.targetY = position.getY();
	    // Distance and time start at zero here and are filled in by setRobot from the firing
	    // robot.
	    this.distance = 0.0;
	    this.velocity = data.getVelocity();
	    this.lastVelocity = data.getLastVelocity();
	    this.orbitDirection = data.getOrbitDirection();
	    this.heading = data.getHeading();
	    this.energy = data.getEnergy();
	    this.averageVelocity = data.getAverageVelocity();
	    this.acceleration = data.getAcceleration();
	    this.angularVelocity = data.getAngularVelocity();
	    this.averageAngularVelocity = data.getAverageAngularVelocity();
	    this.angularAcceleration = data.getAngularAcceleration();
	    this.averageHeading = data.getAverageHeading();
	    this.power = power;
	    this.timeSinceLastAcceleration = data.getTimeSinceLastAcceleration();
	    this.timeSinceLastDeceleration = data.getTimeSinceLastDeceleration();
	    this.time = 0;
    }

    /**
     * Sets robot and time data.
     * @param robot robot firing the bullet
     */
    public void setRobot(Robot robot) {
		originX = robot.getX();
		originY = robot.getY();
		time = robot.getTime();
	    // Distance must be set before the escape angle below, which divides by it.
	    distance = Util.distance(originX, originY, targetX, targetY);
	    targetAngle = Util.direction(originX, originY, targetX, targetY);
	    // Bullet speed is 20 - 3 * power. The ceiling gives whole ticks of flight, and 8 per tick
	    // is the farthest the target can move meanwhile. Example: power 2 gives speed 14; at
	    // distance 400, 400 / 14 = 28.57, rounded up to 29 ticks; 8 * 29 = 232, 232 / 400 = 0.58,
	    // and asin(0.58) is about 35.45 degrees.
	    escapeAngle = Math.toDegrees(Math.asin(8.0 * Math.ceil(distance / (20.0 - 3.0 * power)) / distance));
	    // A negative escape angle makes a positive guess factor always mean "along the target's
	    // orbit direction", whichever way it circles.
	    if (orbitDirection == -1) escapeAngle *= -1;
	}

    /**
     * Get X-coordinate where the bullet is fired.
     *
     * @return X-coordinate where the bullet is fired
     */
    public final double getOriginX() {
		return originX;
    }

    /**
     * Get Y-coordinate where the bullet is fired.
     *
     * @return Y-coordinate where the bullet is fired
     */
    public final double getOriginY() {
		return originY;
    }

    /**
     * Get estimated X-coordinate of the target when the bullet is fired.
     *
     * @return estimated X-coordinate of the target when the bullet is fired
     */
    public final double getTargetX() {
		return targetX;
    }

    /**
     * Get estimated Y-coordinate of the target when the bullet is fired.
     *
     * @return estimated Y-coordinate of the target when the bullet is fired
     */
    public final double getTargetY() {
		return targetY;
    }

    /**
     * Get distance to target when the bullet is fired.
     *
     * @return distance to target when the bullet is fired
     */
    public final double getDistance() {
		return distance;
    }

    /**
     * Get velocity of target when the bullet is fired.
     *
     * @return velocity of target when the bullet is fired
     */
    public final double getVelocity() {
		return velocity;
    }

    /**
     * Get last velocity of target.
     *
     * @return last velocity of target
     */
    public final double getLastVelocity() {
		return lastVelocity;
    }

    /**
     * Get movement direction of target when the bullet is fired.
     *
     * @return movement direction of target when the bullet is fired
     */
    public final int getOrbitDirection() {
		return orbitDirection;
    }

    /**
     * Get heading of target when the bullet is fired.
     *
     * @return heading of target when the bullet is fired
     */
    public final double getHeading() {
		return heading;
    }

    /**
     * Get energy of target when the bullet is fired.
     *
     * @return energy of target when the bullet is fired
     */
    public final double getEnergy() {
		return energy;
    }

    /**
     * Get average velocity of target.
     *
     * @return average velocity of target
     */
    public final double getAverageVelocity() {
		return averageVelocity;
    }

    /**
     * Get acceleration (-1, 0, 1) of target when the bullet is fired.
     *
     * @return acceleration (-1, 0, 1) of target when the bullet is fired
     */
    public final int getAcceleration() {
		return acceleration;
    }

    /**
     * Get angular velocity of target when the bullet is fired.
     *
     * @return angular velocity of target when the bullet is fired
     */
    public final double getAngularVelocity() {
		return angularVelocity;
    }

    /**
     * Get average angular velocity of target.
     *
     * @return average angular velocity of target
     */
    public final double getAverageAngularVelocity() {
		return averageAngularVelocity;
    }

    /**
     * Get angular acceleration (-1, 0, 1) of target when the bullet is fired.
     *
     * @return angular acceleration (-1, 0, 1) of target when the bullet is fired
     */
    public final int getAngularAcceleration() {
		return angularAcceleration;
    }

    /**
     * Get average heading of target.
     *
     * @return average heading of target
     */
    public double getAverageHeading() {
        return averageHeading;
    }

    /**
     * Get firepower used for the shot.
     *
     * @return firepower used for the shot
     */
    public final double getPower() {
		return power;
    }

    /**
     * Get time since last acceleration.
     *
     * @return time since last acceleration
     */
    public final int getTimeSinceLastAcceleration() {
		return timeSinceLastAcceleration;
    }

    /**
     * Get time since last deceleration.
     *
     * @return time since last deceleration
     */
    public final int getTimeSinceLastDeceleration() {
		return timeSinceLastDeceleration;
    }

	/**
     * Calculates a guess factor for this snapshot, taking into account
     * current direction and max escape angle.
     *
     * @param x target X-coordinate
     * @param y target Y-coordinate
     * @return the guess factor (0=head-on, -1/1=max angle away)
     */
    public final double getGuessFactor(double x, double y) {
		// The point is turned into a bearing from the firing origin before it is scaled.
		return getGuessFactor(Util.direction(originX, originY, x, y));
    }

    /**
     * Calculates a guess factor for this snapshot, taking into account
     * current direction and max escape angle.
     *
     * @param angle target angle
     * @return the guess factor (0=head-on, -1/1=max angle away)
     */
    public final double getGuessFactor(double angle) {
		// The offset from the aimed-at direction is expressed as a fraction of the signed escape
		// angle and clamped to [-1, 1]. Example: with a 35.45 degree escape angle, an offset of
		// 17.7 degrees gives about 0.5.
		return Util.confine(Util.relativeAngle(targetAngle, angle) / escapeAngle, -1.0, 1.0);
    }

    /**
     * Get time.
     *
     * @return time
     */
    public final long getTime() {
		return time;
    }

}
