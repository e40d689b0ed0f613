package mue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * A real battle in Debian's Robocode, run in-process through RobocodeEngine on an 800x600 field.
 * The robots folder holds the sample robots and this project's classes, which Robocode lists as
 * development robots (mue.WaveSurfer*). Keeps every turn's snapshot, the results and the console
 * output of the project's robot; battles are cached, so several tests can read one.
 */
final class Battle {
    /** Robocode's home for the tests. */
    static final File HOME = new File("target/robocode").getAbsoluteFile();
    private static final Map<String, Battle> CACHE = new HashMap<>();
    private static RobocodeEngine engine;

    /** Every turn of every round. */
    final List<ITurnSnapshot> turns = new ArrayList<>();
    /** Console output of the project's robot (the first one named). */
    final StringBuilder output = new StringBuilder();
    /** Results, indexed in the order the robots were named. */
    BattleResults[] results;

    /** Runs the battle, or returns it when it already ran. */
    static synchronized Battle of(int rounds, String robots) throws Exception {
        Battle battle = CACHE.get(rounds + robots);
        if (battle == null) {
            battle = new Battle();
            battle.run(rounds, robots);
            CACHE.put(rounds + robots, battle);
        }
        return battle;
    }

    /** A file in a robot's data directory, e.g. dataFile("WaveSurfer", "WaveSurfer.log"). */
    static File dataFile(String robot, String name) {
        return new File(HOME, "robots/mue/" + robot + ".data/" + name);
    }

    /** Closes the engine. */
    static synchronized void close() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }

    private void run(int rounds, String robots) throws Exception {
        if (engine == null) {
            String folder = new File(HOME, "robots").getPath();
            new ProcessBuilder("sh", "-c", "rm -rf " + folder + " && mkdir -p " + folder
                    + " && cp -r /usr/share/games/robocode/robots/sample target/classes/mue " + folder
                    + " && cp target/test-classes/mue/*WaveSurfer.class " + folder + "/mue")
                    .inheritIO().start().waitFor();
            System.setProperty("ROBOTPATH", folder);
            engine = new RobocodeEngine(HOME);
        }
        BattleAdaptor listener = new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent event) {
                turns.add(event.getTurnSnapshot());
                IRobotSnapshot robot = event.getTurnSnapshot().getRobots()[0];
                if (robot.getOutputStreamSnapshot() != null) {
                    output.append(robot.getOutputStreamSnapshot());
                }
            }

            public void onBattleCompleted(BattleCompletedEvent event) {
                results = event.getIndexedResults();
            }
        };
        engine.addBattleListener(listener);
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository(robots)), true);
        engine.removeBattleListener(listener);
    }
}
