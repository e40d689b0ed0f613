package mue;

import java.util.HashMap;
import java.util.Map;

import robocode.AdvancedRobot;

/**
 * Gun that guesses the factor to aim.
 */
class GuessFactorGun extends GunBase {
    /** Mid-point of guess factor array */
    protected static final int GUESS_BUCKETS = 23;
    /** Distance segmentation points */
    protected static final int[] DISTANCE_BUCKETS = new int[]{180, 360, 540, 720};
    /** Distance segmentation points for fast prediction */
    protected static final int[] FAST_DISTANCE_BUCKETS = new int[]{250, 600};
    /** Velocity segmentation points for velocity */
    protected static final int[] VELOCITY_BUCKETS = new int[]{1, 3, 5, 7};
    /** Velocity segmentation points for velocity in fast prediction */
    protected static final int[] FAST_VELOCITY_BUCKETS = new int[]{2, 5};
    /** Time since velocity changed segmentation points (proportion of bullet flight time) */
    protected static final double[] VELCHANGED_BUCKETS = new double[]{0.0001, 0.1, 0.3, 0.6, 1};
    /** Time since velocity changed segmentation points (proportion of bullet flight time) for fast prediction */
    protected static final double[] FAST_VELCHANGED_BUCKETS = new double[]{0.1, 0.4, 0.8};
    /** Wall effect segmentation points (proportion of max escape angle) */
    protected static final double[] WALL_BUCKETS = new double[]{0.2, 0.5, 0.8, 1.2};
    /** Wall effect segmentation points (proportion of max escape angle) for fast prediction */
    protected static final double[] FAST_WALL_BUCKETS = new double[]{0.4, 0.9};
    /** Reverse wall effect segmentation points (proportion of max escape angle) */
    protected static final double[] REVERSE_WALL_BUCKETS = new double[]{-0.35, -0.8};
    /** Acceleration constant */
    protected static final int CONSTANTSPEED = 0;
    /** Acceleration constant */
    protected static final int ACCELERATION = 1;
    /** Acceleration constant */
    protected static final int DECELERATION = 2;
    /** The rolling factor for which older values are decayed when a new value is added */
    protected static final float ROLLING_FACTOR = 0.006f;
    /** The rolling factor for which older values are decayed when a new value is added in fast prediction */
    protected static final float FAST_ROLLING_FACTOR = 0.008f;
    /** The rolling factor for which older values are decayed when a new value is added in virtual waves */
    protected static final float VIRTUAL_ROLLING_FACTOR = 0.002f;
    /** The rolling factor for which older values are decayed when a new value is added in virtual waves in fast prediction */
    protected static final float FAST_VIRTUAL_ROLLING_FACTOR = 0.0026666669f;
    /** The statistical data for each target, robot name is the key */
    protected static Map targetDatas = null;

    /**
     * Constructor.
     *
     * @param owner   owner of this gun
     */
    public GuessFactorGun(AdvancedRobot owner) {
        super(owner, "GuessFactorGun");

        // targetDatas is static, so every instance shares it and the learned data lives as long as
        // the class does. It is created only once.
        if (targetDatas == null) {
            targetDatas = new HashMap(10);
        }
    }

    /**
     * Returns the angle to which the gun should be pointed.
     *
     * @param start       start position
     * @param targetData  <code>RobotData</code> object containing estimated data of target robot
     * @param power       power of bullet to be fired
     * @param fireTime    time when bullet is fired
     *
     * @return the angle in which the bullet should be fired to hit the robot
     */
    protected double getFireAngle(Position start, RobotData targetData, double power, long fireTime) {
        Position target = targetData.guessPosition();

        double directionToTarget = Util.direction(start.getX(), start.getY(), target.getX(), target.getY());
        // An entry exists only after onScanWave has recorded a first wave for this robot name.
        TargetData data = (TargetData)targetDatas.get(targetData.getName());

        // if there is no statistics data about target, aim directly at it
        if (data == null) return directionToTarget;

        // Find max guess factor
        double guessFactor = data.getGuessFactor(start.getX(), start.getY(), target.getX(), target.getY(), targetData.getVelocity(), targetData.getOrbitDirection(),
            targetData.getTimeSinceLastAcceleration(), targetData.getTimeSinceLastDeceleration(), power);

        // max escape angle scales the guess factor to the range of the
        // available angles
        double distance = Util.distance(start.getX(), start.getY(), target.getX(), target.getY());
        // This must stay the same formula as in FireSnapshot.setRobot, so that a factor learned
        // from a snapshot maps back onto the same angle here.
        double escapeAngle = Math.toDegrees(Math.asin(8.0 * Math.ceil(distance / (20.0 - 3.0 * power)) / distance));

        // The sign follows the orbit direction, as in FireSnapshot, so positive factors point
        // along the target's travel.
        if (targetData.getOrbitDirection() == -1) escapeAngle *= -1;

        // the best estimated guess factor is finally used
        double fireAngle = directionToTarget + guessFactor * escapeAngle;

        return fireAngle;
    }

    /**
     * Records a scanned wave.
     *
     * @param name     name of the target robot
     * @param wave     scanned wave
     * @param targetX  target X-coordinate
     * @param targetY  target Y-coordinate
     * @param real     is it a real bullet or a virtual bullet
     */
    public void onScanWave(String name, FireSnapshot wave, double targetX, double targetY, boolean real) {
        // The bounds in body positions for the given wave
        double direction = Util.direction(wave.getOriginX(), wave.getOriginY(), targetX, targetY);
        // The target is treated as 20 units either side of its centre, seen from the firing
        // distance. Example: at distance 400, atan(0.05) is about 2.86 degrees each way.
        double bodyAngle = Math.toDegrees(Math.atan(20.0 / wave.getDistance()));
        double gfLeft = wave.getGuessFactor(direction - bodyAngle);
        double gfRight = wave.getGuessFactor(direction + bodyAngle);

        // With a negative escape angle the left edge yields the larger factor. adapt needs v1 <=
        // v2 for its range loop, so the two are ordered here.
        if (gfRight < gfLeft) {
            double temp = gfLeft;

            gfLeft = gfRight;
            gfRight = temp;
        }

        TargetData data = (TargetData)targetDatas.get(name);

        // The first wave seen for a name creates its table, sized to the current battle field.
        if (data == null) {
            data = new TargetData(getBattleFieldWidth(), getBattleFieldHeight());
            targetDatas.put(name, data);
        }

        // The segment is chosen from the state frozen at firing time, the same inputs getFireAngle
        // uses when looking it up.
        data.adapt(wave.getOriginX(), wave.getOriginY(), wave.getTargetX(), wave.getTargetY(), wave.getVelocity(), wave.getOrbitDirection(),
            wave.getTimeSinceLastAcceleration(), wave.getTimeSinceLastDeceleration(), wave.getPower(), gfLeft, gfRight, real);
    }

    /**
     * This class contains the statistical data used by this strategy.
     */
    final protected static class TargetData {
        /** Guess factors for real data, these contain more data, and are mostly used as the dominant set */
        private float[][][][][][][] guessFactors = new float[DISTANCE_BUCKETS.length + 1][VELOCITY_BUCKETS.length + 1][3][WALL_BUCKETS.length + 1][REVERSE_WALL_BUCKETS.length + 1][VELCHANGED_BUCKETS.length + 1][GUESS_BUCKETS * 2 + 1];

        /** Guess factors for real data used in fast prediction, these contain less data, and thus should be fast to adapt to opponent tactic changes */
        private float[][][][][][] fastGuessFactors = new float[FAST_DISTANCE_BUCKETS.length + 1][FAST_VELOCITY_BUCKETS.length + 1][3][FAST_WALL_BUCKETS.length + 1][FAST_VELCHANGED_BUCKETS.length + 1][GUESS_BUCKETS * 2 + 1];
        /** The width of the battle field */
        private double battleFieldWidth;
        /** The height of the battle field */
        private double battleFieldHeight;

        /**
         * Creates a new <code>Targetdata</code> instance.
         *
         * @param bfw battle field width
         * @param bfh battle field height
         */
        public TargetData(double bfw, double bfh) {
            battleFieldWidth = bfw;
            battleFieldHeight = bfh;
        }

        /**
         * Is the given point inside the battle field.
         *
         * @param x X-coordinate
         * @param y Y-coordinate
         * @return true, if the point is inside the battle field, false otherwise
         */
        private boolean isInsideField(double x, double y) {
            // 18 is half the 36-unit robot body, so this tests whether a robot centred at the
            // point fits between the walls.
            if (x >= 18.0 && x <= battleFieldWidth - 18.0 &&
                y >= 18.0 && y <= battleFieldHeight - 18.0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns the segment where the guess factor statistics for the given situation are stored.
         *
         * @param startX        start X
         * @param startY        start Y
         * @param targetX       target X
         * @param targetY       target Y
         * @param velocity      target velocity
         * @param orbitDirection target orbit direction (+1/-1)
         * @param timeSinceAcceleration time since last acceleration
         * @param timeSinceDeceleration time since last deceleration
         * @param power         bullet power
         * @return segment where the available guess factors statistics are stored
         */
        private float[] getSegment(double startX, double startY, double targetX, double targetY, double velocity, int orbitDirection, int timeSinceAcceleration, int timeSinceDeceleration, double power) {
            // Find the appropriate bucket
            int distance = (int)Math.round(Util.distance(startX, startY, targetX, targetY));

            // The sign of the speed is dropped; direction is carried separately by orbitDirection.
            int velocitySegment = Math.abs((int) Math.round(velocity));

            // Each table dimension has length + 1 slots, so the returned index must lie in
            // 0..length.
            int distanceSegment = Util.findSegmentationIndex(DISTANCE_BUCKETS, distance);
            velocitySegment = Util.findSegmentationIndex(VELOCITY_BUCKETS, velocitySegment);

            // The second test is not an else. Equal times keep CONSTANTSPEED, and the state
            // records whichever change happened more recently.
            int states = CONSTANTSPEED;

            if (timeSinceAcceleration < timeSinceDeceleration) {
                states = ACCELERATION;
            } if (timeSinceAcceleration > timeSinceDeceleration) {
                states = DECELERATION;
            }

            // Calculate number of wall buckets
            int wallPointSegment = 0;
            int reverseWallPointSegment = 0;
            double directionRadians = Util.directionRadians(startX, startY, targetX, targetY);
            // Unlike FireSnapshot, this uses the distance-independent bound 8 / bullet speed.
            // Example: power 2 gives asin(8 / 14), about 34.8 degrees; power 3 gives asin(8 / 11),
            // about 46.7 degrees.
            double escapeAngleRadians = Math.asin(8.0 / (20.0 - 3.0 * power));

            if (orbitDirection == -1) escapeAngleRadians *= -1.0;

            // This counts how many successive fractions of the escape angle, along the orbit,
            // still land inside the field. It stops at the first point outside, so the result is
            // 0..4 and fits the length + 1 dimension.
            for (int i = 0; i < WALL_BUCKETS.length; i++) {
                double angle = directionRadians + escapeAngleRadians * WALL_BUCKETS[i];

                // Sine is used for x and cosine for y because directions are measured clockwise
                // from north.
                if (isInsideField(startX + Math.sin(angle) * distance, startY + Math.cos(angle) * distance)) {
                    wallPointSegment++;
                } else {
                    break;
                }
            }

            // This is the same count toward the opposite side; the negative fractions point
            // against the orbit direction.
            for (int i = 0; i < REVERSE_WALL_BUCKETS.length; i++) {
                double angle = directionRadians + escapeAngleRadians * REVERSE_WALL_BUCKETS[i];

                if (isInsideField(startX + Math.sin(angle) * distance, startY + Math.cos(angle) * distance)) {
                    reverseWallPointSegment++;
                } else {
                    break;
                }
            }

            // Calculate bucket
            int minTime = Math.min(timeSinceDeceleration, timeSinceAcceleration);
            // This is the time since the last speed change as a fraction of the bullet's flight
            // time. Example: 10 ticks at power 2 (speed 14) and distance 420 gives 140 / 420 =
            // 0.333.
            int velchangedSegment = Util.findSegmentationIndex(VELCHANGED_BUCKETS, (minTime * (20.0 - 3.0 * power) / distance));

            return guessFactors[distanceSegment][velocitySegment][states][wallPointSegment][reverseWallPointSegment][velchangedSegment];
        }

        /**
         * Returns the segment where the fast guess factor statistics for the given situation are stored.
         *
         * @param startX        start X
         * @param startY        start Y
         * @param targetX       target X
         * @param targetY       target Y
         * @param velocity      target velocity
         * @param orbitDirection target orbit direction (+1/-1)
         * @param timeSinceAcceleration time since last acceleration
         * @param timeSinceDeceleration time since last deceleration
         * @param power         bullet power
         * @return segment where the available guess factors statistics are stored
         */
        private float[] getFastSegment(double startX, double startY, double targetX, double targetY, double velocity, int orbitDirection, int timeSinceAcceleration, int timeSinceDeceleration, double power) {
            // Find the appropriate bucket and get it
            int distance = (int)Math.round(Util.distance(startX, startY, targetX, targetY));

            int velocitySegment = Math.abs((int) Math.round(velocity));

            int distanceSegment = Util.findSegmentationIndex(FAST_DISTANCE_BUCKETS, distance);
            velocitySegment = Util.findSegmentationIndex(FAST_VELOCITY_BUCKETS, velocitySegment);

            int states = CONSTANTSPEED;

            if (timeSinceAcceleration < timeSinceDeceleration) {
                states = ACCELERATION;
            } if (timeSinceAcceleration > timeSinceDeceleration) {
                states = DECELERATION;
            }

            // Calculate number of wall buckets
            int wallPointSegment = 0;
            double directionRadians = Util.directionRadians(startX, startY, targetX, targetY);
            double escapeAngleRadians = Math.asin(8.0 / (20.0 - 3.0 * power));

            if (orbitDirection == -1) escapeAngleRadians *= -1.0;

            for (int i = 0; i < FAST_WALL_BUCKETS.length; i++) {
                double angle = directionRadians + escapeAngleRadians * FAST_WALL_BUCKETS[i];

                if (isInsideField(startX + Math.sin(angle) * distance, startY + Math.cos(angle) * distance)) {
                    wallPointSegment++;
                } else {
                    break;
                }
            }

            // Calculate bucket
            int minTime = Math.min(timeSinceDeceleration, timeSinceAcceleration);
            int velchangedSegment = Util.findSegmentationIndex(FAST_VELCHANGED_BUCKETS, (minTime * (20.0 - 3.0 * power) / distance));

            return fastGuessFactors[distanceSegment][velocitySegment][states][wallPointSegment][velchangedSegment];
        }

        /**
         * Find the best guess factor for current state.
         *
         * @param startX        start X
         * @param startY        start Y
         * @param targetX       target X
         * @param targetY       target Y
         * @param velocity      target velocity
         * @param orbitDirection target orbit direction (+1/-1)
         * @param timeSinceAcceleration time since last acceleration
         * @param timeSinceDeceleration time since last deceleration
         * @param power         bullet power
         * @return the most likely estimated guess factor
         */
        public double getGuessFactor(double startX, double startY, double targetX, double targetY, double velocity, int orbitDirection, int timeSinceAcceleration, int timeSinceDeceleration, double power) {
            float[] segment = getSegment(startX, startY, targetX, targetY, velocity, orbitDirection, timeSinceAcceleration, timeSinceDeceleration, power);
            float[] fastSegment = getFastSegment(startX, startY, targetX, targetY, velocity, orbitDirection, timeSinceAcceleration, timeSinceDeceleration, power);
            // A floor of 0.001 keeps the division below finite when a segment is still all zeros.
            float max = 0.001f;
            float maxFast = 0.001f;

            for (int i = GUESS_BUCKETS * 2; i >= 0; i--) {
                if (segment[i] > max) max = segment[i];
                if (fastSegment[i] > maxFast) maxFast = fastSegment[i];
            }

            // Each table is scaled so its peak is 0.5, giving both equal weight and a combined
            // maximum of 1.
            max = 0.5f / max;
            maxFast = 0.5f / maxFast;

            // If every bin is zero, no value beats 0, and the centre bin (factor 0, head-on) is
            // returned.
            int bestid = GUESS_BUCKETS;
            float bestvalue = 0;

            // Scanning from the top with a strict ">" means ties go to the higher index.
            for (int i = GUESS_BUCKETS * 2; i >= 0; i--) {
                float value = max * segment[i] + maxFast * fastSegment[i];

                if (value > bestvalue) {
                    bestvalue = value;
                    bestid = i;
                }
            }

            // Example: a best index of 34 gives (34 - 23) / 23 = 0.478.
            double guessFactor = (bestid - GUESS_BUCKETS) / (double)GUESS_BUCKETS;

            return guessFactor;
        }

        /**
         * Takes a scanned wave that has gone through the given wave, and uses the information to update the
         * statistics.
         *
         * @param startX        start X
         * @param startY        start Y
         * @param targetX       target X
         * @param targetY       target Y
         * @param velocity      target velocity
         * @param orbitDirection target orbit direction (+1/-1)
         * @param timeSinceAcceleration time since last acceleration
         * @param timeSinceDeceleration time since last deceleration
         * @param power         bullet power
         * @param v1            first guess factor
         * @param v2            second guess factor
         * @param real          is the update of real data or virtual data
         */
        public void adapt(double startX, double startY, double targetX, double targetY, double velocity, int orbitDirection, int timeSinceAcceleration, int timeSinceDeceleration, double power, double v1, double v2, boolean real) {
            // Factors -1..1 map onto indices 0..46, confined here to 1..46. Example: -0.5 gives
            // 11.5, which rounds to 12.
            int v1i = Util.confine((int)Math.round(v1 * GUESS_BUCKETS + GUESS_BUCKETS), 1, GUESS_BUCKETS * 2);
            int v2i = Util.confine((int)Math.round(v2 * GUESS_BUCKETS + GUESS_BUCKETS), 1, GUESS_BUCKETS * 2);

            float[] segment = getSegment(startX, startY, targetX, targetY, velocity, orbitDirection, timeSinceAcceleration, timeSinceDeceleration, power);
            float[] fastSegment = getFastSegment(startX, startY, targetX, targetY, velocity, orbitDirection, timeSinceAcceleration, timeSinceDeceleration, power);
            // Virtual waves use smaller rates, so they shift the statistics less than real bullets
            // do.
            float rolling = real ? ROLLING_FACTOR : VIRTUAL_ROLLING_FACTOR;
            float fastRolling = real ? FAST_ROLLING_FACTOR : FAST_VIRTUAL_ROLLING_FACTOR;

            // This is exponential decay. Example: after 100 real updates an old value keeps
            // 0.994^100, about 0.548 of its weight.
            for (int i = GUESS_BUCKETS * 2; i >= 0; i--) {
                // decay older data; rolling average
                segment[i] *= (1 - rolling);
                fastSegment[i] *= (1 - fastRolling);
            }

            if (v1i != v2i) {
                // smear the hit over the covered range
                float div = 1.5876f;
                // At either end of the range (i - middle)^2 equals (width / 2)^2, so the share
                // there is 1 - 1.5876 / 4, about 0.603 of the rate. The middle gets the full rate.
                float damping = div / ((v2i - v1i) * (v2i - v1i));
                float middle = (v1i + v2i) / 2.0f;

                for (int i = v2i; i >= v1i; i--) {
                    // points near the middle of the range get a larger share
                    segment[i] += rolling * (1.0f - damping * (i - middle) * (i - middle));
                    fastSegment[i] += fastRolling * (1.0f - damping * (i - middle) * (i - middle));
                }
            } else {
                // add the rolling factor to the segment that was hit
                segment[v1i] += rolling;
                fastSegment[v1i] += fastRolling;
            }
        }
    }
}
