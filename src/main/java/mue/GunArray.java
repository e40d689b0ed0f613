package mue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import robocode.AdvancedRobot;

/**
 * Gun consists of sub-guns with different strategies.
 */
class GunArray implements StatisticWaveListener {
    /** The hit statistics for each gun, gun name is the key */
    protected static Map statistics = null;
    /** The sub-guns to be used with this strategy */
    protected Set guns;
    /** The robot, that owns this array */
    protected AdvancedRobot owner;

    /**
     * Constructor.
     *
     * @param owner   owner of this gun
     */
    public GunArray(AdvancedRobot owner) {
        this.owner = owner;
        guns = new HashSet(10);

        // statistics is static and keyed by gun name, so all arrays share one record per gun name.
        if (statistics == null) {
            statistics = new HashMap(10);
        }
    }

    /**
     * Add a new gun to the array.
     *
     * @param gun new gun
     * @param initialHitRatio initial hit ratio of the gun
     */
    public void addGun(Gun gun, float initialHitRatio) {
        guns.add(gun);

        // An existing record is kept, so initialHitRatio takes effect only the first time a name
        // is added, even after removeGun.
        if (!statistics.containsKey(gun.getName())) {
            statistics.put(gun.getName(), new HitStatistics(initialHitRatio));
        }
    }

    /**
     * Remove a gun from the gun array.
     *
     * @param gun   gun to remove
     */
    public void removeGun(Gun gun) {
        guns.remove(gun);
    }

    /**
     * Select the best gun to shoot at the target.
     *
     * @param target the target
     * @return the best gun
     */
    public Gun getBestGun(RobotData target) {
        // With no guns this returns null, and callers must handle that.
        if (guns.isEmpty()) return null;

        int distance = (int) Math.round(target.getDistance());
        Iterator it = guns.iterator();
        // The first gun is the starting candidate. The strict ">" keeps the earlier gun on ties,
        // and HashSet iteration order is unspecified.
        Gun gun = (Gun)it.next();
        // addGun guarantees a record exists for every gun in the set.
        double ratio = ((HitStatistics)statistics.get(gun.getName())).rollingHitRatio(target.getName(), distance);

        while (it.hasNext()) {
            Gun currentGun = (Gun)it.next();
            double currentRatio = ((HitStatistics)statistics.get(currentGun.getName())).rollingHitRatio(target.getName(), distance);

            if (currentRatio > ratio) {
                ratio = currentRatio;
                gun = currentGun;
            }
        }

        return gun;
    }

    /**
     * Called when a scan event occurs. Inform the guns about it.
     *
     * @param targetData the scanned robot
     */
    public void onScan(RobotData targetData) {
        Iterator it = guns.iterator();

        while (it.hasNext()) {
            Gun gun = (Gun)it.next();
            gun.onScan(targetData);
        }
    }

    /**
     * Add a new hit to the statistics for gun.
     *
     * @param gun gun
     * @param target target name
     * @param distance distance to target
     */
    public void addHit(Gun gun, String target, int distance) {
        ((HitStatistics)statistics.get(gun.getName())).addHit(target, distance);
    }

    /**
     * Add a new miss to the statistics for gun.
     *
     * @param gun gun
     * @param target target name
     * @param distance distance to target
     */
    public void addMiss(Gun gun, String target, int distance) {
        ((HitStatistics)statistics.get(gun.getName())).addMiss(target, distance);
    }

    /**
     * Prepares a <code>StatisticWave</code> for later evaluation of
     * the bullets fired.
     * Each gun simulates a shot that will be used in later evaluations.
     *
     * @param targetData target robot
     * @param power bullet power
     */
    public StatisticWave prepareStatisticWave(RobotData targetData, double power) {
        StatisticWave wave = new StatisticWave(this, owner, targetData, power);

        // Let each gun simulate fire
        Iterator it = guns.iterator();

        while (it.hasNext()) {
            Gun sub = (Gun)it.next();
            // getFireAngle throws NoDataException for missing or empty target data. The exception
            // leaves this method and no wave is returned.
            wave.addGun(sub, sub.getFireAngle(targetData, power));
        }

        return wave;
    }

    /**
     * Prepares a <code>ScanWave</code> for later evaluation of
     * the scanned results.
     *
     * @param targetData target robot
     * @param power bullet power
     */
    public ScanWave prepareScanWave(RobotData targetData, double power) {
        ScanWave wave = new ScanWave(owner, targetData, power);

        // Let each gun add scan data
        Iterator it = guns.iterator();

        while (it.hasNext()) {
            Gun sub = (Gun)it.next();
            // Every current gun is registered, so each receives the scan results when the wave
            // passes.
            wave.addListener(sub);
        }

        return wave;
    }

    /**
     * Returns a string listing current hit percentages.
     *
     * @return string listing current hit percentages
     */
    public String hitRatios() {
        StringBuffer result = new StringBuffer();
		String key = null;
		HitStatistics ratios = null;

		// Entries appear in HashMap order, which is unspecified.
		for (Iterator thisIterator = statistics.keySet().iterator(); thisIterator.hasNext();) {
    		key = (String)thisIterator.next();
    		ratios = (HitStatistics)statistics.get(key);

    		result.append(key).append(": \n").append(ratios.toString());
		}

        return result.toString();
    }
}
