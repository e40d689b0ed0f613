/*
 * Callback that receives the target name, fire snapshot, position and real flag when a wave
 * arrives.
 */
package mue;

interface ScanWaveListener {
    public void onScanWave(String name, FireSnapshot fireSnapshot,
            double robotX, double robotY, boolean real);
}
