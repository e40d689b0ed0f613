/*
 * Scores several virtual guns against one target by following a wave outward from the firing
 * position. Guns are added with their firing angles. The fire method then caches each gun's sine
 * and cosine, records the origin and tick, and registers the wave. Each tick, while the target's
 * last scanned position lies within 22 of the wavefront, every gun whose point on the wave is that
 * close scores a hit. Once the wave has passed, the remaining guns score misses.
 */
package mue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Condition;

final class StatisticWave extends Condition {

    private RobotData target;
    private AdvancedRobot robot;

    private double originX;
    private double originY;
    private long time;

    private double power;

    private Gun[] guns;
    // sin, cos of angles
    private double[] sinAngles;
    private double[] cosAngles;
    /**
     * Maps each gun to its angle in degrees; adding the same gun again replaces its angle.
     */
    private Map angleMap;

    private StatisticWaveListener listener;

    /** Radius around the target within which a gun counts as hit. */
    private static final double RADIUS = 36 - 14;

    /**
     * Rounded distance to the guessed target position at construction time, reported with every
     * hit and miss instead of the current distance.
     */
    private int distance;


    public StatisticWave(StatisticWaveListener listener,
            AdvancedRobot robot, RobotData target, double power) {
        super("StatisticWave");
        this.robot = robot;
        this.target = target;
        this.angleMap = new HashMap(20);
        this.listener = listener;
        this.power = power;
        Position position = this.target.guessPosition();
        this.distance = (int) Math.round(Util.distance(this.robot.getX(),
                this.robot.getY(), position.getX(), position.getY()));
        this.sinAngles = null;
        this.cosAngles = null;
        this.guns = null;
    }


    public void fire() {
        // With no guns added, nothing is registered and the arrays stay null.
        if (this.angleMap.isEmpty()) {
            return;
        }
        this.sinAngles = new double[this.angleMap.size()];
        this.cosAngles = new double[this.angleMap.size()];
        this.guns = new Gun[this.angleMap.size()];
        double angle;
        int i = 0;
        // The order follows the map's iteration, and the guns, sinAngles and cosAngles arrays
        // share each index.
        for (Iterator iterator = this.angleMap.keySet().iterator(); iterator
                .hasNext();) {
            this.guns[i] = (Gun) iterator.next();
            angle = Math.toRadians(((Double) this.angleMap
                    .get(this.guns[i])).doubleValue());
            this.sinAngles[i] = Math.sin(angle);
            this.cosAngles[i] = Math.cos(angle);
            i++;
        }
        // The origin and tick are taken when the wave is fired, not when it is constructed.
        this.originX = this.robot.getX();
        this.originY = this.robot.getY();
        this.time = this.robot.getTime();
        this.robot.addCustomEvent(this);
    }


    public void addGun(Gun gun, double angle) {
        this.angleMap.put(gun, new Double(angle));
    }


    public RobotData getTarget() {
        return this.target;
    }


    public double getPower() {
        return this.power;
    }


    public boolean test() {
        // first check whether we know that the scanned robot is alive.
        if (! this.target.isAlive()
                && (this.target.getTime() < this.robot.getTime() - 1)) {
            this.robot.removeCustomEvent(this);
            return false;
        }

        // has the wave reached the target yet?
        double radius = (this.target.getTime() - this.time + 1)
                * (20.0 - 3.0 * this.power);
        double distance = Util.distance(this.originX, this.originY,
                this.target.getX(), this.target.getY());
        // Example: power 2 fired at tick 50 with the target scanned at tick 59 gives a radius of
        // 10*14 = 140. At a distance of 150 that lies inside 128..172, so the guns are checked.
        if (radius < distance - StatisticWave.RADIUS) {
            return false;
        }
        // has the wave passed the target?
        if (radius > distance + StatisticWave.RADIUS) {
            // Beyond the band, every gun not yet cleared to null scores a miss.
            this.robot.removeCustomEvent(this);
            // call listener for all remaining guns
            for (int i = 0; i < this.guns.length; i++) {
                if (this.guns[i] != null) {
                    this.listener.addMiss(this.guns[i], this.target
                            .getName(), this.distance);
                }
            }
            return false;
        }

        int remaining = 0;
        for (int i = 0; i < this.guns.length; i++) {
            if (this.guns[i] != null) {
                // This is gun i's point on the wave, with sine for x and cosine for y, compared as
                // a squared distance against 22 squared.
                if (Util.squareDistance(this.originX + this.sinAngles[i]
                        * radius, this.originY + this.cosAngles[i]
                        * radius, this.target.getX(), this.target.getY()) <= StatisticWave.RADIUS
                        * StatisticWave.RADIUS) {
                    // ok, enemy hit by this gun
                    this.listener.addHit(this.guns[i], this.target
                            .getName(), this.distance);
                    // Cleared to null so that the gun is scored only once.
                    this.guns[i] = null;
                } else {
                    remaining++;
                }
            }
        }

        // all guns handled -- remove the wave.
        if (remaining == 0) {
            this.robot.removeCustomEvent(this);
        }
        // Always returns false; results go only to the listener.
        return false;
    }
}
