/*
 * Tracks a wave as a robot custom event and tells its listeners when the wave has travelled far
 * enough to reach the target's last scanned position. The constructor takes a snapshot of the
 * target and the power. The fire method must then be called to register the wave. Each tick, test
 * compares the wave radius with the distance from the snapshot origin. The wave removes itself
 * once it arrives or once the target is known to be dead.
 */
package mue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import robocode.AdvancedRobot;
import robocode.Condition;

/**
 * Wave that informs its listeners when it reaches the scanned robot.
 */
final class ScanWave extends Condition {

    private RobotData target;

    private AdvancedRobot robot;

    private FireSnapshot fireSnapshot;

    private Set listeners;

    private boolean real;

    private double speed;


    public ScanWave(AdvancedRobot robot, RobotData target, double power) {
        super("ScanWave");
        this.robot = robot;
        this.target = target;
        this.fireSnapshot = new FireSnapshot(this.target, power);
        // This is the bullet speed for the given power, so power 2 gives 14 per tick.
        this.speed = 20.0 - 3.0 * power;
        this.listeners = new HashSet(10);
    }


    /**
     * Registers the wave; the real flag is passed unchanged to every listener.
     */
    public void fire(boolean real) {
        this.real = real;
        this.fireSnapshot.setRobot(this.robot);
        this.robot.addCustomEvent(this);
    }


    public void addListener(ScanWaveListener listener) {
        this.listeners.add(listener);
    }


    public void removeListener(ScanWaveListener listener) {
        this.listeners.remove(listener);
    }


    public RobotData getTarget() {
        return this.target;
    }


    public double getPower() {
        return this.fireSnapshot.getPower();
    }


    public boolean test() {
        // first check whether we know that the scanned robot is alive.
        if (! this.target.isAlive()
                && (this.target.getTime() < this.robot.getTime() - 1)) {
            this.robot.removeCustomEvent(this);
            return false;
        }

        // is it too far away?
        if ((this.target.getTime() - this.fireSnapshot.getTime() + 1)
                * this.speed < Util.distance(this.fireSnapshot
                        .getOriginX(), this.fireSnapshot.getOriginY(),
                        this.target.getX(), this.target.getY())
                - 18.0) {
            // The radius counts from the snapshot tick through the last scan. A scan 4 ticks after
            // the snapshot at speed 14 gives (4+1)*14 = 70, which falls short of 90 - 18 = 72, so
            // the wave keeps waiting.
            return false;
        }

        // scanned
        for (Iterator iterator = this.listeners.iterator(); iterator
                .hasNext();) {
            ((ScanWaveListener) iterator.next()).onScanWave(this.target
                    .getName(), this.fireSnapshot, this.target.getX(),
                    this.target.getY(), this.real);
        }
        this.robot.removeCustomEvent(this);
        // Always returns false, so the condition never fires its own event and the listeners are
        // its only output.
        return false;
    }
}
