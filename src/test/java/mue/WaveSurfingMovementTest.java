/*
 * Tests the wave-surfing movement on one recorded enemy shot. The robot's BulletData and the
 * movement's onEnemyWave must put a hit in the same bin of the unsegmented guess-factor curve, and
 * unknown bullets must change nothing. The heading, turn and hit-ratio helpers must give the
 * numbers in the class comment. The curve, switchCount and hitRatio are private static fields,
 * reached by reflection and shared by every movement, so the tests zero or restore them.
 */
package mue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import robocode.Bullet;

/**
 * The enemy at (400, 500) fires power 2 at tick 9, when we are at (400, 100) driving east; at
 * tick 37 its bullet hits us at (480, 120).
 */
class WaveSurfingMovementTest {

    private static Field staticField(String name) throws Exception {
        Field field = WaveSurfingMovement.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object field(String name) throws Exception {
        return staticField(name).get(null);
    }

    private static void setSwitchCount(int count) throws Exception {
        staticField("switchCount").setInt(null, count);
    }

    /** Tells the movement of the wave, as the robot does. */
    private static void report(WaveSurfingMovement movement, BulletData data, boolean hit) {
        movement.onEnemyWave(data.getTime(), data.getOriginX(), data.getOriginY(), data.getRobotX(),
                data.getRobotY(), data.getRobotHeading(), data.getRobotVelocity(), data.getRobotAcceleration(),
                data.getPower(), hit);
    }

    /** The bin of the unsegmented curve that rises most in the step, from a flat curve. */
    private static int raisedBin(float[] curve, Runnable step) {
        Arrays.fill(curve, 0.0F);
        step.run();
        int bin = 0;
        // The strict comparison keeps the lowest index on ties, so a step that raises nothing
        // returns 0.
        for (int i = 0; i < curve.length; i++) {
            if (curve[i] > curve[bin]) {
                bin = i;
            }
        }
        return bin;
    }

    /** We drive east with the given heading and velocity while the enemy fires. */
    private static TestRobot firedAt(double heading, double velocity) {
        TestRobot robot = new TestRobot();
        robot.heading = heading;
        robot.velocity = velocity;
        robot.time = 8;
        // tick() runs execute and then advances time, so the scans fall at ticks 9 and 10, and the
        // drop of 2 between them reads as a power 2 shot from tick 9.
        robot.tick();
        robot.scan("Enemy", 400.0, 500.0, 100.0, 0.0, 0.0);
        robot.tick();
        robot.scan("Enemy", 400.0, 500.0, 98.0, 0.0, 0.0);
        // We move to the hit point and the hit tick only after the shot is recorded.
        robot.x = 480.0;
        robot.y = 120.0;
        robot.time = 37;
        return robot;
    }

    @Test
    void bulletDataAndOnEnemyWaveGiveTheSameFactorForAHit() throws Exception {
        float[] curve = (float[]) field("unsegmentedGuessFactors");
        // Driving east forward, or backward facing west, is the same way round the enemy.
        for (TestRobot robot : new TestRobot[] {firedAt(90.0, 8.0), firedAt(270.0, -8.0)}) {
            WaveSurfingMovement movement = new WaveSurfingMovement(robot);
            BulletData data = robot.getKnowledge().lastBulletFired();
            assertEquals(9, data.getTime());
            // The hit is 11.9 degrees off the direct angle; power 2 can escape 34.8 degrees.
            assertEquals(0.341, data.getGuessFactor(480.0, 120.0), 0.001);
            Bullet bullet = new Bullet(Math.toRadians(Util.direction(400.0, 500.0, 480.0, 120.0)), 480.0, 120.0,
                    2.0, "Enemy", null, false, 1);
            // 31 lies about 8 bins above the middle bin 23, as 0.341 × 23 ≈ 7.8.
            assertEquals(31, raisedBin(curve, () -> assertTrue(movement.adapt(bullet, 37, true))));
            // The onEnemyWave path is checked with switchCount at 2; the finally block puts back 0
            // so the static value does not leak into later tests.
            setSwitchCount(2);
            try {
                assertEquals(31, raisedBin(curve, () -> report(movement, data, true)));
            } finally {
                setSwitchCount(0);
            }
        }
    }

    @Test
    void unknownBulletsTeachNothing() throws Exception {
        TestRobot robot = firedAt(90.0, 8.0);
        WaveSurfingMovement movement = new WaveSurfingMovement(robot);
        float[] curve = (float[]) field("unsegmentedGuessFactors");
        Arrays.fill(curve, 0.0F);
        Bullet other = new Bullet(Math.PI, 480.0, 120.0, 3.0, "Enemy", null, false, 1);
        // A power 3 bullet matches no recorded shot, so adapt returns false and the middle bin 23
        // stays at 0.
        assertFalse(movement.adapt(other, 37, true));
        assertEquals(0.0F, curve[23]);
    }

    @Test
    void headingIsTheInverseOfTheGuessFactor() {
        BulletData data = new BulletData("Enemy", 400.0, 500.0, 2.0, 400.0, 100.0, 90.0, 8, 0, 9);
        // 168.1 is the direct angle of 180 minus the 11.9 degrees of the hit. Heading 90 is 90
        // degrees off, past the escape angle of 34.8, yet gives a factor of exactly 1.
        assertEquals(168.1, data.getHeading(0.341), 0.1);
        assertEquals(0.341, data.getGuessFactor(data.getHeading(0.341)), 1.0e-9);
        assertEquals(1.0, data.getGuessFactor(90.0), 1.0e-9);
    }

    @Test
    void turnsLeftAfterThisTickAreLeftTurns() {
        TestRobot robot = new TestRobot();
        robot.velocity = 8.0;
        WaveSurfingMovement movement = new WaveSurfingMovement(robot);
        // At velocity 8, Robocode turns at most 10 - 0.75 × 8 = 4 degrees this tick, which leaves
        // 26 of the 30 in either direction.
        assertEquals(26.0, movement.setTurn(30.0), 1.0e-9);
        assertEquals(-26.0, movement.setTurn(-30.0), 1.0e-9);
    }

    @Test
    void missedWavesLowerTheHitRatio() throws Exception {
        TestRobot robot = firedAt(90.0, 8.0);
        WaveSurfingMovement movement = new WaveSurfingMovement(robot);
        BulletData data = robot.getKnowledge().lastBulletFired();
        Field ratio = staticField("hitRatio");
        // Starting from 0.2 makes the drop after one missed wave visible; the finally block sets
        // the static back to 0.
        ratio.setFloat(null, 0.2F);
        try {
            report(movement, data, false);
            assertEquals(0.193F, ratio.getFloat(null), 0.001F);
        } finally {
            ratio.setFloat(null, 0.0F);
        }
    }
}
