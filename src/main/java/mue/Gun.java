package mue;

/**
 * A gun of the virtual-gun array. Each gun also listens to the scan waves the array fires.
 */
interface Gun extends ScanWaveListener {
    /** Returns the name, which keys the gun's hit statistics. */
    public String getName();
    /** Returns the absolute angle in degrees to fire at the target with the given power. */
    public double getFireAngle(RobotData targetData, double power) throws NoDataException;
    /** Called on every scan of a robot. */
    public void onScan(RobotData targetData);
}
