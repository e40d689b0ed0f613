package mue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GuessFactorGunTest {

    @Test
    void scanWaveTeachesTheGunToLeadTheTarget() {
        TestRobot robot = new TestRobot();
        RobotData target = robot.scan("Lead", 400.0, 300.0, 100.0, 90.0, 8.0);
        GuessFactorGun gun = new GuessFactorGun(robot);
        GunArray guns = new GunArray(robot);
        guns.addGun(gun, 0.1F);
        assertEquals(0.0, gun.getFireAngle(target, 2.0), 1.0e-9);

        guns.prepareScanWave(target, 2.0).fire(true);
        // The target drives east at 8 a tick; the wave, at 14 a tick, reaches it at tick 15.
        for (robot.time = 1; !robot.waves.isEmpty(); robot.time++) {
            robot.scan("Lead", 400.0 + 8.0 * robot.time, 300.0, 100.0, 90.0, 8.0);
            robot.waves.get(0).test();
        }
        assertEquals(16, robot.time);

        // The same situation again now aims where the target was when the wave reached it.
        TestRobot again = new TestRobot();
        RobotData same = again.scan("Lead", 400.0, 300.0, 100.0, 90.0, 8.0);
        assertEquals(Util.direction(400.0, 100.0, 520.0, 300.0),
                new GuessFactorGun(again).getFireAngle(same, 2.0), 2.0);
    }

    @Test
    void segmentsKeepSituationsApartAndRealWavesOutweighVirtualOnes() {
        GuessFactorGun.TargetData data = new GuessFactorGun.TargetData(800.0, 600.0);
        assertEquals(0.0, data.getGuessFactor(400, 100, 400, 300, 8, 1, 0, 1, 2.0));
        data.adapt(400, 100, 400, 300, 8, 1, 0, 1, 2.0, 0.5, 0.5, false);
        data.adapt(400, 100, 400, 300, 8, 1, 0, 1, 2.0, 0.5, 0.5, false);
        data.adapt(400, 100, 400, 300, 8, 1, 0, 1, 2.0, -0.5, -0.5, true);
        // Factor -0.5 lies in bin 12 of 0..46, which stands for (12 - 23) / 23.
        assertEquals(-11.0 / 23.0, data.getGuessFactor(400, 100, 400, 300, 8, 1, 0, 1, 2.0), 1.0e-9);

        // Twice the distance is another segment, still without data.
        assertEquals(0.0, data.getGuessFactor(400, 100, 400, 500, 8, 1, 0, 1, 2.0));
        // A range of factors weighs most in its middle, bins 13 and 14, and the tie goes up.
        data.adapt(400, 100, 400, 500, 8, 1, 0, 1, 2.0, -0.6, -0.2, true);
        assertEquals(-9.0 / 23.0, data.getGuessFactor(400, 100, 400, 500, 8, 1, 0, 1, 2.0), 1.0e-9);
    }
}
