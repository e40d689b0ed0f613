/*
 * Runs real Robocode battles through Battle and checks the robot from each turn's snapshots, the
 * results and its console output. Battles are cached by round count and robot list, so every test
 * calling the same helper reads one shared run, and the engine is closed once after all tests.
 * Each test treats snapshot index 0 as this project's robot, the first one named, and index 1 as
 * its opponent. Angles are measured with Util, clockwise from north.
 */
package mue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * Each job of the robot, in real battles against Robocode's sample robots and against itself.
 */
class BattleTest {

    private static Battle sittingDuck() throws Exception {
        // The cache key is the round count plus this string, so each test calling this helper sees
        // the same three-round battle.
        return Battle.of(3, "mue.WaveSurfer*,sample.SittingDuck");
    }

    private static Battle walls() throws Exception {
        return Battle.of(5, "mue.WaveSurfer*,sample.Walls");
    }

    /** The sample robots hit too rarely to make the movement switch; its own learning gun does not. */
    private static Battle shooter() throws Exception {
        // Here the robot at index 1 fires the bullets counted in
        // surfsTheWavesOfAShooterAndLearnsFromItsHits, while output comes from index 0.
        return Battle.of(40, "mue.TracingWaveSurfer*,mue.WaveSurfer*");
    }

    private static Battle failing() throws Exception {
        // FailingWaveSurfer is named first, so its console output is the one captured; two tests
        // read its log file.
        return Battle.of(2, "mue.FailingWaveSurfer*,sample.TrackFire");
    }

    @AfterAll
    static void close() {
        Battle.close();
    }

    /** The number after the label in the movement evaluation. */
    private static int number(Battle battle, String label) {
        // Only the first match counts; the label may be followed by any number of spaces before
        // the digits.
        Matcher matcher = Pattern.compile(label + " *(\\d+)").matcher(battle.output);
        // A missing label fails with the whole output in the message.
        assertTrue(matcher.find(), label + " in " + battle.output);
        return Integer.parseInt(matcher.group(1));
    }

    private static int count(Battle battle, String text) {
        // Pattern.quote makes the text literal, and limit -1 keeps trailing empty parts, so an
        // occurrence at the very end still counts: "a,b," split on "," gives 3 parts, thus 2.
        return battle.output.toString().split(Pattern.quote(text), -1).length - 1;
    }

    /** Tells a bullet apart from all others of the battle. */
    private static long key(ITurnSnapshot turn, IBulletSnapshot bullet) {
        // Scaling the round keeps ids of different rounds apart as long as each id stays below
        // 100000.
        return turn.getRound() * 100000L + bullet.getBulletId();
    }

    /** The bullets that the robot with the index fired. */
    private static Set<Long> fired(Battle battle, int owner) {
        Set<Long> fired = new HashSet<>();
        for (ITurnSnapshot turn : battle.turns) {
            // A bullet shows up in every turn it flies, so the set holds each one once.
            for (IBulletSnapshot bullet : turn.getBullets()) {
                if (bullet.getOwnerIndex() == owner) {
                    fired.add(key(turn, bullet));
                }
            }
        }
        return fired;
    }

    /** How far a heading in radians, from a, points away from b, in degrees. */
    private static double offset(double heading, double ax, double ay, double bx, double by) {
        // Example: a at (0,0), b at (0,100) gives direction 0; heading PI/2 is 90 degrees, so the
        // offset is 90. The result lies in (-180, 180].
        return Util.relativeAngle(Util.direction(ax, ay, bx, by), Math.toDegrees(heading));
    }

    @Test
    void startsAndBeatsSittingDuckInEveryRound() throws Exception {
        Battle battle = sittingDuck();
        assertEquals("mue.WaveSurfer*", battle.results[0].getTeamLeaderName());
        assertEquals(3, battle.results[0].getFirsts());
        assertFalse(battle.output.toString().contains("Exception"), battle.output.toString());
    }

    @Test
    void radarTracksAndGunDamagesAMovingEnemy() throws Exception {
        Battle battle = walls();
        int turns = 0;
        int onTarget = 0;
        for (ITurnSnapshot turn : battle.turns) {
            IRobotSnapshot me = turn.getRobots()[0];
            IRobotSnapshot enemy = turn.getRobots()[1];
            // Only turns where both robots are alive count.
            if (me.getState() != RobotState.DEAD && enemy.getState() != RobotState.DEAD) {
                turns++;
                // A radar within 45 degrees of the enemy counts as on target.
                if (Math.abs(offset(me.getRadarHeading(), me.getX(), me.getY(), enemy.getX(), enemy.getY())) < 45.0) {
                    onTarget++;
                }
            }
        }
        assertTrue(onTarget > 0.9 * turns, onTarget + " of " + turns);
        assertTrue(battle.results[0].getBulletDamage() > 0.0);
    }

    @Test
    void virtualGunStatisticsCountEachShot() throws Exception {
        Battle battle = walls();
        Set<Long> fired = fired(battle, 0);
        // Matches the gun's name line, then the Walls line with the ratio and "(hits/shots)".
        Matcher matcher = Pattern.compile("GuessFactorGun: \n *vs sample.Walls: [0-9.]+ \\((\\d+)/(\\d+)\\)")
                .matcher(battle.output);
        assertTrue(matcher.find(), battle.output.toString());
        int hits = Integer.parseInt(matcher.group(1));
        int shots = Integer.parseInt(matcher.group(2));
        assertTrue(hits > 0 && hits < shots, hits + "/" + shots);
        // The gun's counted shots may not exceed the real bullets, yet must exceed half of them.
        assertTrue(shots <= fired.size() && shots > fired.size() / 2, shots + " of " + fired.size());
    }

    @Test
    void gunLearnsToLeadAMovingEnemy() throws Exception {
        Battle battle = walls();
        Set<Long> fired = new HashSet<>();
        int shots = 0;
        int leading = 0;
        for (ITurnSnapshot turn : battle.turns) {
            IRobotSnapshot enemy = turn.getRobots()[1];
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // Round 0 is skipped; add is true only on a bullet's first snapshot, so its
                // heading and the enemy position come from the turn it appears.
                if (bullet.getOwnerIndex() == 0 && turn.getRound() > 0
                        && fired.add(key(turn, bullet))) {
                    shots++;
                    // More than 5 degrees off the enemy's current position counts as leading.
                    if (Math.abs(offset(bullet.getHeading(), bullet.getX(), bullet.getY(), enemy.getX(), enemy.getY())) > 5.0) {
                        leading++;
                    }
                }
            }
        }
        assertTrue(leading > shots / 2, leading + " of " + shots + " shots off head-on");
    }

    @Test
    void enemyShotsAreFoundFromEnergyDropsAndTrackedUntilTheyEnd() throws Exception {
        // Against SittingDuck both surfing counters must stay zero.
        assertEquals(0, number(sittingDuck(), "direction danger:") + number(sittingDuck(), "best guess factor:"));
        Battle battle = shooter();
        // Hits are printed with the state of the wave they were matched to; known matches must
        // exist and outnumber the unknown ones.
        int known = count(battle, "hit by bullet: inactive");
        assertTrue(known > 0 && known >= count(battle, "hit by bullet: unknown"), battle.output.toString());
        assertEquals(0, count(battle, "hit by bullet: active") + count(battle, "bullet hit bullet: active"));
        int surfing = number(battle, "direction danger:") + number(battle, "best guess factor:");
        // Surfing must occur, yet on fewer ticks than the range states count in total.
        assertTrue(surfing > 0 && surfing < number(battle, "in range:") + number(battle, "to close:")
                + number(battle, "to far:"), battle.output.toString());
    }

    @Test
    void surfsTheWavesOfAShooterAndLearnsFromItsHits() throws Exception {
        Battle battle = shooter();
        Set<Long> fired = fired(battle, 1);
        int hits = count(battle, "hit by bullet: ");
        assertTrue(hits < fired.size() / 3, hits + " hits of " + fired.size());
        assertTrue(number(battle, "in range:") > 0);
        // Hits teach the movement, which then switches between its two surfing methods. Misses
        // lower the hit ratio, so it takes far more than the seven hits in a row that a switch needs.
        int switches = number(battle, "switches between surfing methods:");
        assertTrue(switches > 0 && switches * 10 < hits, switches + " switches, " + battle.output);
        assertTrue(number(battle, "best guess factor:") > 0 && number(battle, "direction danger:") > 0);
    }

    @Test
    void reportsOnceAtTheEndOfTheBattle() throws Exception {
        Battle battle = sittingDuck();
        String output = battle.output.toString();
        for (String part : new String[] {"skipped turns: ", "GuessFactorGun: ", "wave surfing movement evaluation: "}) {
            assertEquals(1, count(battle, part), output);
            // Every report part must come after the last round's header.
            assertTrue(output.indexOf(part) > output.indexOf("Round 3 of 3"), output);
        }
        // The working robot writes no log; running the failing battle afterwards must produce one
        // that records the missed round.
        assertFalse(Battle.dataFile("WaveSurfer", "WaveSurfer.log").exists());
        failing();
        assertTrue(Files.readString(Battle.dataFile("FailingWaveSurfer", "FailingWaveSurfer.log").toPath())
                .contains("missed 1 rounds!"));
    }

    @Test
    void runtimeExceptionIsLoggedAndRethrown() throws Exception {
        Battle battle = failing();
        String log = Files.readString(Battle.dataFile("FailingWaveSurfer", "FailingWaveSurfer.log").toPath());
        // The log starts with the message, then the exception and its top frame in action.
        assertTrue(log.startsWith("encountered exception: failing on purpose\n"
                + "java.lang.IllegalStateException: failing on purpose\n\tat mue.FailingWaveSurfer.action"), log);
        assertTrue(battle.output.toString().contains("java.lang.IllegalStateException: failing on purpose"));
    }
}
