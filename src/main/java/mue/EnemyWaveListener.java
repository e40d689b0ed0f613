package mue;

/**
 * Told of an enemy wave that reached this robot, with this robot's state at the firing tick.
 */
interface EnemyWaveListener {
    public void onEnemyWave(long startTime, double sourceX, double sourceY,
            double targetX, double targetY, double targetHeading,
            int targetVelocity, int targetAcceleration, double firePower,
            boolean hit);
}
