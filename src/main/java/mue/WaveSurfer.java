package mue;

import java.util.Iterator;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;

/**
 * The robot that Robocode starts. Joins the knowledge of the other robots,
 * the wave-surfing movement and the virtual-gun array with its guess-factor
 * gun. Robocode creates a new instance each round; the learned data lives in
 * static fields.
 */
public class WaveSurfer extends RobotBase {

    /** Below this distance to the opponent the movement backs away. */
    private static final double MIN_DISTANCE = 250.0;
    /** Above this distance to the opponent the movement closes in. */
    private static final double MAX_DISTANCE = 550.0;
    /** How far the radar turns past the target, so that it keeps sweeping over it. */
    private static final double RADAR_OVERSHOOT = 20.0;

    /** The movement of this round. */
    private WaveSurfingMovement movement;
    /** The guns of this round. */
    private GunArray gunArray;


    /**
     * Creates this round's parts, then moves, aims and fires every tick.
     */
    protected void action() {
        this.movement = new WaveSurfingMovement(this);
        this.gunArray = new GunArray(this);
        this.gunArray.addGun(new GuessFactorGun(this), 0.1F);
        this.movement.setMinDistance(WaveSurfer.MIN_DISTANCE);
        this.movement.setMaxDistance(WaveSurfer.MAX_DISTANCE);
        while (true) {
            this.reportMisses();
            RobotData target = this.getKnowledge().getNearestEnemy();
            if (target == null) {
                // nobody known yet: sweep
                this.setTurnRadarRight(360.0);
            } else {
                Position position = target.guessPosition();
                double direction = Util.direction(this.getX(), this.getY(),
                        position.getX(), position.getY());
                this.setTurnRadar(direction
                        + (Util.relativeAngle(this.getRadarHeading(),
                                direction) < 0.0 ? - 1.0 : 1.0)
                        * WaveSurfer.RADAR_OVERSHOOT);
                this.movement.setOpponent(target.getName());
                this.movement.move();
                this.aimAndFire(target);
            }
            this.execute();
        }
    } // action()


    /**
     * Turns the gun to the best gun's angle and fires when the gun is cool and
     * on target. Every tick sends a scan wave, so the guns learn also at their
     * virtual rates.
     * 
     * @param target
     *            the scanned target
     */
    private void aimAndFire(RobotData target) {
        // Harder shots close in, never more than a quarter of the own energy.
        double power = Math.min(Util.confine(450.0 / target.getDistance(),
                1.0, 3.0), this.getEnergy() / 4.0);
        double angle = this.gunArray.getBestGun(target).getFireAngle(target,
                power);
        // A bullet leaves before this tick's gun turn, so it fires only when the gun already
        // points at the target's body.
        boolean real = (this.getGunHeat() == 0.0)
                && (Math.abs(Util.relativeAngle(this.getGunHeading(), angle)) < Math
                        .toDegrees(Math.atan(18.0 / target.getDistance())))
                && (this.setFireBullet(power) != null);
        if (real) {
            this.gunArray.prepareStatisticWave(target, power).fire();
        }
        this.gunArray.prepareScanWave(target, power).fire(real);
        this.setTurnGun(angle);
    }


    /**
     * Also hands the scan to the guns.
     * 
     * @param event
     *            the scan event
     */
    public void onScannedRobot(ScannedRobotEvent event) {
        super.onScannedRobot(event);
        this.gunArray.onScan(this.getKnowledge().getRobotData(event
                .getName()));
    }


    /**
     * Also lets the movement learn from the hit.
     * 
     * @param event
     *            the hit event
     */
    public void onHitByBullet(HitByBulletEvent event) {
        super.onHitByBullet(event);
        Bullet bullet = event.getBullet();
        this.movement.adapt(bullet, event.getTime(), true);
        BulletData data = this.getKnowledge().getBullet(bullet, event
                .getTime());
        if (data != null) {
            this.reportWave(data, true);
        }
    }


    /**
     * Reports each enemy wave that has passed this robot without hitting it
     * to the movement, once, and stops tracking it.
     */
    private void reportMisses() {
        Iterator iterator = this.getKnowledge().activeBullets().iterator();
        while (iterator.hasNext()) {
            BulletData data = (BulletData) iterator.next();
            // A hit is still matched to a wave up to two ticks of travel past the hit point,
            // which lies within half the robot's diagonal (26 px) of its center.
            if (data.getSpeed() * (this.getTime() - data.getTime())
                    - Util.distance(data.getOriginX(), data.getOriginY(),
                            this.getX(), this.getY()) > 2.0 * data
                    .getSpeed() + 1.0 + 26.0) {
                data.deactivate();
                this.reportWave(data, false);
            }
        }
    }


    /**
     * Tells the movement of an enemy wave that reached this robot.
     * 
     * @param data
     *            the wave
     * @param hit
     *            did it hit this robot?
     */
    private void reportWave(BulletData data, boolean hit) {
        this.movement.onEnemyWave(data.getTime(), data.getOriginX(), data
                .getOriginY(), data.getRobotX(), data.getRobotY(), data
                .getRobotHeading(), data.getRobotVelocity(), data
                .getRobotAcceleration(), data.getPower(), hit);
    }


    /**
     * Also lets the movement learn from the enemy bullet that our bullet hit.
     * 
     * @param event
     *            the collision event
     */
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        super.onBulletHitBullet(event);
        this.movement.adapt(event.getHitBullet(), event.getTime(), false);
    }


    /**
     * Also prints the guns' hit ratios and the movement evaluation.
     */
    protected void onEndOfBattle() {
        super.onEndOfBattle();
        this.println(this.gunArray.hitRatios());
        this.println(this.movement.evaluation());
    }

} // WaveSurfer
