package mue;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import robocode.Bullet;

/**
 * Movement that surfs waves approaching the robot.
 */
class WaveSurfingMovement extends MovementBase implements EnemyWaveListener
{
    // *************************************************************************
    // * OVERALL
    // *************************************************************************
    /** How many buckets are used for segmentation. */
    private static final int GUESS_BUCKETS = 23;
    
    /**
     * The segmentation buckets for the guess factor matrix. The bucket to be
     * used for the current velocity determines which row is used in the
     * matrix.
     */
    protected static final int[] VELOCITY_BUCKETS = new int[]{1, 3, 5, 7};
    
    /** Factor used for rolling averaging of guess factors. */ 
    protected static final float ROLLING_FACTOR = 0.25f;
    
    /** Factor used for rolling averaging of meta data. */
    protected static final float METADATA_ROLLING_FACTOR = 0.05f;
    
    /** The hit ratio to exceed to cause a switch of the surfing method. */
    protected static final float SWITCH_HIT_RATIO = 0.27f;
    
    /**
     * The minimum time that needs to pass after a wave hit before the guess
     * factors influence will be increased.
     */
    protected static final long MIN_TRAVELTIME = 6;
    
    /** Minor rolling factor. */
    protected static final float[] MINOR_ROLLING_FACTOR = new float[]{
    	0.0f, 1.0f/28.0f};
    
    /**
     * Mapping of the robots velocity to distances until it stops when
     * decelerating at maximum rate.
     */
    protected final static double[] STOP_DISTANCE = {
    	0, 0, 0, 1, 2, 4, 6, 9, 12, 16};
    
    // *************************************************************************
    // * CONTROL
    // *************************************************************************
    /** Indicates using the methods of the best guess factor. */
    private static final int METHOD_BESTGUESSFACTOR = 0;
    
    /** Indicates using the method of the direction danger. */
    private static final int METHOD_DIRECTIONDANGER = 1;
    
    /** Indicates that the opponent is too close. */
    private static final int DIST_TOSMALL = 0;
    
    /** Indicates that the opponent is a good distance. */
    private static final int DIST_OK = 1;
    
    /** Indicates that the opponent is too far. */
    private static final int DIST_TOLARGE = 2;
    
    /** Indicates to keep the distance as it is. */
    private static final int DISTCONTROL_KEEPING = 0;
    
    /** Indicates that the robot closing in on the opponent. */
    private static final int DISTCONTROL_CLOSINGIN = 1;
    
    /** Indicates that the robot is backing away to the opponent. */
    private static final int DISTCONTROL_BACKINGAWAY = 2;
    
    // *************************************************************************
    // * STATIC VARIABLES
    // *************************************************************************
    /** Static rolling ratio. */
    private static float hitRatio = 0.0f;
    
    /** Static count of surfing method switches. */
    private static int switchCount = 0;
    
    /** The current surfing method. */
    private static int surfMethod = METHOD_DIRECTIONDANGER;
    
    /** Count of runs for each surfing method. */
    private static long[] surfMethodTicks = new long[2];
    
    /** Count of runs for each distance bracket. */
    private static long[] distanceTicks = new long[3];
    
    // *************************************************************************
    // * VARIABLES
    // *************************************************************************
    /** The movement opponent. */
    private String opponent = null;
        
    /** The min distance to the opponent. */
    private double minDistance = 0.0d;
    
    /** The max distance to the opponent. */
    private double maxDistance = getBattleFieldWidth()+getBattleFieldHeight();
    
    /** The current direction of surfing. */
    private boolean direction = true;
    
    /** The currently circled bullet. */
    private BulletData incomingBullet = null;
    
    /** A fictive circled bullet. */
    private BulletData fictiveBullet = null;
    
    /** The current angle the bullet/wave comes in. */
    private double bulletAngle;
    
    /** The center of movement. */
    private Position center = null;
    
    /** The current distance control mode. */
    private int distanceControl = DISTCONTROL_KEEPING;
    
    // guess factors
    private static float[] unsegmentedGuessFactors;
    /**
     * Indexed as [velocity segment][acceleration + 1][bin]: VELOCITY_BUCKETS.length + 1 = 5
     * segments, acceleration -1, 0 or 1 mapped to 0..2, and 47 bins.
     */
    private static float[][][] guessFactors = null;
    /**
     * Number of adapt() samples per segment. As it grows, getGuessFactor shifts weight from the
     * unsegmented curve to the segment's own. onEnemyWave updates the curves without raising it.
     */
    private static int[][] guessFactorCount = null;
    
    /**
     * Creates a new wave surfing movement.
     * 
     * @param robot
     *            the owner robot
     */
    public WaveSurfingMovement(RobotBase robot)
    {
        // Field initializers, including maxDistance's use of the battlefield size, run only after
        // this call returns.
        super(robot);
        // The guess factor arrays are static, so they are built once, shared by every instance and
        // kept across rounds; reset() does not touch them.
        if (guessFactors == null)
        {
            // initialize global static guess factors
            unsegmentedGuessFactors = new float[2*GUESS_BUCKETS+1];
            guessFactors = new float[VELOCITY_BUCKETS.length+1][3][2*GUESS_BUCKETS+1];
            guessFactorCount = new int[VELOCITY_BUCKETS.length+1][3];
            
            // Seeds the shared curves with one sample at guess factor 0 (bin 23). The next line
            // clears the copy this call also wrote to segment 0, so only the unsegmented curve
            // keeps the seed.
            applyGuessFactor(0, 0, 0, ROLLING_FACTOR);
            Arrays.fill(guessFactors[0][0], 0.0f);
        }
    }
    
    /**
     * Sets the opponent of this movement.
     * 
     * @param opponent
     *            the opponent
     */
    public void setOpponent(String opponent)
    {
        this.opponent = opponent;
    }
    
    /**
     * Sets the minimum distance to the enemy before switching to backing off
     * mode.
     * 
     * @param     minDistance
     *            the min distance
     */
    public void setMinDistance(double minDistance)
    {
        // Below this distance nextHeading switches to backing away; the default of 0 never
        // triggers it.
        this.minDistance = minDistance;
    }
    
    /**
     * Sets the maximum distance to the enemy before switching to closing in
     * mode.
     * 
     * @param     maxDistance
     *            the max distance
     */
    public void setMaxDistance(double maxDistance)
    {
        // Above this distance nextHeading switches to closing in; the default of width plus height
        // is never exceeded on the field.
        this.maxDistance = maxDistance;
    }
    
    /**
     * Resets this movement implementation to its initial mode. This is called
     * when e.g. a round is begun.
     */
    public void reset()
    {
        // Only the tracked bullet is cleared; the fictive wave, center, direction and all static
        // learning data carry over.
        incomingBullet = null;
    }
    
    /**
     * Adapts the movement mechanism according to the bullet hit or missing the
     * enemy.
     * 
     * @param bullet the bullet to learn from
     * @param time the time to learn from
     * @param hit <code>true</code> if the bullet hit the enemy,
     * <code>false</code> if not
     * @return <code>true</code> if the movement adapted its parameters
     * successfully, <code>false</code> if not
     */
    public boolean adapt(Bullet bullet, long time, boolean hit)
    {
        BulletData bulletData = getKnowledge().getBullet(bullet, time);
        // A bullet unknown to the knowledge gives nothing to learn from; no state changes and
        // false is returned.
        if (bulletData == null)
        {
            return false;   // no possibility to adapt
        }
        
        // reset incoming bullet if it hit
        if (incomingBullet == bulletData)
        {
            // Cleared whenever the known bullet is the tracked one, so move() takes up the next
            // nearest wave and recalculates.
            incomingBullet = null;
        }
        
        // update guess factors
        double guessFactor =
            bulletData.getGuessFactor(bullet.getHeading());
        int segment = Util.findSegmentationIndex(VELOCITY_BUCKETS,
            Math.abs(bulletData.getRobotVelocity()));
        
        // Acceleration must be -1, 0 or 1 to index the second dimension.
        guessFactorCount[segment][bulletData.getRobotAcceleration() + 1]++;
        applyGuessFactor(
            segment, bulletData.getRobotAcceleration() + 1,
            guessFactor, ROLLING_FACTOR);
        
        // if prediction differed too much, switch to other surfing method
        if (hit)
        {
            if (time - bulletData.getTime() >= MIN_TRAVELTIME)
            {
                // Each hit on a wave that travelled at least MIN_TRAVELTIME ticks moves the ratio
                // 5% toward 1. From 0 it reads 0.05, 0.0975, 0.143, 0.185, 0.226, 0.265, 0.302, so
                // without decay the seventh such hit passes SWITCH_HIT_RATIO.
                hitRatio = METADATA_ROLLING_FACTOR
                    + (1 - METADATA_ROLLING_FACTOR) * hitRatio;
                if (hitRatio > SWITCH_HIT_RATIO)
                {
                    // Toggles between the two methods and restarts the ratio from 0. switchCount
                    // also selects the learning rate used in onEnemyWave.
                    switchCount++;
                    if (surfMethod == METHOD_BESTGUESSFACTOR)
                    {
                        surfMethod = METHOD_DIRECTIONDANGER;
                    }
                    else if (surfMethod == METHOD_DIRECTIONDANGER)
                    {
                        surfMethod = METHOD_BESTGUESSFACTOR;
                    }
                    hitRatio = 0;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Moves this robot according to the movement mechanism. This method is
     * called when the robot is in move mode.
     * 
     * @return <code>true</code> if this move was handled, <code>false</code>
     * if not
     */
    public boolean move()
    {
        // do nothing if opponent isn't set
        if (opponent == null)
        {
            return false;
        }
        
        // determine opponent
        RobotData robotData = getKnowledge().getRobotData(opponent);
        if (robotData == null)
        {
            return false;
        }
        
        // control
        if (robotData.getDistance() < minDistance)
        {
            // These static counters only feed evaluation().
            distanceTicks[DIST_TOSMALL]++;
        }
        else if (robotData.getDistance() > maxDistance)
        {
            distanceTicks[DIST_TOLARGE]++;
        }
        else
        {
            distanceTicks[DIST_OK]++;
        }
        
        // find bullet with least time to hit
        BulletData bullet = getKnowledge().nearestBullet();
        // With no bullet in the air, a fictive wave from the opponent's current position at its
        // average fire power gives the robot a surfing target.
        if (bullet == null)
        {
            // no bullet on air, so set to default values
            incomingBullet = null;
            if (fictiveBullet != null)
            {
                // The fictive wave counts as passed once it has travelled farther than this robot
                // is from its origin. It is then replaced and the center recomputed. Created at
                // getTime() - 1, it has already travelled one tick.
                double distanceBulletTraveled = 
                    fictiveBullet.getSpeed() *
                    (getTime() - fictiveBullet.getTime());
                double distanceToBulletOrigin = 
                    distanceTo(
                        fictiveBullet.getOriginX(), fictiveBullet.getOriginY());
                if (distanceBulletTraveled > distanceToBulletOrigin)
                {
                    fictiveBullet = null;
                }
            }
            if (fictiveBullet == null)
            {
                fictiveBullet = new BulletData(
                    robotData.getName(), robotData.getX(), robotData.getY(),
                    robotData.getAverageFirePower(),
                    getOldX(), getOldY(), getOldHeading(), getOldVelocity(),
                    getOldAcceleration(), getTime()-1);
                center = null;
            }
            
            // The center and target angle stay fixed for the life of a fictive wave. The target is
            // the highest-weighted guess factor between the two reachable bounds. Adding 180
            // degrees turns it around, so the angle is compared with the bearing from this robot to
            // the center in the dodging step.
            if (center == null)
            {
                // guess center for surfing
                center = new Position(fictiveBullet.getOriginX(), 
                    fictiveBullet.getOriginY());
                
                // push against wall
                // find top and bottom bounds
                double topBound = reachableGuessFactor(fictiveBullet, false);
                double bottomBound = reachableGuessFactor(fictiveBullet, true);
                
                // get worst for best direction
                bulletAngle = getWorstGuessFactor(
                    fictiveBullet.getRobotVelocity(), 
                    fictiveBullet.getRobotAcceleration(), topBound,
                    bottomBound);
                
                // map to relative angle
                bulletAngle = fictiveBullet.getHeading(bulletAngle) + 180.0;
            }
        }
        else if (surfMethod == METHOD_BESTGUESSFACTOR)
        {
            surfMethodTicks[METHOD_BESTGUESSFACTOR]++;
            // Best guess factor mode plans once per wave. The target, the least-weighted reachable
            // bin, is recomputed only for a new nearest bullet or a missing center, and is held
            // until then.
            if (incomingBullet != bullet || center == null)
            {
                // a new bullet or no center -> recalculate guessfactors
                incomingBullet = bullet;
                
                // best guess factor
                center = new Position(bullet.getOriginX(), bullet.getOriginY());
                
                //push against wall
                //find top and bottom bounds
                double topBound = reachableGuessFactor(incomingBullet, false);
                double bottomBound = reachableGuessFactor(incomingBullet, true);
                
                // get best for best direction
                bulletAngle = getBestGuessFactor(
                    incomingBullet.getRobotVelocity(), 
                    incomingBullet.getRobotAcceleration(), topBound,
                    bottomBound);
                
                //map to relative angle
                bulletAngle = incomingBullet.getHeading(bulletAngle) + 180.0;
            }
        }
        else
        {
            // direction danger
            surfMethodTicks[METHOD_DIRECTIONDANGER]++;
            // In direction danger mode the orbit center follows the opponent's guessed position
            // every tick.
            center = robotData.guessPosition();
            
            if (incomingBullet != bullet)
            {
                // use last center
                incomingBullet = bullet;
            }
            
            double dangerClockwise =
                evaluateDanger(center.getX(), center.getY(), false);
            double dangerCounterclockwise = 
                evaluateDanger(center.getX(), center.getY(), true);
            
            // check if switching direction?
            if (direction && dangerCounterclockwise > 1.03 * dangerClockwise)
            {
                // The 3% margin avoids flipping on near-equal dangers: at a clockwise danger of
                // 1.00, the robot leaves the other direction only above 1.03. direction true
                // matches the flip = true simulation, since both give a positive orientation.
                direction = false;
            }
            if (!direction && dangerClockwise > 1.03 * dangerCounterclockwise)
            {
                direction = true;
            }
        }
            
        // dodging
        double heading = getHeading();
        double velocity = getVelocity();
        if (velocity < 0)
        {
            // Negative velocity means driving backwards, so the heading is flipped to the actual
            // direction of travel, and the absolute speed is passed on.
            heading -= 180;
        }
        
        double orientation = 0.0;
        // incomingBullet is null here only when no bullet is in the air, since both surfing
        // branches set it to the nearest bullet.
        if (incomingBullet == null)
        {
            // Closer than 160 px, the fictive wave is dropped and the robot orbits the opponent in
            // the current direction. The infinite orientation fixes the sign and removes the
            // orbit-angle limit on the step.
            if (robotData.getDistance() < 160)
            {
            	center = robotData.guessPosition();
            	fictiveBullet = null;
            	if (this.direction)
            	{
            		orientation = Double.POSITIVE_INFINITY;
            	}
            	else
            	{
            		orientation = Double.NEGATIVE_INFINITY;
            	}
            }
            else
            {
                orientation = Util.relativeAngle(
                    Util.direction(getX(), getY(), center.getX(), center.getY()), 
                    bulletAngle);
                this.direction = (orientation >= 0);
            }
        }
        else
        {
            if (surfMethod == METHOD_BESTGUESSFACTOR)
            {
        	    orientation = Util.relativeAngle(
        		    Util.direction(getX(), getY(), center.getX(), center.getY()), 
        		    bulletAngle);
        	    this.direction = (orientation >= 0);
            }
            else
            {
           	    if (this.direction)
        	    {
        	        orientation = Double.POSITIVE_INFINITY;
        	    }
        	    else
        	    {
        	        orientation = Double.NEGATIVE_INFINITY;
        	    }
            }
        }
        double nextHeading = nextHeading(getX(), getY(), heading, 
            Math.abs(velocity), center.getX(), center.getY(), orientation);
        double nextDistance = nextDistance(getX(), getY(), nextHeading, 
            center.getX(), center.getY(), orientation);
        
        // move
        double turnAngle = Util.relativeAngle(getHeading(), nextHeading);
        double backTurnAngle = 
            Util.relativeAngle(getHeading(), nextHeading + 180.0);
        // The robot drives backwards with the opposite heading when that needs less turning than
        // facing nextHeading.
        if (Math.abs(turnAngle) <= Math.abs(backTurnAngle))
        {
            setTurn(nextHeading);
            setAhead(nextDistance);
        }
        else
        {
            setTurn(nextHeading + 180.0);
            setBack(nextDistance);
        }

        // if not surfing a wave and already close to "last ditch", settle
        // wall-toggle.
        if (incomingBullet == null && fictiveBullet == null && 
        	nextDistance < 5.0)
        {
            // Reached only in the close-range case, where a wall alone limits the step. A step
            // under 5 px means the wall distance is under 6, so the orbit direction is reversed.
            this.direction = !this.direction;
        }
        
        return true;
    }
    
    // *************************************************************************
    // * PRIVATE METHODS
    // *************************************************************************
    /**
     * Updates this movement's guess factors according to the given information.
     * 
     * @param     segment
     *            the segmentation
     * @param     accelIndex
     *            the acceleration index
     * @param     guessFactor
     *            the guess factor that was detected
     * @param     factor
     *            the factor to apply
     */
    private final void applyGuessFactor(int segment, int accelIndex,
            double guessFactor, double factor)
    {
        // Maps a guess factor in [-1, 1] to one of 47 bins: -1 goes to 0, 0 to 23, 1 to 46, and
        // 0.5 to round(34.5) = 35. Values outside the range land in the end bins.
        int index = Util.confine(
            (int)Math.round(guessFactor * GUESS_BUCKETS + 
        	GUESS_BUCKETS), 0, 2*GUESS_BUCKETS);
        for (int i = 0; i <= 2*GUESS_BUCKETS; i++)
        {
            unsegmentedGuessFactors[i] *= 1 - factor;
            // Every bin decays by (1 - factor) and then gains factor / (1 + 0.1 * d * d), where d
            // is the bin's distance from the hit. With factor 0.25 the hit bin gains 0.25, a bin 3
            // away about 0.13 and a bin 10 away about 0.023. A factor of 0 leaves both arrays
            // unchanged.
            unsegmentedGuessFactors[i] += factor /
                (1.0 + 0.1 * (index - i) * (index - i));
            guessFactors[segment][accelIndex][i] *= 1 - factor;
            guessFactors[segment][accelIndex][i] += factor /
                (1.0 + 0.1 * (index - i) * (index - i));
        }
    }
    
    /**
     * Calculates the guess factor that is the worst guess factor of the given
     * gun factor weights for the given range.
     * 
     * @param     velocity
     *            the current velocity
     * @param     acceleration
     *            the current acceleration
     * @param     lowFactor
     *            the low factor
     * @param     highFactor
     *            the high factor
     * @return    the worst guess factor for the range
     */
    private final double getWorstGuessFactor(int velocity, int acceleration,
            double lowFactor, double highFactor)
    {
        int low = Util.confine((int)Math.round(lowFactor * GUESS_BUCKETS + 
        	GUESS_BUCKETS), 0, 2*GUESS_BUCKETS);
        int high = Util.confine((int)Math.round(highFactor * GUESS_BUCKETS + 
        	GUESS_BUCKETS), 0, 2*GUESS_BUCKETS);
        // The bounds come from two simulations whose order is not fixed, so they are sorted here.
        if (low > high)
        {
            int t = low;
            low  = high;
            high = t;
        }
        
        int velocitySegment =
            Util.findSegmentationIndex(VELOCITY_BUCKETS, Math.abs(velocity));
        // The scan runs from high down and replaces only on a strictly larger value, so ties go to
        // the largest guess factor in range.
        int maxIndex = high; // start with right side
        double maxFactor =
            getGuessFactor(velocitySegment, acceleration + 1, maxIndex);
        for (int i = high - 1; i >= low; i--)
        {
            double factor =
                getGuessFactor(velocitySegment, acceleration + 1, i);
            if (factor > maxFactor)
            {
                // found factor that is higher
                maxFactor = factor;
                maxIndex  = i;
            }
        }
        // Turns the bin back into a guess factor, e.g. bin 35 gives 12 / 23, about 0.52.
        return (double)(maxIndex - GUESS_BUCKETS) / GUESS_BUCKETS;
    }
    
    /**
     * Calculates the guess factor that is the best guess factor of the given
     * gun factor weights for the given range.
     * 
     * @param     velocity
     *            the current velocity
     * @param     acceleration
     *            the current acceleration
     * @param     lowFactor
     *            the low factor
     * @param     highFactor
     *            the high factor
     * @return    the best guess factor for the range
     */
    private final double getBestGuessFactor(int velocity, int acceleration,
            double lowFactor, double highFactor)
    {
        int low = Util.confine((int)Math.round(lowFactor * GUESS_BUCKETS + 
        	GUESS_BUCKETS), 0, 2*GUESS_BUCKETS);
        int high = Util.confine((int)Math.round(highFactor * GUESS_BUCKETS + 
        	GUESS_BUCKETS), 0, 2*GUESS_BUCKETS);
        if (low > high)
        {
            int t = low;
            low  = high;
            high = t;
        }
        
        int velocitySegment =
            Util.findSegmentationIndex(VELOCITY_BUCKETS, Math.abs(velocity));
        // Same scan for the smallest weight; ties again go to the largest guess factor in range.
        int minIndex = high; // start with right side
        double minFactor =
            getGuessFactor(velocitySegment, acceleration + 1, minIndex);
        for (int i = high - 1; i >= low; i--)
        {
            double factor =
                getGuessFactor(velocitySegment, acceleration + 1, i);
            if (factor < minFactor)
            {
                // found factor that is lower
                minFactor = factor;
                minIndex  = i;
            }
        }
        return (double)(minIndex - GUESS_BUCKETS) / GUESS_BUCKETS;
    }
    
    /**
     * Simulate some movement of the robot in a direction.
     * 
     * @param     bulletData
     *            the wave protection bullet
     * @param     flip
     *            the direction
     * @return    the max reachable guess factor
     */
    private final double reachableGuessFactor(BulletData bulletData, boolean flip)
    {
        // setup initial conditions
        double simX = getX();
        double simY = getY();
        double simHeading = getVelocity() < 0 ? getHeading() - 180.0 : getHeading();
        int simVelocity = (int) Math.abs(Math.round(getVelocity()));
        double currentOrientation = flip ? 90 : -90;
        
        // simulate course
        double simBulletDistance = 
            bulletData.getSpeed() * (getTime() - bulletData.getTime()) + 20.0;
        double simDistance = 
            Util.distance(bulletData.getOriginX(), bulletData.getOriginY(), simX, simY);
        // The simulated nextHeading calls below change the distanceControl field. It is saved here
        // and restored before returning so a look-ahead never leaves the real closing-in or
        // backing-away mode altered.
        int oldState = distanceControl;
        // The wave front starts 20 px ahead of its true travel, so the simulation ends slightly
        // before the wave reaches the simulated robot. It orbits the wave origin, not the movement
        // center. flip false uses orientation -90, and true uses 90.
        while (simBulletDistance < simDistance)
        {
            // move along a bit
        	double nextHeading = nextHeading(simX, simY, simHeading, simVelocity,
                bulletData.getOriginX(), bulletData.getOriginY(), currentOrientation);
            double nextDistance = nextDistance(simX, simY, nextHeading,
                bulletData.getOriginX(), bulletData.getOriginY(), currentOrientation);
            
            // check dir
            if (Math.abs(Util.relativeAngle(simHeading, nextHeading)) > 90)
            {
                // A turn of more than 90 degrees means nextHeading chose the reversed heading.
                // Negating the speed keeps the position update moving the old way (sin and cos of
                // the flipped heading times a negative speed) while the braking steps below bring
                // it to zero.
                simVelocity *= -1;
            }
            
            // update velocity
            if (simVelocity < -1)
            {
                // Velocity rules, in this order: a reversed robot brakes by 2 per tick, with the
                // last step from -1 to 0 by 1. Forward speed drops only when the coming step
                // cannot cover the stopping distance, and rises by 1 up to 8 only when it still
                // can.
                simVelocity += 2;
            }
            else if (simVelocity < 0)
            {
                simVelocity++;
            }
            else if (simVelocity > 1 && nextDistance - (simVelocity - 1) < 
        	        STOP_DISTANCE[simVelocity-1])
            {
                // STOP_DISTANCE[v] is the distance needed to stop from speed v when braking by 2,
                // e.g. 6 + 4 + 2 = 12 from 8. At speed 8 this branch fires when nextDistance - 7 <
                // STOP_DISTANCE[7] = 9, so for any step shorter than 16 px.
                simVelocity -= 2;
            }
            else if (simVelocity > 0 && nextDistance - simVelocity < 
        	        STOP_DISTANCE[simVelocity])
            {
                simVelocity--;
            }
            else if (simVelocity < 8 && nextDistance - (simVelocity + 1) >= 
        	        STOP_DISTANCE[simVelocity+1])
            {
                // The check simVelocity < 8 keeps the index at most 8 and the speed at the maximum
                // of 8.
                simVelocity++;
            }
            
            simHeading = nextHeading;
            simX += Math.sin(Math.toRadians(simHeading)) * simVelocity;
            simY += Math.cos(Math.toRadians(simHeading)) * simVelocity;
            simDistance = Util.distance(bulletData.getOriginX(),
            	bulletData.getOriginY(), simX, simY);
            simBulletDistance += bulletData.getSpeed();
        }
        
        // return danger
        distanceControl = oldState;
        return bulletData.getGuessFactor(simX, simY);
    }
    
    /**
     * Evaluates the danger for a certain angle of movement.
     * 
     * @param     centerX
     *            the x of the movement center
     * @param     centerY
     *            the y of the movement center
     * @param     flip
     *            the turning direction
     * @return    the danger
     */
    private final double evaluateDanger(double centerX, double centerY,
            boolean flip)
    {
        // setup initial conditions
        List bullets = getKnowledge().activeBullets();
    	double simX = getX();
        double simY = getY();
        double simHeading = getVelocity() < 0 ? getHeading() - 180.0 : getHeading();
        int simVelocity = (int) Math.abs(Math.round(getVelocity()));
        double currentOrientation = flip ? 90 : -90;
        long simTime = getTime();
        // Stays 0 when no wave is being surfed, since the loop then never runs.
        double danger = 0.0;
        
        // simulate course
        int oldState = distanceControl;
        // Starts with the wave being surfed, then chains to whichever remaining wave arrives next
        // at the simulated position and time. Later waves are therefore judged from where the path
        // stands after the earlier ones.
        for (BulletData bulletData = incomingBullet; bulletData != null; 
        		bulletData = nearestBullet(bullets, simX, simY, simTime))
        {
            double simBulletDistance = bulletData.getSpeed() * 
        	    (simTime - bulletData.getTime());
            double simDistance = 
                Util.distance(bulletData.getOriginX(), bulletData.getOriginY(), simX, simY);
            while (simBulletDistance < simDistance)
            {
                // move along a bit
        	    double nextHeading = nextHeading(simX, simY, simHeading, simVelocity,
                    centerX, centerY, currentOrientation);
                double nextDistance = nextDistance(simX, simY, nextHeading,
                    centerX, centerY, currentOrientation);
                
                // check dir
                if (Math.abs(Util.relativeAngle(simHeading, nextHeading)) > 90)
                {
                    // Same reversal handling as in reachableGuessFactor: the negative speed keeps
                    // the position moving the old way while braking.
                    simVelocity *= -1;
                }
                
                // update velocity
                if (simVelocity < -1)
                {
                    simVelocity += 2;
                }
                else if (simVelocity < 0)
                {
                    simVelocity++;
                }
                else if (simVelocity > 1 && nextDistance - (simVelocity - 1) < 
        	            STOP_DISTANCE[simVelocity-1])
                {
                    simVelocity -= 2;
                }
                else if (simVelocity > 0 && nextDistance - simVelocity < 
        	            STOP_DISTANCE[simVelocity])
                {
                    simVelocity--;
                }
                else if (simVelocity < 8 && nextDistance - (simVelocity + 1) >= 
        	            STOP_DISTANCE[simVelocity+1])
                {
                    simVelocity++;
                }
                
                simHeading = nextHeading;
                simX += Math.sin(Math.toRadians(simHeading)) * simVelocity;
                simY += Math.cos(Math.toRadians(simHeading)) * simVelocity;
                simDistance = Util.distance(bulletData.getOriginX(),
                	bulletData.getOriginY(), simX, simY);
                simBulletDistance += bulletData.getSpeed();
                simTime++;
            }
            
            // calculate danger
            danger += 10.0 * getGuessFactor(Util.findSegmentationIndex(VELOCITY_BUCKETS, 
        	        Math.abs(bulletData.getRobotVelocity())), 
        	        bulletData.getRobotAcceleration() + 1,
        	        (int) (bulletData.getGuessFactor(simX, simY) * GUESS_BUCKETS +
        	        GUESS_BUCKETS))
        	        / (1.0 + 0.4 * (simTime - getTime()));
        
            // The danger just added is the learned weight where the wave meets the path, scaled by
            // 10 / (1 + 0.4 * ticks ahead): about 3.33 for a hit 5 ticks ahead and 1.11 for one 20
            // ticks ahead. Removing the wave keeps nearestBullet from choosing it again.
            bullets.remove(bulletData);
        }
        
        // return danger
        distanceControl = oldState;
        return danger;
    }
    
    /**
     * Searches the list of bullets for the one with the nearest time-to-target,
     * which is not counting bullets that will miss because they are too slow or
     * too fast.
     * 
     * @param     bullets
     *            A list of BulletData objects to search through
     * @param     x
     *            The X coordinate to use for determining an intersection
     * @param     y
     *            The Y coodinate to use for determining an intersection
     * @param     time
     *            The time to use
     * @return    The BulletData with the nearest time-to-target
     */
    private final BulletData nearestBullet(List bullets, double x, double y,
            long time)
    {
        // simple linear search for min
        BulletData result = null;
        long smallestTime = Long.MAX_VALUE;
        for (ListIterator iter = bullets.listIterator(); iter.hasNext();)
        {
            BulletData bulletData = (BulletData)iter.next();
            double distance =
                Util.distance(x, y, bulletData.getOriginX(), bulletData.getOriginY());
            // Skips waves whose front, taken 20 px ahead of its travel, has already passed the
            // point.
            if (bulletData.getSpeed() * (time - bulletData.getTime()) + 20.0 > distance)
            {
                // target has been hit or cannot be reached
                continue;
            }
            // Ticks left until the front reaches the point: a distance of 300 at speed 14, fired 5
            // ticks ago, gives floor(21.4) - 5 = 16. Ties keep the earlier list entry.
            long checkTime =
                (long)Math.floor(distance / bulletData.getSpeed()) -
                (time - bulletData.getTime());
            if (checkTime < smallestTime)
            {
                smallestTime = checkTime;
                result = bulletData;
            }
        }
        return result;
    }
    
    // *************************************************************************
    // * LOCAL MOVEMENT
    // *************************************************************************
    /**
     * Calculates the new heading.
     * 
     * @param x the x
     * @param y the y
     * @param heading the heading
     * @param velocity the velocity
     * @param centerX the center x
     * @param centerY the center y
     * @param orientation the orientation
     * @return the heading
     */
    private double nextHeading(
            double x, double y, double heading, double velocity, 
            double centerX, double centerY, double orientation)
    {
        // get parameters
        double angle = Util.direction(x, y, centerX, centerY);
        double distance = Util.distance(x, y, centerX, centerY);
        // 90 degrees off the bearing to the center is a plain orbit. Closing in uses 70 or 80,
        // which bends the path toward the center, and backing away uses 110 or 100, which bends it
        // away. The stronger bend applies when no wave is being surfed.
        double radarSide = 90.0;
        
        // calculate angle according to mode
        double moveSize = maxDistance - minDistance;
        // Hysteresis example: with minDistance 200 and maxDistance 500, moveSize is 300. Closing
        // in starts above 500 and goes on while the distance stays above 440. Backing away starts
        // below 200 and goes on while the distance stays under 260. With the defaults of 0 and
        // width plus height, neither mode can start on the field.
        if ((distanceControl == DISTCONTROL_CLOSINGIN &&
             distance > maxDistance - 0.2 * moveSize)	|| 
            distance > maxDistance)
        {
            radarSide = (incomingBullet == null ? 70 : 80);
            distanceControl = DISTCONTROL_CLOSINGIN; // in this mode it is kept
        }
        else if ((distanceControl == DISTCONTROL_BACKINGAWAY &&
                  distance < minDistance + 0.2 * moveSize) || 
                  distance < minDistance)
        {
            radarSide = (incomingBullet == null ? 110 : 100);
            distanceControl = DISTCONTROL_BACKINGAWAY; // in this mode it is kept
        }
        else
        {
            distanceControl = DISTCONTROL_KEEPING;
        }
        
        double directionAngle = 0.0;
        // Only the sign of orientation matters here; its size limits the step length in
        // nextDistance.
        boolean turnOrientation = (orientation > 0.0);
        
        if (turnOrientation)
        {
            // go to the left
            directionAngle = angle - radarSide;
        }
        else
        {
            // go to the right
            directionAngle = angle + radarSide;
        }
        
        // direction-check with walls
        directionAngle = Util.relativeAngle(0.0, directionAngle);
        double uncorrectedAngle = directionAngle;
        // Headings are 0 north and 90 east, matching the sin for x and cos for y updates in the
        // simulations. Within 120 px of a side wall, a west-bound direction becomes north for a
        // positive orientation and south otherwise; an east-bound one gets the reverse.
        if (xDistanceToWall(x, directionAngle) < 120.0)
        {
            if (directionAngle < 0.0)
            {
                if (turnOrientation)
                {
                    directionAngle = 0.0;   // top is direction
                }
                else
                {
                    directionAngle = 180.0; // bottom is direction
                }
                
                // A heading within 40 degrees of the bearing to the center would run almost
                // straight at it, so the wall correction is dropped then.
                if (Math.abs(Util.relativeAngle(angle, directionAngle)) < 40.0)
                {
                    // extreme difference back to radar-direction
                    // revert to (no) wall
                    directionAngle = uncorrectedAngle;
                }
            }
            else
            {
                if (turnOrientation)
                {
                    directionAngle = 180.0; // bottom is direction
                }
                else
                {
                    directionAngle = 0.0;   // top is direction
                }
                
                if (Math.abs(Util.relativeAngle(angle, directionAngle)) < 40.0)
                {
                    // extreme difference back to radar-direction
                    // revert to (no) wall
                    directionAngle = uncorrectedAngle;
                }
            }
        }
        double xCheckedAngle = directionAngle;
        // Near a top or bottom wall the same rule applies on the other axis. A south-bound
        // direction becomes west for a positive orientation and east otherwise, and a north-bound
        // one gets the reverse. The 40 degree guard falls back to the result of the x check.
        if (yDistanceToWall(y, directionAngle) < 120.0)
        {
            if (directionAngle < -90.0 || directionAngle > 90.0)
            {
                if (turnOrientation)
                {
                    directionAngle = -90.0;  // left is direction
                }
                else
                {
                    directionAngle = 90.0;   // right is direction
                }
                
                if (Math.abs(Util.relativeAngle(angle, directionAngle)) < 40.0)
                {
                    // extreme difference back to radar-direction
                    // revert to (no) wall
                    directionAngle = xCheckedAngle;
                }
            }
            else
            {
                if (turnOrientation)
                {
                    directionAngle = 90.0;  // right is direction
                }
                else
                {
                    directionAngle = -90.0; // left is direction
                }
                
                if (Math.abs(Util.relativeAngle(angle, directionAngle)) < 40.0)
                {
                    // extreme difference back to radar-direction
                    // revert to (no) wall
                    directionAngle = xCheckedAngle;
                }
            }
            // When the y correction changed the direction, the side walls are checked again, since
            // in a corner the new heading can point into a side wall.
            if(directionAngle != xCheckedAngle)
            {
                double oldDirectionAngle = directionAngle;
                // recheck
                if (xDistanceToWall(x, directionAngle) < 120.0)
                {
                    if (directionAngle < 0.0)
                    {
                    	// only let top or bottom in
                        if (turnOrientation)
                        {
                            directionAngle = 0.0;   // top is direction
                        }
                        else
                        {
                            directionAngle = 180.0; // bottom is direction
                        }
                        
                    	if (Math.abs(Util.relativeAngle(angle, directionAngle)) < 40.0)
                        {
                            // extreme difference back to latest calculated
                            // revert to uncorrected
                            directionAngle = oldDirectionAngle;
                        }
                    }
                    else
                    {
                        if (turnOrientation)
                        {
                            directionAngle = 180.0; // bottom is direction
                        }
                        else
                        {
                            directionAngle = 0.0;   // top is direction
                        }
                        
                        if (Math.abs(Util.relativeAngle(angle, directionAngle)) < 40.0)
                        {
                            // extreme difference back to latest calculated
                            // revert to uncorrected
                            directionAngle = oldDirectionAngle;
                        }
                    }
                }
            }
            
        }
        
        // turn
        double turnAngle = Util.relativeAngle(heading, directionAngle);
        double backTurnAngle = 
            Util.relativeAngle(heading + 180, directionAngle);
        
        // Forward or backward driving is chosen by whichever needs the smaller turn. The turn is
        // capped at 10 - 0.75 * |velocity| degrees per tick: 10 at rest, 4 at speed 8. A backward
        // choice returns heading + 180 + turn, which the simulations detect as a reversal.
        if (Math.abs(turnAngle) <= Math.abs(backTurnAngle))
        {
            // use front
            if (turnAngle > 10 - 0.75 * velocity)
            {
                turnAngle = 10 - 0.75 * velocity;
            }
            if (turnAngle < -10 + 0.75 * velocity)
            {
                turnAngle = -10 + 0.75 * velocity;
            }
            return heading + turnAngle;
        }
        if (backTurnAngle > 10 - 0.75 * velocity)
        {
            backTurnAngle = 10 - 0.75 * velocity;
        }
        if (backTurnAngle < -10 + 0.75 * velocity)
        {
            backTurnAngle = -10 + 0.75 * velocity;
        }
        return heading + 180 + backTurnAngle;
    }
    
    /**
     * Calculates the new distance.
     * 
     * @param x the x
     * @param y the y
     * @param heading the heading
     * @param centerX the center x
     * @param centerY the center y
     * @param orientation the orientation
     * @return the distance
     */
    private double nextDistance(
            double x, double y, double heading, 
            double centerX, double centerY, double orientation)
    {
        // move
        double dist = 21.0;
        
        // shorten distance to keep inside the wall
        double mDistance = Math.min(xDistanceToWall(x, heading), 
                         yDistanceToWall(y, heading));
        // keep 1 px distance from wall
        dist = Math.min(dist, mDistance) - 1;
        
        // shorten the distance to keep moving around point
        double radius = Util.distance(x, y, centerX, centerY);
        // Arc length of the remaining orbit angle. 2 degrees at radius 300 gives about 10.5 px, so
        // the step ends near the target angle instead of passing it. An orientation of 0 gives a
        // step of 0, and an infinite orientation leaves only the wall-limited step of at most 20
        // px.
        mDistance = Math.abs(Math.toRadians(orientation)) * radius;
        // shorten stepdistance to make move around orbit
        dist = Math.min(dist, mDistance);
        
        return dist;
    }
    
    // *************************************************************************
    // * LEARNING METHODS
    // *************************************************************************
    /**
     * Returns the guess factor from the specified bin and segmentation.
     * 
     * @param     segment
     *            the segmentation
     * @param     accelIndex
     *            the acceleration index
     * @param     bin
     *            the bin
     * @return    the guess factor from the specified bin
     */
    private final double getGuessFactor(int segment, int accelIndex, int bin)
    {
        // Weight of the unsegmented curve: 1 with no samples, 0.5 after 2, 0.2 after 8. The rest
        // goes to the segment's own curve.
        double totalWeight =
            1.0 / (1.0 + 0.5 * guessFactorCount[segment][accelIndex]);
        return unsegmentedGuessFactors[bin] * totalWeight +
            guessFactors[segment][accelIndex][bin] * (1 - totalWeight);
    }
    
    /**
     * Handles an enemy wave hitting the movement mechanism and adapting its
     * parameters according to the waves parameters.
     * 
     * @param startTime the time the wave was fired
     * @param sourceX the x position of the wave source
     * @param sourceY the y position of the wave source
     * @param targetX the x position of this robot when the wave was fired
     * @param targetY the y position of this robot when the wave was fired
     * @param targetHeading the heading of this robot when the wave was fired
     * @param targetVelocity the velocity of this robot when the wave was fired
     * @param targetAcceleration the acceleration of this robot when the wave
     * was fired
     * @param firePower the fire power of the wave
     * @param hit <code>true</code> if the wave hit this robot,
     * <code>false</code> if not
     */
    public void onEnemyWave(long startTime, double sourceX, double sourceY,
            double targetX, double targetY, double targetHeading,
            int targetVelocity, int targetAcceleration, double firePower,
            boolean hit) 
    {
    	// if hit, correct guess factors
        if (hit)
        {
            // Only hits are learned here. The rate MINOR_ROLLING_FACTOR[(switchCount / 2) % 2] is
            // 0 for switch counts 0, 1, 4, 5 and so on, which leaves the curves unchanged, and
            // 1/28 for 2, 3, 6, 7.
            int segment = Util.findSegmentationIndex(VELOCITY_BUCKETS, Math.abs(targetVelocity));
            double intendedAngle = Util.direction(sourceX, sourceY, targetX, targetY);
            double bulletAngle = Util.direction(sourceX, sourceY, getX(), getY());
            
            // get length of max escape angle on one side
            double angleRange = Math.toDegrees(Math.asin(8.0 / 
            	(20.0 - 3.0 * firePower)));
            // Bearing offset as a fraction of the maximum escape angle asin(8 / speed), where
            // speed is 20 - 3 * power. Power 2 gives speed 14 and about 34.8 degrees, so an offset
            // of 17.4 degrees is a guess factor of 0.5.
            double desiredAngle = Util.relativeAngle(intendedAngle, bulletAngle) / angleRange;
            
            // keep bounds
            desiredAngle = Util.confine(desiredAngle, -1.0, 1.0);
            // Ties the sign to how the robot moved at fire time. It is mirrored when the heading
            // pointed more than 90 degrees from the clockwise perpendicular, and again when the
            // robot drove backwards; both together cancel.
            if (Math.abs(Util.relativeAngle(targetHeading, intendedAngle + 90)) > 90)
            {
                desiredAngle *= -1;
            }
            if (targetVelocity < 0)
            {
                desiredAngle *= -1;
            }
            
            // apply guess factor to help surfing-bullets
            applyGuessFactor(segment, targetAcceleration + 1, desiredAngle,
            	MINOR_ROLLING_FACTOR[(switchCount/2)%MINOR_ROLLING_FACTOR.length]);
        }
            
        // decay the hit ratio only for waves that travelled long enough
    	if (getTime() - startTime >= MIN_TRAVELTIME)
    	{
    		// Each qualifying wave, hit or missed, scales the ratio by about 0.967, e.g. 0.20 to
    		// about 0.193.
    		hitRatio *= 0.96666664f;
    	}
    }
    
    /**
     * Prints a collection of evaluation data to a string buffer.
     * 
     * @return    a string containing this movement's evaluation data
     */
    public String evaluation()
    {
        StringBuffer buffer =
            new StringBuffer("wave surfing movement evaluation: \n");
        buffer.append(
            "  switches between surfing methods: " +
            switchCount + "\n");
        // The counters are static, so the report spans all rounds. A zero total prints 0.0 instead
        // of the NaN of 0.0 / 0.0.
        long ticks = surfMethodTicks[METHOD_BESTGUESSFACTOR] +
                     surfMethodTicks[METHOD_DIRECTIONDANGER];
        buffer.append(
            "    best guess factor: " + surfMethodTicks[METHOD_BESTGUESSFACTOR] +
            " ticks (" + ((ticks == 0) ? 0.0d :
            ((double)surfMethodTicks[METHOD_BESTGUESSFACTOR] / ticks)) + 
            " of surfing time)\n");
        buffer.append(
            "    direction danger:  " + surfMethodTicks[METHOD_DIRECTIONDANGER] +
            " ticks (" + ((ticks == 0) ? 0.0d :
            ((double)surfMethodTicks[METHOD_DIRECTIONDANGER] / ticks)) + 
            " of surfing time)\n");
        long distTicks = distanceTicks[DIST_TOSMALL] +
                         distanceTicks[DIST_OK] + distanceTicks[DIST_TOLARGE];
        buffer.append("  distance to opponent: \n");
        buffer.append(
        	"    to close: " + distanceTicks[DIST_TOSMALL] +
        	" ticks (" + ((distTicks == 0) ? 0.0d :
        	((double)distanceTicks[DIST_TOSMALL] / distTicks)) + 
        	" of the time)\n");
        buffer.append(
            "    in range: " + distanceTicks[DIST_OK] +
            " ticks (" + ((distTicks == 0) ? 0.0d :
            ((double)distanceTicks[DIST_OK] / distTicks)) + 
            " of the time)\n");
        buffer.append(
            "    to far:   " + distanceTicks[DIST_TOLARGE] +
            " ticks (" + ((distTicks == 0) ? 0.0d :
            ((double)distanceTicks[DIST_TOLARGE] / distTicks)) + 
            " of the time)\n");
        
        return buffer.toString();
    }
}
