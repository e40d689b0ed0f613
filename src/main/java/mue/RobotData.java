package mue;

import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/**
 * Data file for one robot.
 * <p>
 * Stores the robot's energy, position, heading and acceleration, average
 * velocity and heading change. Approximates real bullet power and energy
 * changes.
 * 
 */
class RobotData {

    /** Robot this file is about. */
    private RobotBase owner;

    /** Robot name */
    private String name;

    /** Current energy */
    private double energy;

    /** Current x position (only correct when scanned) */
    private double x;
    /** Current y position (only correct when scanned) */
    private double y;
    /** Current distance */
    private double distance;
    /** Last heading */
    private double heading;
    /** Last direction to the owner */
    private double direction;
    /** Current velocity */
    private double velocity;
    /** Last velocity */
    private double lastVelocity;
    /** Current angular velocity */
    private double angularVelocity;
    /** Last angular velocity */
    private double lastAngularVelocity;
    /** bot is orbiting clockwise(1) or counter-clockwise(-1) */
    private int orbitDirection;
    /** Time since last acceleration. */
    private int timeSinceLastAcceleration;
    /** Time since last deceleration. */
    private int timeSinceLastDeceleration;
    /** Time of last scan */
    private long time;

    /** Heading change per tick between the last two scans */
    private double headingChange;
    /** Maximum forward velocity ever */
    private double maxVelocity;
    /** Average velocity ever */
    private double averageVelocity;
    /** Average heading ever */
    private double averageHeading;
    /** Maximum backward velocity ever */
    private double minVelocity;
    /** Average angular velocity ever */
    private double averageAngularVelocity;
    /** Average fire power ever */
    private double averageFirePower;
    /** Shots by this robot */
    private int shots;

    /** The minimum x-position to consider. */
    private double minX;
    /** The minimum y-position to consider. */
    private double minY;
    /** The maximum x-position to consider. */
    private double maxX;
    /** The maximum y-position to consider. */
    private double maxY;

    /** How often was the position guessed since the last scan event */
    private int guessedPositions;

    /** True if the robot is still alive */
    private boolean alive;
    /** True if the file was never updated. */
    private boolean empty;

    /** Weight of the new value for average velocity: newV = (1-factor) * oldV + factor * v */
    private static final double VELOCITY_FACTOR = 0.3;


    /**
     * Constructor. Takes the owner robot and the robot's name and remembers:
     * <list>
     * <li>owner</li>
     * <li>name</li>
     * <li>minimum x and y</li>
     * <li>maximum x and y</li>
     * <li><code>guessedPositions = 0</code></li>
     * <li><code>averageVelocity = 0</code></li>
     * <li><code>averageHeading = 0</code></li>
     * <li><code>averageAngularVelocity = 0</code></li>
     * <li><code>timeSinceLastAcceleration = 0</code></li>
     * <li><code>timeSinceLastDeceleration = 0</code></li>
     * <li><code>velocity = 0</code></li>
     * <li><code>angularVelocity = 0</code></li>
     * <li><code>orbitDirection = 0</code></li>
     * <li><code>shots = 0</code></li>
     * <li><code>averageFirePower = 2.0</code></li>
     * <li><code>alive = true</code></li>
     * <li><code>empty = true</code></li>
     * </list>
     * 
     * @param owner
     *            the owner robot
     * @param name
     *            the name of the robot about which <code>this</code> is a
     *            robot data file
     */
    public RobotData(RobotBase owner, String name) {
        // Energy, position and scan time stay meaningless until the first scan clears empty, and
        // the getters return 0 until then.
        this.owner = owner;

        this.name = name;

        // positions
        this.minX = 18.0;
        this.minY = 18.0;
        this.maxX = owner.getBattleFieldWidth() - 18.0;
        this.maxY = owner.getBattleFieldHeight() - 18.0;

        // guessing
        this.guessedPositions = 0;

        // movement history
        this.averageVelocity = 0;
        this.averageHeading = 0;
        this.averageAngularVelocity = 0;
        this.timeSinceLastAcceleration = 0;
        this.timeSinceLastDeceleration = 0;
        this.velocity = 0;
        this.angularVelocity = 0;
        this.orbitDirection = 0;

        // fire history
        this.averageFirePower = 2.0;
        this.shots = 0;

        // initial state
        this.alive = true;
        this.empty = true;
    }


    // updating ===================================================

    /**
     * Updates the total number of shots, the average fire power and creates a
     * snapshot if neccessary.
     * 
     * @param energyNew
     *            new energy
     * @param time
     *            time
     * @return snapshot of the firing robot
     */
    protected BulletData adaptEnergy(double energyNew, long time) {
        BulletData snapshot = null;
        // Positive when the robot lost energy since the last stored value.
        double energyDelta = this.energy - energyNew;

        // inactivity timer
        if ((Math.abs(energyDelta) > 1.0e-4) && ((! this.owner
                .getKnowledge().inactivityTimerExpired()) || (Math
                .abs(energyDelta - 0.1) > 1.0e-4))) {
            this.owner.getKnowledge().updateEnergyChange(time);
        }

        // update shots
        if (! this.empty && (this.owner.getOthers() <= 1)
                && ((! this.owner.getKnowledge().inactivityTimerExpired()) || (Math
                .abs(energyDelta - 0.1) > 1.0e-4))) {
            // maybe a shot?
            if ((energyDelta < 3.0001) && ((energyDelta > 0.0999) || ((energyDelta > 1.0e-4) && (energyNew < 1.0e-4)))) {
                // if all energy used up, fire power is energy delta
                double power;
                // A robot that spends its last energy may fire below 0.1, so the whole drop is the
                // power. For example, a drop of 0.05 to 0 gives power 0.05.
                if ((energyDelta <= 0.0999) && (energyNew < 1.0e-4)) {
                    power = energyDelta;
                } else {
                    // Trims float noise at the edges, for example 3.00005 becomes 3.0.
                    power = Util.confine(energyDelta, 0.1, 3.0);
                }
                this.shots++;
                // The drop is dated one tick back and paired with this robot's state from that
                // tick, when the shot was aimed. this.x and this.y still hold the previous scan,
                // because callers run this before updating the position.
                snapshot = new BulletData(this.name, this.x, this.y,
                        power, this.owner.getOldX(), this.owner
                        .getOldY(), this.owner.getOldHeading(),
                        this.owner.getOldVelocity(), this.owner
                        .getOldAcceleration(), time - 1);
                // Exponential average weighted 0.2 toward the new shot: an average of 2.0 and a
                // 3.0 shot give 2.2.
                this.averageFirePower = this.averageFirePower * 0.8
                        + power * 0.2;
            }
        }

        // set new energy, return snapshot if neccessary
        this.energy = energyNew;
        return snapshot;
    }


    /**
     * Updates the file with the date found in the event.
     * <p>
     * Logs the "average" velocity and the heading change per tick since the
     * last scan.
     * <p>
     * If it has missed some turns, it presumes constant turn; thus the average
     * is that turn.
     * 
     * @param event
     *            the scan event
     * @throws IllegalArgumentException
     *             if the event is not about the robot this file is about
     * @return a snapshot of the fired bullet if one was fired
     */
    public BulletData update(ScannedRobotEvent event) throws IllegalArgumentException {
        if (! event.getName().equals(this.name)) {
            throw new IllegalArgumentException(
                    "RobotFile.update: event (" + event.getName()
                            + ") is not about the robot this file "
                            + "is about (" + this.name + ").");
        }
        // Drops scans that are not newer than the stored one. The first scan is always taken.
        if (this.empty || (this.time < event.getTime())) {
            // bullet firing
            BulletData snapshot = this.adaptEnergy(event.getEnergy(), event
                    .getTime());

            // estimated position
            double angle = Math.toRadians(this.owner.getHeading() + event
                    .getBearing());
            this.distance = event.getDistance();
            this.x = this.owner.getX() + Math.sin(angle) * event
                    .getDistance();
            this.y = this.owner.getY() + Math.cos(angle) * event
                    .getDistance();

            // check direction, acceleration
            this.lastVelocity = this.velocity;
            this.velocity = event.getVelocity();
            this.lastAngularVelocity = this.angularVelocity;
            // A stationary robot keeps its previous orbitDirection.
            if (Math.abs(this.velocity) > 1.0e-4) {
                // Heading relative to the clockwise tangent around us: under 90 means clockwise,
                // over 90 counter-clockwise. Exactly 90 leaves the value unchanged.
                double d = Util.relativeAngle(Math.toDegrees(angle)
                        + 90.0, event.getHeading());
                if (Math.abs(d) < 90.0) {
                    this.orbitDirection = 1;
                }
                if (Math.abs(d) > 90.0) {
                    this.orbitDirection = -1;
                }
                // Driving backward travels opposite to the heading, so the sense flips.
                if (this.velocity < 0.0) {
                    this.orbitDirection *= -1;
                }
            }
            // These count scans, not ticks. A magnitude change of more than 0.5 resets the
            // matching counter.
            this.timeSinceLastAcceleration++;
            this.timeSinceLastDeceleration++;
            if (Math.abs(this.velocity) - Math.abs(this.lastVelocity) > 0.5) {
                this.timeSinceLastAcceleration = 0;
            } else if (Math.abs(this.velocity)
                    - Math.abs(this.lastVelocity) < - 0.5) {
                this.timeSinceLastDeceleration = 0;
            }

            // add to statistics
            if (this.empty) {
                this.maxVelocity = this.velocity;
                this.minVelocity = this.velocity;
                this.averageVelocity = this.velocity;
                this.headingChange = 0.0;
                this.averageHeading = event.getHeading();
            } else {
                if (this.velocity > this.maxVelocity) {
                    this.maxVelocity = this.velocity;
                }
                if (this.velocity < this.minVelocity) {
                    this.minVelocity = this.velocity;
                }
                this.averageVelocity = this.averageVelocity
                        * (1.0 - RobotData.VELOCITY_FACTOR) + this.velocity
                        * RobotData.VELOCITY_FACTOR;
                // Divided by elapsed ticks, so 20 degrees over 2 ticks gives 10 per tick. The time
                // check above ensures the divisor is at least 1 here.
                this.headingChange = Util.relativeAngle(this.heading,
                        event.getHeading())
                        / (event.getTime() - this.time);
                final double factor = 0.4;
                // This equals averageHeading + 0.4 * relative change. Working on the relative
                // angle avoids mixing raw headings across the 0/360 wrap.
                this.averageHeading = this.averageHeading
                        * (1.0 - factor)
                        + (this.averageHeading + Util.relativeAngle(
                                this.averageHeading, event
                                .getHeading()))
                        * factor;
                // calculate angular velocity
                angle = Util.relativeAngle(this.direction, this.owner
                        .getHeading()
                        + event.getBearing())
                        / (event.getTime() - this.time);
                this.angularVelocity = Math.toRadians(angle)
                        * event.getDistance();
                this.averageAngularVelocity = this.averageAngularVelocity
                        * (1.0 - RobotData.VELOCITY_FACTOR)
                        + this.angularVelocity
                        * RobotData.VELOCITY_FACTOR;
            }
            // save for next turn
            this.heading = event.getHeading();
            this.direction = this.owner.getHeading()
                    + event.getBearing();
            this.time = event.getTime();
            this.guessedPositions = 0;
            this.empty = false;
            return snapshot;
        }
        return null;
    } // update( ScannedRobotEvent )


    /**
     * Subtracts the bullet damage from the stored energy and adapts the
     * energy to the value reported by the event.
     * 
     * @param event
     *            bullet hit event
     * @return snapshot of the wave
     * @throws IllegalArgumentException
     *             if the event is not about the robot this file is about
     */
    public BulletData update(BulletHitEvent event)
            throws IllegalArgumentException {
        if (! event.getName().equals(this.name)) {
            throw new IllegalArgumentException(
                    "RobotFile.update: event (" + event.getName()
                            + ") is not about the robot this file "
                            + "is about (" + this.name + ").");
        }
        if (! this.empty && (this.time < event.getTime())) {
            // Robocode bullet damage is 4 * power, plus 2 * (power - 1) above power 1. Power 3
            // costs 16. It is subtracted first, so adaptEnergy does not read the damage as a shot.
            this.energy -= 4.0 * event.getBullet().getPower();
            if (event.getBullet().getPower() > 1.0) {
                this.energy -= 2.0
                        * (event.getBullet().getPower() - 1.0);
            }
            return this.adaptEnergy(event.getEnergy(), event.getTime());
        }
        return null;
    }


    /**
     * Adds the energy the robot gained by hitting us.
     * 
     * @param event
     *            hit by bullet event
     * @return always <code>null</code>
     * @throws IllegalArgumentException
     *             if the event is not about the robot this file is about
     */
    public BulletData update(HitByBulletEvent event)
            throws IllegalArgumentException {
        if (! event.getName().equals(this.name)) {
            throw new IllegalArgumentException(
                    "RobotFile.update: event (" + event.getName()
                            + ") is not about the robot this file "
                            + "is about (" + this.name + ").");
        }
        if (! this.empty && (this.time < event.getTime())) {
            // The shooter regains 3 * power. Adding it keeps the next energy comparison from
            // hiding a shot behind the gain.
            this.energy += event.getPower() * 3.0;
            return null;
        }
        return null;
    }


    /**
     * Updates the energy with the provided event, subtracting the collision
     * damage first.
     * 
     * @param event
     *            hit robot event
     * @return the bullet data if a shot was detected, otherwise
     *         <code>null</code>
     * @throws IllegalArgumentException
     *             if the event is not about the robot this file is about
     */
    public BulletData update(HitRobotEvent event)
            throws IllegalArgumentException {
        if (! event.getName().equals(this.name)) {
            throw new IllegalArgumentException(
                    "RobotFile.update: event (" + event.getName()
                            + ") is not about the robot this file "
                            + "is about (" + this.name + ").");
        }
        if (! this.empty && (this.time < event.getTime())) {
            // Ramming costs 0.6. It is removed before adaptEnergy, so the collision is not read as
            // a 0.6 shot.
            this.energy -= 0.6;
            return this.adaptEnergy(event.getEnergy(), event.getTime());
        }
        return null;
    }


    /**
     * Sets the robot status to not alive, resets the energy, velocity and
     * heading change.
     * 
     * @param event
     *            robot death event
     * @return always <code>null</code>
     */
    public BulletData update(RobotDeathEvent event) {
        // Applied without the time check, and empty is left unchanged.
        if (! event.getName().equals(this.name)) {
            throw new IllegalArgumentException(
                    "RobotFile.update: event (" + event.getName()
                            + ") is not about the robot this file "
                            + "is about (" + this.name + ").");
        }
        // no energy left
        this.alive = false;
        this.energy = 0.0;
        this.velocity = 0.0;
        this.headingChange = 0.0;
        return null;
    }


    // Getting prediction =========================================

    /**
     * Guesses the position of the target. Calls
     * <code>guessPosition(owner.getTime())</code>.
     * 
     * @throws NoDataException
     *             if no data about the robot is available
     * @return the position
     */
    public Position guessPosition() throws NoDataException {
        return this.guessPosition(this.owner.getTime());
    }


    /**
     * Guesses the position of the target at the given time. It simply assumes
     * that the robot keeps its last heading and velocity.
     * 
     * @param time
     *            the time at which the target will be probably in that
     *            guessed position
     * @throws NoDataException
     *             if no data about the robot is available
     * @return the guessed position
     */
    public Position guessPosition(long time) throws NoDataException,
            IllegalArgumentException {
        if (this.empty) {
            throw new NoDataException(
                    "RobotFile.guessPosition: No data for movement "
                            + "prediction available.");
        }

        double newX = this.x;
        double newY = this.y;
        // Straight-line extrapolation along the last heading, used only when the robot is moving
        // and the time lies after the scan. Heading 0 and velocity 8 over 3 ticks add 24 to y,
        // clamped to [minY, maxY].
        if ((Math.abs(this.velocity) >= 1.0e-4) && (time > this.time)) {
            // keep the guessed position inside the field
            newX = Util.confine(newX + Math
                    .sin(Math.toRadians(this.heading))
                    * this.velocity * (time - this.time), this.minX,
                    this.maxX);
            newY = Util.confine(newY + Math
                    .cos(Math.toRadians(this.heading))
                    * this.velocity * (time - this.time), this.minY,
                    this.maxY);
        }
        return new Position(newX, newY);
    } // guessPosition( long )


    // --- GETTER --------------------------

    /**
     * Returns the name of the robot.
     * 
     * @return the name of the robot
     */
    public final String getName() {
        return this.name;
    }


    /**
     * Returns the last energy of the robot.
     * 
     * @return the last energy of the robot
     */
    public final double getEnergy() {
        return (this.empty ? 0.0 : this.energy);
    }


    /**
     * Returns the last x position of the robot.
     * 
     * @return the last x position of the robot
     */
    public final double getX() {
        return (this.empty ? 0.0 : this.x);
    }


    /**
     * Returns the last y position of the robot.
     * 
     * @return the last y position of the robot
     */
    public final double getY() {
        return (this.empty ? 0.0 : this.y);
    }


    /**
     * Returns the last distance to the robot.
     * 
     * @return the last distance to the robot
     */
    public final double getDistance() {
        return (this.empty ? 0.0 : this.distance);
    }


    /**
     * Returns the last heading of the robot.
     * 
     * @return the last heading of the robot
     */
    public final double getHeading() {
        return (this.empty ? 0.0 : this.heading);
    }


    /**
     * Returns the last velocity of the robot.
     * 
     * @return the last velocity of the robot
     */
    public final double getVelocity() {
        return (this.empty ? 0.0 : this.velocity);
    }


    /**
     * Returns the number of scans since the last acceleration. Reset to 0 on
     * each acceleration.
     * 
     * @return scans since the last acceleration
     */
    public final int getTimeSinceLastAcceleration() {
        return this.timeSinceLastAcceleration;
    }


    /**
     * Returns the number of scans since the last deceleration. Reset to 0 on
     * each deceleration.
     * 
     * @return scans since the last deceleration
     */
    public final int getTimeSinceLastDeceleration() {
        return this.timeSinceLastDeceleration;
    }


    /**
     * Returns the tick of acceleration (roughly)
     * 
     * @return the acceleration in 1/tick: -1, 0 or 1
     */
    public final int getAcceleration() {
        if (this.empty) {
            return 0;
        } else if (this.velocity > this.lastVelocity + 0.5) {
            return 1;
        } else if (this.velocity < this.lastVelocity - 0.5) {
            return - 1;
        } else {
            return 0;
        }
    }


    /**
     * Returns the velocity before the last one.
     * 
     * @return the velocity before the last one
     */
    public final double getLastVelocity() {
        return this.lastVelocity;
    }


    /**
     * Returns 1 if the bot is orbiting clockwise, -1 if counter-clockwise, and
     * 0 if it was never seen moving.
     * 
     * @return the orbit direction, 1, -1 or 0
     */
    public final int getOrbitDirection() {
        return this.orbitDirection;
    }


    /**
     * Returns the angular velocity of the bot last seen.
     * 
     * @return the angular velocity
     */
    public final double getAngularVelocity() {
        return this.angularVelocity;
    }


    /**
     * Returns the angular acceleration of its movement last seen.
     * 
     * @return the acceleration: 1, 0, or -1
     */
    public final int getAngularAcceleration() {
        if (this.empty) {
            return 0;
        } else if (this.angularVelocity > this.lastAngularVelocity + 0.5) {
            return 1;
        } else if (this.angularVelocity < this.lastAngularVelocity - 0.5) {
            return - 1;
        } else {
            return 0;
        }
    }


    /**
     * Returns the time of the last scan.
     * 
     * @return time, 0 if this file is empty
     */
    public final long getTime() {
        return (this.empty ? 0 : this.time);
    }


    /**
     * Is this file empty? (Has it ever been updated?)
     * 
     * @return is this file empty?
     */
    public final boolean isEmpty() {
        return this.empty;
    }


    /**
     * Returns the average velocity, according to
     * <code>average = average * 0.7 + lastVelocity * 0.3</code>.
     * 
     * @return average velocity
     */
    public final double getAverageVelocity() {
        return this.averageVelocity;
    }


    /**
     * Returns the average heading.
     * 
     * @return average heading
     */
    public final double getAverageHeading() {
        return this.averageHeading;
    }


    /**
     * Returns the average forward angular velocity. If it was a backward
     * movement, the value is negative.
     * 
     * @return average angular velocity
     */
    public final double getAverageAngularVelocity() {
        return this.averageAngularVelocity;
    }


    /**
     * Returns the average fire power.
     * 
     * @return average fire power
     */
    public final double getAverageFirePower() {
        return this.averageFirePower;
    }


    /**
     * Is the target robot still alive?
     * 
     * @return alive?
     */
    public final boolean isAlive() {
        return this.alive;
    }

} // RobotData
