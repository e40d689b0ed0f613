/*
 * Receives one hit or miss per gun, with the target name and the firing distance.
 */
package mue;

interface StatisticWaveListener {
    public void addHit(Gun gun, String name, int distance);
    public void addMiss(Gun gun, String name, int distance);
}
