package mue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;

/**
 * The enemy stands 200 below us at (400, 300) and fires power 2 bullets, 14 a tick, straight at us.
 */
class KnowledgeTest {

    private final TestRobot robot = new TestRobot();
    private final Knowledge knowledge = this.robot.getKnowledge();
    private double energy = 100.0;

    /** The enemy fires at the given tick; the drop shows in the scan one tick later. */
    private BulletData fire(long time) {
        this.robot.time = time;
        this.robot.scan("Enemy", 400.0, 300.0, this.energy, 0.0, 0.0);
        this.energy -= 2.0;
        this.robot.time = time + 1;
        this.robot.scan("Enemy", 400.0, 300.0, this.energy, 0.0, 0.0);
        return this.knowledge.lastBulletFired();
    }

    /** Robocode's bullet of that power at that distance from the enemy, toward us. */
    private static Bullet bullet(double power, double distance) {
        return new Bullet(Math.PI, 400.0, 300.0 - distance, power, "Enemy", null, true, 1);
    }

    @Test
    void bulletsAreMatchedByPowerAndTravelledDistanceNewestFirst() {
        BulletData first = this.fire(10);
        assertEquals(2.0, first.getPower(), 1.0e-9);
        assertSame(first, this.knowledge.getBullet(bullet(2.0, 70.0), 15));
        assertNull(this.knowledge.getBullet(bullet(2.2, 70.0), 15));
        // Accepted: from one speed plus 1 short to two speeds plus 1 beyond the travelled 70.
        assertSame(first, this.knowledge.getBullet(bullet(2.0, 84.0), 15));
        assertNull(this.knowledge.getBullet(bullet(2.0, 86.0), 15));
        assertSame(first, this.knowledge.getBullet(bullet(2.0, 42.0), 15));
        assertNull(this.knowledge.getBullet(bullet(2.0, 40.0), 15));

        BulletData second = this.fire(20);
        assertSame(second, this.knowledge.getBullet(bullet(2.0, 70.0), 25));
        assertSame(first, this.knowledge.getBullet(bullet(2.0, 210.0), 25));
    }

    @Test
    void bulletsLeaveTheAirWhenTheyHitUsOrOurBulletOrExpire() {
        BulletData hitsUs = this.fire(10);
        BulletData hitsOurs = this.fire(20);
        assertEquals(2, this.knowledge.activeBullets().size());

        HitByBulletEvent hit = new HitByBulletEvent(0.0, bullet(2.0, 182.0));
        hit.setTime(23);
        this.robot.time = 23;
        this.robot.onHitByBullet(hit);
        assertFalse(hitsUs.isActive());
        BulletHitBulletEvent collision = new BulletHitBulletEvent(null, bullet(2.0, 42.0));
        collision.setTime(23);
        this.robot.onBulletHitBullet(collision);
        assertFalse(hitsOurs.isActive());
        assertTrue(this.knowledge.activeBullets().isEmpty());

        BulletData expires = this.fire(30);
        // A bullet is dropped after the 91 ticks that the slowest one needs to cross the field.
        this.robot.time = 30 + 91;
        assertSame(expires, this.knowledge.activeBullets().get(0));
        this.robot.time = 30 + 92;
        assertTrue(this.knowledge.activeBullets().isEmpty());
        assertNull(this.knowledge.getBullet(bullet(2.0, 92 * 14.0), 30 + 92));
    }

    @Test
    void nearestBulletIsTheNextToArriveOfThoseNotPast() {
        BulletData first = this.fire(10);
        BulletData second = this.fire(20);
        this.robot.time = 22;
        assertSame(first, this.knowledge.nearestBullet());
        // By tick 25 the first has travelled 210, past us.
        this.robot.time = 25;
        assertSame(second, this.knowledge.nearestBullet());
    }
}
