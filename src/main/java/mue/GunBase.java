package mue;

import robocode.AdvancedRobot;

/**
 * Base class for guns.
 */
abstract class GunBase implements Gun {
    /** Distance needed to stop */
    protected static final double[] STOP_DISTANCE = {0, 0, 0, 1, 2, 4, 6, 9, 12, 16};

    /** Owner robot of the gun */
    private AdvancedRobot robot;
    /** Name of the gun */
    private String name;

    /**
     * Constructor.
     *
     * @param robot   robot using this gun
     * @param name    name of the gun
     */
    public GunBase(AdvancedRobot robot, String name) {
        this.robot = robot;
        this.name = name;
    }

    /**
     * Returns the angle to which the gun should be pointed.
     *
     * @param targetData target <code>RobotData</code>
     * @param power bullet power to be used later
     *
     * @return angle in which to shoot to hit the target
     */
    public double getFireAngle(RobotData targetData, double power) throws NoDataException {
        // With no target data there is nothing to aim at, so an exception is thrown rather than an
        // angle returned.
        if (targetData == null || targetData.isEmpty()) {
            throw new NoDataException("No target data available.");
        }

        // Aiming starts from the position expected next tick, not the current one, and uses the
        // current time as the fire time.
        return getFireAngle(getNextPosition(robot), targetData, power, robot.getTime());
    }

    /**
     * Simulates fire.
     *
     * @param wave wave to which the simulated shot is added
     */
    public void simulateFire(StatisticWave wave) throws NoDataException {
        if (wave.getTarget() == null || wave.getTarget().isEmpty()) {
            throw new NoDataException("No target data available.");
        }

        wave.addGun(this, getFireAngle(getNextPosition(robot), wave.getTarget(), wave.getPower(), robot.getTime()));
    }

    /**
     * Called when a scan event occurs, for use in scan waves and in virtual gun etc.
     */
    public void onScan(RobotData targetData) {
    }

    /**
     * Called when a wave has passed a robot.
     *
     * @param name the name of the target robot
     * @param wave the snapshot taken when the wave was fired
     * @param targetX target x position when scan event occured
     * @param targetY target y position when scan event occured
     * @param isReal is it a real bullet or a virtual bullet
     */
    public void onScanWave(String name, FireSnapshot wave, double targetX, double targetY, boolean isReal) {
    }

    /**
     * Get the name of the gun.
     *
     * @return name of the gun
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the angle to which the gun should be pointed.
     *
     * @param start start position
     * @param targetData target <code>RobotData</code> object containing estimated data of target
     * @param power bullet power to be used later
     * @param fireTime time of the shot
     *
     * @return the angle in which the bullet should be fired to hit the robot
     */
    protected abstract double getFireAngle(Position start, RobotData targetData, double power, long fireTime);

    /**
     * Returns the expected position for the next turn.
     *
     * @return next expected position for movement
     */
    protected final Position getNextPosition(AdvancedRobot robot) {
        double turnRemaining = robot.getTurnRemaining();
        // The maximum turn rate is 10 - 0.75 * |velocity| degrees per tick. Example: at speed 8 it
        // is 4 degrees.
        double maxTurn = 10.0 - 0.75 * Math.abs(robot.getVelocity());

        if (turnRemaining > maxTurn) turnRemaining = maxTurn;
        if (turnRemaining < -maxTurn) turnRemaining = -maxTurn;

        // This is the heading after at most one tick of turning.
        double heading = turnRemaining + robot.getHeading();
        int velocity = (int) Math.round(robot.getVelocity());
        int distanceRemaining = (int) Math.round(robot.getDistanceRemaining());

        // moving backwards: mirror heading, distance and velocity
        if (velocity < 0) {
            heading += 180;
            distanceRemaining = -distanceRemaining;
            velocity = -velocity;
        }

        // STOP_DISTANCE[v] is the distance needed to stop from speed v. Rounded speeds stay within
        // 0..8, so index velocity + 1 is used only below 8, keeping every index in 0..9. A
        // decrease of 2 matches the braking rate. Example: speed 6 with 8 units left gives 8 - 5 =
        // 3, which is less than STOP_DISTANCE[5] = 4, so the speed drops to 4.
        if (velocity > 1 && distanceRemaining - (velocity - 1) < STOP_DISTANCE[velocity - 1]) {
            // too fast to stop
            velocity -= 2;
        } else if (velocity > 0 && distanceRemaining - velocity < STOP_DISTANCE[velocity]) {
            // slow down
            velocity--;
        } else if (velocity < 8 && distanceRemaining - (velocity + 1) >= STOP_DISTANCE[velocity + 1]) {
            // speed up
            velocity++;
        }

        // Sine is used for x and cosine for y because headings are measured clockwise from north.
        double x = robot.getX() + Math.sin(Math.toRadians(heading)) * velocity;
        double y = robot.getY() + Math.cos(Math.toRadians(heading)) * velocity;

        return new Position(x, y);
    }

    /**
     * Is position inside battle field.
     *
     * @param x X-coordinate
     * @param y Y-coordinate
     * @return true if position is inside battle field
     */
    protected final boolean isInsideField(double x, double y) {
        // 18 is half the robot size; the point is treated as a robot centre that must clear the
        // walls.
        if (x >= 18.0 && x <= robot.getBattleFieldWidth() - 18.0 &&
            y >= 18.0 && y <= robot.getBattleFieldHeight() - 18.0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get battle field width.
     *
     * @return battle field width
     */
    protected final double getBattleFieldWidth() {
        return robot.getBattleFieldWidth();
    }

    /**
     * Get battle field height.
     *
     * @return battle field height
     */
    protected final double getBattleFieldHeight() {
        return robot.getBattleFieldHeight();
    }

}
