package mue;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;

/**
 * Test robot: the real robot, telling on its console whether it knew each enemy bullet that hit
 * it or that its own bullet hit, and whether that bullet is still tracked as in the air.
 */
public class TracingWaveSurfer extends WaveSurfer {
    public void onHitByBullet(HitByBulletEvent event) {
        super.onHitByBullet(event);
        this.tell("hit by bullet", event.getBullet(), event.getTime());
    }

    public void onBulletHitBullet(BulletHitBulletEvent event) {
        super.onBulletHitBullet(event);
        this.tell("bullet hit bullet", event.getHitBullet(), event.getTime());
    }

    private void tell(String what, Bullet bullet, long time) {
        BulletData data = this.getKnowledge().getBullet(bullet, time);
        this.println(what + ": " + (data == null ? "unknown" : data.isActive() ? "active" : "inactive"));
    }
}
