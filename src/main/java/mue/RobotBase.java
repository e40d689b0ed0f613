package mue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobocodeFileWriter;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.TeamRobot;
import robocode.WinEvent;

/**
 * Base robot class that provides knowledge and utility functions.<br/>
 * Contains the common methods of the bots to avoid code duplication.
 */
abstract class RobotBase extends TeamRobot {

    /** Knowledge of the environment */
    private Knowledge knowledge;

    /** Should the output be displayed? */
    private boolean silent = false;

    /** Was onEndOfRound/Battle called? */
    private boolean endOfRound;

    /** The number of skipped turns */
    private static long skippedTurns = 0;

    /** The number of turns */
    private static long turns = 1;

    /** Statistic of this match */
    private static int rounds = 0;

    /** x-position one tick ago. */
    private double oldX;
    /** y-position one tick ago. */
    private double oldY;
    /** Heading one tick ago. */
    private double oldHeading;
    /** Velocity one tick ago. */
    private int oldVelocity = 0;
    /** Acceleration one tick ago. */
    private int oldAcceleration;

    /** x-position at the last execute. */
    private double lastX;
    /** y-position at the last execute. */
    private double lastY;
    /** Heading at the last execute. */
    private double lastHeading;
    /** Velocity at the last execute. */
    private int lastVelocity = 0;

    /** Energy last turn. */
    private double lastEnergy;

    /**
     * Constructor.
     */
    public RobotBase() {
        // just to be safe...
        this.lastVelocity = 0;
        this.oldAcceleration = 0;
    }

    /**
     * Initializes the robot after receiving the first event.
     */
    protected void init() {
        // Gun and radar are decoupled from body and gun turns, so each setTurn* helper moves only
        // its own part. Without this, a body turn would also swing the gun and radar.
        this.setAdjustGunForRobotTurn(true);
        this.setAdjustRadarForGunTurn(true);
        this.setAdjustRadarForRobotTurn(true);
        // Seeds the energy baseline so that the first execute() measures a one-tick change rather
        // than the whole starting energy.
        this.lastEnergy = this.getEnergy();
        // execute() and every event handler dereference knowledge, so they all rely on init()
        // having run first.
        this.knowledge = new Knowledge(this);
        this.endOfRound = false;
    }

    /**
     * The <code>run</code> method is divided into two parts. The first part
     * <code>init()</code> initializes variables. The second part
     * <code>action()</code> contains the heart of the <code>run</code> method,
     * but without the initialization. Runtime exceptions are written to the
     * log file.
     */
    public void run() {
        try {
            this.init();
            this.action();
        } catch (RuntimeException e) {
            try {
                // The second argument opens the file in append mode, so each exception adds to the
                // log instead of replacing earlier entries.
                PrintWriter myLogFile = new PrintWriter(new RobocodeFileWriter(
                        this.getLogFile().getAbsolutePath(), true));
                myLogFile.println("encountered exception: " + e.getMessage());
                e.printStackTrace(myLogFile);
                myLogFile.close();
                // PrintWriter swallows IOExceptions. checkError() after close() is the only way to
                // learn that a write failed.
                if (myLogFile.checkError()) {
                    System.out.println("run: could not write to file.");
                }
                // Rethrown after logging, so the robot still stops as it would without the
                // handler. The IOException catch below does not catch it.
                throw e;
            } catch (java.io.IOException f) {
                // Reached only when the log cannot be opened. The original runtime exception is
                // then dropped and run() returns normally.
                System.out
                        .println("run: error while writing to file: " + f
                                .getMessage());
                // forget about it, we can't do anything about it...
            }
        }
    } // run()


    /**
     * Action part of <code>run()</code>.
     * 
     * @see #run
     */
    protected abstract void action();


    /**
     * Saves the current position, heading, velocity...
     * 
     * @see Robot#execute
     */
    public void execute() {

        // calculate acceleration
        if (Math.abs(this.oldVelocity) < Math.abs(this.lastVelocity)) {
            // Compares the two previous samples before they are shifted, so the result lags the
            // newest reading by one tick. Magnitudes are compared, so oldVelocity 6 and
            // lastVelocity 8 give 1, while a reversal from -8 to 8 gives 0.
            this.oldAcceleration = 1;
        } else if (Math.abs(this.oldVelocity) > Math
                .abs(this.lastVelocity)) {
            this.oldAcceleration = -1;
        } else {
            this.oldAcceleration = 0;
        }

        // remember the values of the previous tick
        this.oldX = this.lastX;
        this.oldY = this.lastY;
        this.oldHeading = this.lastHeading;
        this.oldVelocity = this.lastVelocity;

        // current position, heading...
        this.lastX = this.getX();
        this.lastY = this.getY();
        this.lastHeading = this.getHeading();
        // Rounded to an int, so 7.6 becomes 8 and -0.4 becomes 0.
        this.lastVelocity = (int) Math.round(this.getVelocity());

        // inactivity timer
        double energyChange = this.lastEnergy - this.getEnergy();
        // Any change above float noise counts as activity, except an exact 0.1 loss once the
        // inactivity timer has expired, which is the per-tick inactivity drain. A 0.1 loss before
        // expiry still counts, and a 3.0 loss always does.
        if ((Math.abs(energyChange) > 1.0e-4) && ((! this.knowledge
                .inactivityTimerExpired()) || (Math.abs(energyChange - 0.1) > 1.0e-4))) {
            this.knowledge.updateEnergyChange(this.getTime());
        }
        // Updated every tick, whether or not the change counted, so the next comparison spans a
        // single tick.
        this.lastEnergy = this.getEnergy();

        // the "real" execute() method
        super.execute();

    } // execute()


    // Methods for turning the robot ==============================

    /**
     * Sets the turn the tank turn to an expected heading. Calculates the
     * necessary turn.
     * 
     * @param heading
     *            The angle of the body in degrees.
     * @return the angle in degrees that the tank will turn.
     */
    protected double setTurn(double heading) {
        // Only queues the turn; it takes effect on the next execute(). The returned value is the
        // turn that was actually set.
        double turnDegree = Util.relativeAngle(this.getHeading(),
                heading);
        this.setTurnRight(turnDegree);
        return turnDegree;
    }


    /**
     * Sets the turn the gun turn to an expected heading. Calculates the
     * necessary turn.
     * 
     * @param gunHeading
     *            The angle of the gun in degrees.
     * @return the angle in degrees that the gun will turn.
     */
    protected double setTurnGun(double gunHeading) {
        double turnDegree = Util.relativeAngle(this.getGunHeading(),
                gunHeading);
        this.setTurnGunRight(turnDegree);
        return turnDegree;
    }


    /**
     * Sets the turn the radar turn to an expected heading. Calculates the
     * necessary turn.
     * 
     * @param radarHeading
     *            The angle of the radar in degrees.
     * @return the angle in degrees that the radar will turn.
     */
    protected double setTurnRadar(double radarHeading) {
        double turnDegree = Util.relativeAngle(this.getRadarHeading(),
                radarHeading);
        this.setTurnRadarRight(turnDegree);
        return turnDegree;
    }


    // helper methods in radians, in field ========================

    /**
     * Calculates the direct turn to a new heading (positive for right, negative
     * for left turns) and sets it.
     * 
     * @param newHeading
     *            the new heading.
     * @return the angle in radians that the tank will turn.
     */
    protected double setTurnRadians(double newHeading) {
        double turn = Util.relativeAngleRadians(this
                .getHeadingRadians(), newHeading);
        this.setTurnRightRadians(turn);
        return turn;
    }


    /**
     * Calculates the direct turn to a new gun heading (positive for right,
     * negative for left turns) and sets it.
     * 
     * @param newGunHeading
     *            the new heading.
     * @return the angle in radians that the gun will turn.
     */
    protected double setTurnGunRadians(double newGunHeading) {
        double turn = Util.relativeAngleRadians(this
                .getGunHeadingRadians(), newGunHeading);
        this.setTurnGunRightRadians(turn);
        return turn;
    }


    /**
     * Calculates the direct turn to a new radar heading (positive for right,
     * negative for left turns) and sets it.
     * 
     * @param newRadarHeading
     *            the new heading.
     * @return the angle in radians that the radar will turn.
     */
    protected double setTurnRadarRadians(double newRadarHeading) {
        double turn = Util.relativeAngleRadians(this
                .getRadarHeadingRadians(), newRadarHeading);
        this.setTurnRadarRightRadians(turn);
        return turn;
    }


    /**
     * Is the specified point in the field?
     * 
     * @param x
     *            the x value of the point
     * @param y
     *            the y value of the point
     * @return <code>true</code> if the point is in the field,
     *         <code>false</code> otherwise
     */
    protected final boolean isInsideField(double x, double y) {
        // The robot's own half size is the margin. With a 36-wide robot on an 800-wide field, x
        // must lie in [18, 782].
        return x >= this.getWidth() / 2
                && y >= this.getHeight() / 2
                && x <= this.getBattleFieldWidth() - this.getWidth() / 2
                && y <= this.getBattleFieldHeight() - this.getHeight()
                / 2;
    }


    /**
     * Sets the turn and ahead/back commands to move to coordinates x/y.
     * 
     * @param x
     *            the x value of the destination
     * @param y
     *            the y value of the destination
     */
    protected void moveTo(double x, double y) {
        double distance = Util.distance(this.getX(), this.getY(), x,
                y);
        double heading = Util.directionRadians(this.getX(), this.getY(),
                x, y);
        // direction1 is how far off the target the robot is if it drives forward, and direction2
        // if it drives backward. Choosing the smaller one means the body never turns by more than
        // a quarter circle.
        double direction1 = Math.abs(Util.relativeAngleRadians(this
                .getHeadingRadians(), heading));
        double direction2 = Math
                .abs(Util.relativeAngleRadians(this
                .getHeadingRadians() + Math.PI, heading));
        if (direction1 < direction2) {
            this.setTurnRadians(heading);
            // Angle in radians times distance approximates the sideways miss. Only drive when that
            // is under one robot width. For example, distance 100 at 0.2 rad gives 20, under 36,
            // so it drives; at 0.5 rad it gives 50, so it only turns this tick.
            if (direction1 * distance < this.getWidth()) {
                this.setAhead(distance);
            }
        } else {
            this.setTurnRadians(heading + Math.PI);
            if (direction2 * distance < this.getWidth()) {
                this.setBack(distance);
            }
        }
    } // moveTo( double, double )


    // Methods for outputting =====================================

    /**
     * Should the output be displayed?
     * <p>
     * If you want to make sure that the log does not grow too big...
     * 
     * @param silent
     *            silent status
     */
    protected final void setSilent(boolean silent) {
        this.silent = silent;
    }


    /**
     * Has the output been silenced?
     * 
     * @return is silent?
     */
    protected final boolean isSilent() {
        return this.silent;
    }


    /**
     * Prints the string to the standard output (if not silenced).
     * 
     * @param s
     *            the string
     */
    public void print(String s) {
        // out is Robocode's per-robot output stream.
        if (! this.silent) {
            out.print(s);
        }
    }


    /**
     * Prints the string and an end-of-line character to the standard output (if
     * not silenced).
     * 
     * @param s
     *            the string
     */
    public void println(String s) {
        if (! this.silent) {
            out.println(s);
        }
    }


    // Getter =====================================================

    /**
     * Returns the number of skipped turns.
     * 
     * @return the number of skipped turns
     */
    protected final long getSkippedTurns() {
        return RobotBase.skippedTurns;
    }


    /**
     * Returns the x-position one tick ago.
     * 
     * @return x-position one tick ago
     */
    public final double getOldX() {
        return this.oldX;
    }


    /**
     * Returns the y-position one tick ago.
     * 
     * @return y-position one tick ago
     */
    public final double getOldY() {
        return this.oldY;
    }


    /**
     * Returns the heading one tick ago.
     * 
     * @return heading one tick ago
     */
    public final double getOldHeading() {
        return this.oldHeading;
    }


    /**
     * Returns the velocity one tick ago.
     * 
     * @return velocity one tick ago
     */
    public final int getOldVelocity() {
        return this.oldVelocity;
    }


    /**
     * Returns the acceleration seen two ticks ago.
     * <p>
     * Returns 0 for no change, 1 for acceleration and -1 for deceleration.
     * 
     * @return the acceleration seen two ticks ago
     */
    public final int getOldAcceleration() {
        return this.oldAcceleration;
    }


    /**
     * Returns the knowledge about the environment.
     * 
     * @return the knowledge about the environment
     */
    public final Knowledge getKnowledge() {
        return this.knowledge;
    }


    // Event handlers =============================================

    /**
     * What to do when our turn was skipped. Simply counts the number of
     * skipped turns.
     * 
     * @param event
     *            Occurs when your robot has taken too long to execute its turn
     *            and therefore has missed a turn.
     */
    public void onSkippedTurn(SkippedTurnEvent event) {
        // Static, so the count runs over all rounds instead of restarting with each new robot
        // instance.
        RobotBase.skippedTurns++;
    } // onSkippedTurn()


    /**
     * What to do when you see another robot. Delegates the work to the
     * knowledge about the environment.
     * 
     * @param event
     *            Contains information about a robot being detected by your
     *            radar. Note that if you move past another robot, then that
     *            robot will not be detected anymore.
     * @see Knowledge#update( ScannedRobotEvent )
     */
    public void onScannedRobot(ScannedRobotEvent event) {
        this.knowledge.update(event);
    }


    /**
     * What to do when a robot dies. Delegates the work to the knowledge about
     * the environment.
     * 
     * @param event
     *            Occurs when another robot has been destroyed.
     * @see Knowledge#update( RobotDeathEvent )
     */
    public void onRobotDeath(RobotDeathEvent event) {
        this.knowledge.update(event);
    }


    /**
     * What to do when one of our bullet hits another robot. Delegates the work
     * to the knowledge about the environment.
     * 
     * @param event
     *            Occurs when a bullet hits another robot.
     * @see Knowledge#update( BulletHitEvent )
     */
    public void onBulletHit(BulletHitEvent event) {
        this.knowledge.update(event);
    }


    /**
     * what to do when a bullet hits us. Delegates the work to the knowledge
     * about the environment.
     * 
     * @param event
     *            Occurs when a bullet hits your robot.
     * @see Knowledge#update( HitByBulletEvent )
     */
    public void onHitByBullet(HitByBulletEvent event) {
        this.knowledge.update(event);
    }


    /**
     * Occurs when two bullets collide. Delegates the work to the knowledge
     * about the environment.
     * 
     * @param event
     *            Occurs when two bullets collide
     * @see Knowledge#update( BulletHitBulletEvent )
     */
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        this.knowledge.update(event);
    }


    /**
     * Handles a robot bumping into us. Delegates the work to the knowledge
     * about the environment.
     * 
     * @param event
     *            Holds information about when your robot collides with another
     *            robot, including the name of the other robot and the other
     *            robot's position.
     * @see Knowledge#update( HitRobotEvent )
     */
    public void onHitRobot(HitRobotEvent event) {
        this.knowledge.update(event);
    }


    /**
     * Handles a win in one round. Calls {@link #onEndOfRound()}, in the last
     * round also {@link #onEndOfBattle()}, and sets the member
     * <code>endOfRound</code> to <code>true</code>.
     * 
     * @param event
     *            indicates your bot has won the round
     */
    public void onWin(WinEvent event) {
        // Guards against running the end-of-round work twice when both onWin and onDeath arrive in
        // one round. getRoundNum() is zero-based, so the last round is getNumRounds() - 1.
        if (! this.endOfRound) {
            this.onEndOfRound();
            if ((this.getRoundNum() == this.getNumRounds() - 1)) {
                this.onEndOfBattle();
            }
            this.endOfRound = true;
        }
    } // onWin()


    /**
     * Handles a death in one round. Calls {@link #onEndOfRound()}, in the last
     * round also {@link #onEndOfBattle()}, and sets the member
     * <code>endOfRound</code> to <code>true</code>.
     * 
     * @param event
     *            indicates your bot has died in this round
     */
    public void onDeath(DeathEvent event) {
        if (! this.endOfRound) {
            this.onEndOfRound();
            if ((this.getRoundNum() == this.getNumRounds() - 1)) {
                this.onEndOfBattle();
            }
            this.endOfRound = true;
        }
    } // onDeath()


    /**
     * Does useful things at the end of the round. Increases the statistic
     * variables.
     */
    protected void onEndOfRound() {
        // turns starts at 1, so the percentage in onEndOfBattle never divides by zero. Both
        // counters are static and add up across rounds.
        turns += this.getTime();
        rounds++;
    } // onEndOfRound()


    /**
     * Returns the logfile for this robot.
     * 
     * @return the logfile for this robot
     */
    protected File getLogFile() {
        // write my robot's class name in my logfile name
        String name = this.getClass().getName();
        // Strips the package: "mue.Foo" becomes "Foo.log". The index check keeps the full name
        // rather than an empty one when the name ends with a dot.
        int index = name.lastIndexOf('.');
        if ((index >= 0) && (index < name.length() - 1)) {
            name = name.substring(index + 1);
        }
        return this.getDataFile(name + ".log");
    }


    /**
     * Does useful things at the end of the battle. Compares the possible
     * rounds with the real rounds. If robocode skipped a round, it's written
     * to the log file.
     */
    protected void onEndOfBattle() {
        // For example, 30 skipped out of 3001 counted turns prints about 1%.
        this.println("skipped turns: " + RobotBase.skippedTurns + " ("
                + ((RobotBase.skippedTurns * 100.0) / turns) + "%)");
        // rounds grows only when onWin or onDeath fired. A shortfall means some round ended
        // without either event.
        if (rounds != this.getNumRounds()) {
            try {
                PrintWriter myLogFile = new PrintWriter(new RobocodeFileWriter(
                        this.getLogFile().getAbsolutePath(), true));
                myLogFile.println("missed " + (this
                        .getNumRounds() - rounds) + " rounds!");
                myLogFile.close();
                if (myLogFile.checkError()) {
                    System.out.println("onEndOfBattle: could not write to"
                                    + " file.");
                }
            } catch (IOException e) {
                System.out.println("onEndOfBattle: error while writing"
                                + " to file: " + e.getMessage());
                // forget about it, we can't do anything about it...
            }
        }
    } // onEndOfBattle()

} // RobotBase
