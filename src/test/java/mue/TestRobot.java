package mue;

import java.util.ArrayList;
import java.util.List;

import robocode.Condition;
import robocode.ScannedRobotEvent;
import robocode.exception.RobotException;

/**
 * Test robot outside Robocode, in a one-on-one battle on an 800x600 field: answers the getters
 * that the parts read from fields that the tests set, and keeps the waves added as custom events.
 */
class TestRobot extends RobotBase {
    double x = 400.0;
    double y = 100.0;
    double heading;
    double velocity;
    long time;
    int others = 1;
    final List<Condition> waves = new ArrayList<>();

    TestRobot() {
        this.init();
    }

    /** A scan of the robot standing at (x, y), seen at the current time; angles in degrees. */
    ScannedRobotEvent scanEvent(String name, double x, double y, double energy, double heading, double velocity) {
        ScannedRobotEvent event = new ScannedRobotEvent(name, energy,
                Math.toRadians(Util.relativeAngle(this.heading, Util.direction(this.x, this.y, x, y))),
                Util.distance(this.x, this.y, x, y), Math.toRadians(heading), velocity, false);
        event.setTime(this.time);
        return event;
    }

    /** Scans the robot standing at (x, y) and returns what is known of it. */
    RobotData scan(String name, double x, double y, double energy, double heading, double velocity) {
        this.onScannedRobot(this.scanEvent(name, x, y, energy, heading, velocity));
        return this.getKnowledge().getRobotData(name);
    }

    /** Runs RobotBase.execute() up to the call into Robocode, which needs the game, then starts the next tick. */
    void tick() {
        try {
            this.execute();
        } catch (RobotException e) {
            // no game behind this robot
        }
        this.time++;
    }

    protected void action() {
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getHeading() {
        return this.heading;
    }

    public double getVelocity() {
        return this.velocity;
    }

    public long getTime() {
        return this.time;
    }

    public int getOthers() {
        return this.others;
    }

    public double getEnergy() {
        return 100.0;
    }

    public double getBattleFieldWidth() {
        return 800.0;
    }

    public double getBattleFieldHeight() {
        return 600.0;
    }

    public double getTurnRemaining() {
        return 0.0;
    }

    public double getDistanceRemaining() {
        return 0.0;
    }

    public boolean isTeammate(String name) {
        return false;
    }

    public void setTurnRight(double degrees) {
    }

    public void setAdjustGunForRobotTurn(boolean independent) {
    }

    public void setAdjustRadarForGunTurn(boolean independent) {
    }

    public void setAdjustRadarForRobotTurn(boolean independent) {
    }

    public void addCustomEvent(Condition condition) {
        this.waves.add(condition);
    }

    public void removeCustomEvent(Condition condition) {
        this.waves.remove(condition);
    }
}
