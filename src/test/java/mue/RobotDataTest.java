package mue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;

class RobotDataTest {

    /** What a scan at tick 10 with the first energy, then one after the gap with the second, reads as a shot. */
    private static BulletData drop(int others, long gap, double first, double second) {
        TestRobot robot = new TestRobot();
        robot.others = others;
        RobotData enemy = new RobotData(robot, "Shooter");
        robot.time = 10;
        assertNull(enemy.update(robot.scanEvent("Shooter", 400.0, 300.0, first, 0.0, 0.0)));
        robot.time += gap;
        return enemy.update(robot.scanEvent("Shooter", 410.0, 300.0, second, 90.0, 8.0));
    }

    @Test
    void energyDropOfAShotIsABulletFromTheShootersLastPosition() {
        BulletData bullet = drop(1, 1, 100.0, 97.9);
        assertEquals(2.1, bullet.getPower(), 1.0e-9);
        assertEquals(400.0, bullet.getOriginX(), 1.0e-9);
        assertEquals(300.0, bullet.getOriginY(), 1.0e-9);
        assertEquals(10, bullet.getTime());
        // The last energy may go into a shot below the least power of 0.1.
        assertEquals(0.05, drop(1, 1, 0.05, 0.0).getPower(), 1.0e-9);
    }

    @Test
    void dropsThatCannotBeShotsMakeNoBullets() {
        assertNull(drop(1, 1, 100.0, 99.95));
        assertNull(drop(1, 1, 100.0, 96.5));
        // Only one-on-one: with several others a drop may be damage from a third robot.
        assertNull(drop(2, 1, 100.0, 98.0));
        // After 200 ticks without an energy change, 0.1 a tick is the inactivity drain.
        assertNull(drop(1, 250, 100.0, 99.9));
        assertEquals(0.1, drop(1, 1, 100.0, 99.9).getPower(), 1.0e-9);
    }

    @Test
    void damageAndGainsAreTakenOutBeforeLookingForShots() {
        TestRobot robot = new TestRobot();
        RobotData enemy = new RobotData(robot, "Shooter");
        enemy.update(robot.scanEvent("Shooter", 400.0, 300.0, 100.0, 0.0, 0.0));
        // Our bullets take 4 * power, and 2 * (power - 1) more above power 1: 2 for power 0.5,
        // 16 for power 3.
        BulletHitEvent damage = new BulletHitEvent("Shooter", 98.0, new Bullet(0.0, 400.0, 290.0, 0.5, "Me", "Shooter", false, 1));
        damage.setTime(1);
        assertNull(enemy.update(damage));
        BulletHitEvent damageAndShot = new BulletHitEvent("Shooter", 80.0, new Bullet(0.0, 400.0, 290.0, 3.0, "Me", "Shooter", false, 2));
        damageAndShot.setTime(2);
        assertEquals(2.0, enemy.update(damageAndShot).getPower(), 1.0e-9);
        HitRobotEvent ram = new HitRobotEvent("Shooter", 0.0, 79.4, false);
        ram.setTime(3);
        assertNull(enemy.update(ram));
        // Its bullet of power 2 hits us and gives it back 6; then it fires power 1.
        HitByBulletEvent hit = new HitByBulletEvent(0.0, new Bullet(Math.PI, 400.0, 110.0, 2.0, "Shooter", "Me", false, 3));
        hit.setTime(4);
        assertNull(enemy.update(hit));
        robot.time = 5;
        assertEquals(1.0, enemy.update(robot.scanEvent("Shooter", 400.0, 300.0, 84.4, 0.0, 0.0)).getPower(), 1.0e-9);
    }

    @Test
    void positionIsGuessedAlongTheLastHeadingAndInsideTheField() {
        TestRobot robot = new TestRobot();
        RobotData enemy = new RobotData(robot, "Mover");
        assertThrows(NoDataException.class, () -> enemy.guessPosition());
        robot.time = 10;
        enemy.update(robot.scanEvent("Mover", 400.0, 300.0, 100.0, 90.0, 8.0));
        assertEquals(424.0, enemy.guessPosition(13).getX(), 1.0e-9);
        assertEquals(300.0, enemy.guessPosition(13).getY(), 1.0e-9);
        assertEquals(400.0, enemy.guessPosition(9).getX(), 1.0e-9);
        assertEquals(782.0, enemy.guessPosition(100).getX(), 1.0e-9);
        robot.time = 11;
        enemy.update(robot.scanEvent("Mover", 392.0, 300.0, 100.0, 90.0, -8.0));
        assertEquals(376.0, enemy.guessPosition(13).getX(), 1.0e-9);
        assertEquals(300.0, enemy.guessPosition(13).getY(), 1.0e-9);
    }
}
