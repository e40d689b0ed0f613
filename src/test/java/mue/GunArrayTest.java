/*
 * Tests the virtual-gun array with guns that each aim at one fixed angle. A wave is fired at a
 * scanned target, each tick moves time on and tests it, and the scores left in the static per-name
 * statistics decide the best gun. Because those statistics are static and keyed by gun name, each
 * test uses its own names.
 */
package mue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The virtual-gun array: StatisticWaves score each gun, and the best gun follows the scores.
 */
class GunArrayTest {

    /** A gun that always aims at one absolute angle. */
    private static Gun gun(TestRobot robot, String name, double angle) {
        // The angle ignores start, power and fire time, so a gun's hit or miss depends only on
        // where the target stands.
        return new GunBase(robot, name) {
            protected double getFireAngle(Position start, RobotData targetData, double power, long fireTime) {
                return angle;
            }
        };
    }

    private static HitStatistics statistics(Gun gun) {
        return (HitStatistics) GunArray.statistics.get(gun.getName());
    }

    @Test
    void statisticWaveScoresEachGunOnceAndTheBestGunFollows() {
        TestRobot robot = new TestRobot();
        RobotData target = robot.scan("Target", 400.0, 300.0, 100.0, 0.0, 0.0);
        Gun straight = gun(robot, "Straight", 0.0);
        Gun wide = gun(robot, "Wide", 90.0);
        GunArray guns = new GunArray(robot);
        // Wide starts ahead, 0.2 against 0.19, so it is the best gun before any wave.
        guns.addGun(wide, 0.2F);
        guns.addGun(straight, 0.19F);
        assertSame(wide, guns.getBestGun(target));

        guns.prepareStatisticWave(target, 2.0).fire();
        // Power 2 travels 14 a tick from tick 0: it comes within 22 of the target at tick 12 and
        // is more than 22 beyond it at tick 15.
        long hitTime = 0;
        // The loop ends once the wave removes itself, and time is raised after the last pass,
        // hence 16 for a wave that ends at tick 15.
        for (robot.time = 1; !robot.waves.isEmpty(); robot.time++) {
            robot.scan("Target", 400.0, 300.0, 100.0, 0.0, 0.0);
            robot.waves.get(0).test();
            // The first positive ratio marks the tick on which the wave scored Straight.
            if (hitTime == 0 && statistics(straight).hitRatio() > 0.0F) {
                hitTime = robot.time;
            }
        }
        assertEquals(12, hitTime);
        assertEquals(16, robot.time);
        // Each result moves the rolling ratio 3% toward 1 or 0: Straight hits, 0.19 to 0.2143;
        // Wide misses, 0.2 to 0.194, so Straight now leads.
        assertEquals(0.03F + 0.97F * 0.19F, statistics(straight).rollingHitRatio("Target", 200), 1.0e-6);
        assertEquals(0.97F * 0.2F, statistics(wide).rollingHitRatio("Target", 200), 1.0e-6);
        assertSame(straight, guns.getBestGun(target));
    }

    @Test
    void waveToADeadTargetEndsWithoutScores() {
        TestRobot robot = new TestRobot();
        RobotData target = robot.scan("Dead", 400.0, 300.0, 100.0, 0.0, 0.0);
        Gun gun = gun(robot, "Unscored", 0.0);
        GunArray guns = new GunArray(robot);
        guns.addGun(gun, 0.1F);
        guns.prepareStatisticWave(target, 2.0).fire();
        // The death comes before the wave's next test, which then removes the wave without scoring
        // any gun.
        robot.onRobotDeath(new robocode.RobotDeathEvent("Dead"));
        robot.time = 2;
        robot.waves.get(0).test();
        assertTrue(robot.waves.isEmpty());
        assertEquals(0.0F, statistics(gun).hitRatio());
    }

    @Test
    void wavesNeedAScannedTarget() {
        TestRobot robot = new TestRobot();
        GunArray guns = new GunArray(robot);
        guns.addGun(gun(robot, "Unused", 0.0), 0.1F);
        // Built but never updated, this RobotData has no scan for a wave to start from.
        RobotData unscanned = new RobotData(robot, "Unscanned");
        assertThrows(NoDataException.class, () -> guns.prepareStatisticWave(unscanned, 2.0));
        assertThrows(NoDataException.class, () -> guns.prepareScanWave(unscanned, 2.0));
    }
}
