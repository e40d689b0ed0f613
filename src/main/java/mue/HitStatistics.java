package mue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * HitStatistics organizes {@link HitStatistics.HitStatistic HitStatistic} objects.
 * It maps unique names, which identify the particular statistic, to those objects.
 * A name is e.g. the name of a robot.
 * All available hit ratios can be accessed using the name of a HitStatistic object.
 *<br/><br/>
 * A HitStatistic provides distance bins. These bins contain various hit informations
 * for a distance range bounded by the bucket limits.
 */
class HitStatistics
{
    /**
     * One limit makes two bins. With {150}, distances up to 150 go to bin 0 and anything above
     * goes to bin 1.
     */
    protected static final int[] DEFAULT_BUCKETS = {150};
    /**
     * Weight of the newest shot in every rolling ratio. From 0.5, a hit gives 0.03 + 0.97 * 0.5 =
     * 0.515 and a miss gives 0.97 * 0.5 = 0.485.
     */
    protected static final float ROLLING_FACTOR = 0.03F;

    /**
     * Maps names to HitStatistic objects. Hashtable throws NullPointerException on a null key, so
     * every name passed in must be non-null.
     */
    protected Map statistics = new Hashtable(20);
    protected int[] buckets;
	protected int shotsTotal;
	protected int hitsTotal;
	protected float rollingHitRatio;
	protected float initialValue;
	
    public HitStatistics(float initialValue)
    {
        buckets = DEFAULT_BUCKETS;
		shotsTotal = 0;
		hitsTotal = 0;
		this.initialValue = initialValue;
		rollingHitRatio = this.initialValue;
    }
    /**
     * The array reference is kept and shared by every HitStatistic created later. Limits must be
     * ascending, because the bin search stops at the first limit not below the distance.
     */
    public HitStatistics(float initialValue, int[] buckets)
    {
        this.buckets = buckets;
		shotsTotal = 0;
		hitsTotal = 0;
		this.initialValue = initialValue;
		rollingHitRatio = this.initialValue;
    }

    /**
     * Adds a hit to the statistics.
     *
     * @param name the name whose bin we have to find
     * @param distance the distance to the enemy
     * 
     */
    public void addHit(String name, int distance)
    {
		// A name gets its statistic on first use, starting from initialValue.
		HitStatistic statistic = (HitStatistic) statistics.get(name);
		if (statistic == null)
		{
			statistic = new HitStatistic(name, buckets, initialValue);
			statistics.put(name, statistic);
		}
		statistic.addHit(distance);
		shotsTotal++;
		hitsTotal++;
		// The overall counters move with every per-name update, so they cover all names together.
		rollingHitRatio = ROLLING_FACTOR + (1.0F - ROLLING_FACTOR) * rollingHitRatio;
    }
    
    /**
     * Adds a miss to the statistics.
     *
     * @param name the robot name whose bin we have to find
     * @param distance the distance to the enemy
     * 
     */
    public void addMiss(String name, int distance)
    {
		HitStatistic statistic = (HitStatistic) statistics.get(name);
		if (statistic == null)
		{
			statistic = new HitStatistic(name, buckets, initialValue);
			statistics.put(name, statistic);
		}
		statistic.addMiss(distance);
		shotsTotal++;
		// A miss only decays the ratio toward 0; hitsTotal stays unchanged.
		rollingHitRatio = (1.0F - ROLLING_FACTOR) * rollingHitRatio;
    }
    
    /**
     * 
     * @param name the robot name whose bin we have to find
     * @param distance the distance to the enemy
     * @return the hit ratio
     */
    public float hitRatio(String name, int distance)
    {
		HitStatistic statistic = (HitStatistic) statistics.get(name);
		if (statistic == null)
		{
			// An unknown name reports 0 here, while the rolling variants report initialValue.
			return 0.0F;
		}
		return statistic.hitRatio(distance);
    }
    
    /**
     * 
     * @param name the robot name whose bin we have to find
     * @return the hit ratio
     */
    public float hitRatio(String name)
    {
		HitStatistic statistic = (HitStatistic) statistics.get(name);
		if (statistic == null)
		{
			return 0.0F;
		}
		return statistic.hitRatio();
    }
    
    /**
     * 
     * @return the hit ratio
     */
    public float hitRatio()
    {
    	// Avoids 0/0 before any shot is recorded.
    	if (shotsTotal == 0)
    		return 0.0F;
        return (float)hitsTotal/shotsTotal;
    }
    
    /**
     * 
     * @param name the robot name whose bin we have to find
     * @param distance the distance
     * @return the rolling hit ratio
     */
    public float rollingHitRatio(String name, int distance)
    {
		HitStatistic statistic = (HitStatistic) statistics.get(name);
		if (statistic == null)
		{
			return initialValue;
		}
		return statistic.rollingHitRatio(distance);
    }
    
    /**
     * 
     * @param name the robot names whose bin we have to find
     * @return the rolling hit ratio
     */
    public float rollingHitRatio(String name)
    {
		HitStatistic statistic = (HitStatistic) statistics.get(name);
		if (statistic == null)
		{
			return initialValue;
		}
		return statistic.rollingHitRatio();
    }
    
    /**
     * 
     * @return the rolling hit ratio
     */
    public float rollingHitRatio()
    {
    	return rollingHitRatio;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
    	StringBuffer buffer = new StringBuffer();
    	Set keys = statistics.keySet();
    	// Hashtable iteration order is unspecified, so names may print in any order.
    	for (String key: (Set<String>) keys)
    	{
			buffer.append(((HitStatistic) statistics.get(key)).toString());
    	}
    	return buffer.toString();
    }
    
    /**
     * HitStatistic keeps hit informations for a given name.
     * The name identifies the subject of the statistic. A subject might
     * for example be an RobotData name and the statistic defined is the hit
     * ratio of bullet waves to this robot (successful hits in relation to fired waves).
     *
     */
    protected final class HitStatistic
    {
        /**
         * Per-name counters, kept both in total and per distance bin. n limits give n + 1 bins,
         * and the last bin is unbounded above.
         */
        private String name;
        private int shotsTotal, hitsTotal;
        private float rollingHitRatio;
        private int[] shots, hits;
        private float[] rollingHitRatios;
        private int[] buckets;

        /**
         * Constructs a HitStatistic object.
         * 
         * @param name the name identifying the subject of the statistic
         * @param buckets the inner bounds for the range
         * @param rollingHitRatio the initial rolling hit ratio
         */
        public HitStatistic(String name, int[] buckets, float rollingHitRatio)
        {
        	this.name = name;
            this.buckets = buckets;
    		shotsTotal = 0;
    		hitsTotal = 0;
    		this.rollingHitRatio=rollingHitRatio;
            shots = new int[this.buckets.length+1]; // length + 1 for outer bin
            hits = new int[this.buckets.length+1]; // length + 1 for outer bin
            rollingHitRatios = new float[this.buckets.length+1];
            // Every bin starts from the same initial rolling value as the total.
            Arrays.fill(rollingHitRatios, rollingHitRatio);
        }

        /**
         * Adds a hit to the statistic.
         *
         * @param distance the distance to the enemy
         */
        public void addHit(int distance)
        {
    		// Picks the first bin whose limit is not below the distance. With {150}, 150 maps to
    		// bin 0 and 151 to bin 1. Negative distances also land in bin 0.
    		int bucket=0;
    		while (bucket<buckets.length&&buckets[bucket]<distance) bucket++;
    		shots[bucket]++;
    		hits[bucket]++;
    		rollingHitRatios[bucket]=ROLLING_FACTOR+(1.0F-ROLLING_FACTOR)*rollingHitRatios[bucket];
    		shotsTotal++;
    		hitsTotal++;
    		rollingHitRatio=ROLLING_FACTOR+(1.0F-ROLLING_FACTOR)*rollingHitRatio;
        }
        
        /**
         * Adds a miss to the statistic.
         *
         * @param distance the distance to the enemy
         * 
         */
        public void addMiss(int distance)
        {
    		int bucket=0;
    		while (bucket<buckets.length&&buckets[bucket]<distance) bucket++;
    		shots[bucket]++;
    		rollingHitRatios[bucket]=(1.0F - ROLLING_FACTOR) * rollingHitRatios[bucket];
    		shotsTotal++;
    		rollingHitRatio=(1.0F - ROLLING_FACTOR) * rollingHitRatio;
        }    
        
        /**
         * 
         * @param distance the distance to the enemy
         * @return the hit ratio
         */
        public float hitRatio(int distance)
        {
    		int bucket=0;
    		while (bucket<buckets.length&&buckets[bucket]<distance) bucket++;
    		// An empty bin reports 0 rather than dividing by zero.
    		if (shots[bucket] == 0)
    			return 0.0F;
            return (float)hits[bucket]/shots[bucket];
        }

        /**
         * 
         * @return the hit ratio
         */
        public float hitRatio()
        {
        	if (shotsTotal == 0)
        		return 0.0F;
            return (float)hitsTotal/shotsTotal;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
        	StringBuffer buffer = new StringBuffer("vs ").append(name).append(": ");
        	buffer.append(hitRatio()).append(" (").append(hitsTotal).append("/").append(shotsTotal).append(")\n");
	    	for (int i=0 ; i<=buckets.length ; i++)
	    	{
	    		// Each line shows the previous limit up to this limit; "oo" marks the open outer
	    		// bin, e.g. "0-150" and "150-oo".
	    		buffer.append("  ").append(i==0?0:buckets[i-1]).append("-").append(i==buckets.length?"oo":Integer.toString(buckets[i]))
	    			  .append(": ").append(shots[i]==0?0:(float)hits[i]/shots[i]).append(" (").append(hits[i]).append("/").append(shots[i])
	    			  .append(")\n");
	    	}
            return buffer.toString();
        }
        
        /**
         * Gets the rollingHitRatio for the given distance
         *
         * @param distance the distance
         * @return the rollingHitRatio of the bin
         */
        public float rollingHitRatio(int distance)
        {        
    		int bucket=0;
    		while (bucket<buckets.length&&buckets[bucket]<distance) bucket++;
            // A bin that never saw a shot returns the initial rolling value.
            return rollingHitRatios[bucket];
        }
        
        /**
         * 
         * @return rollingHitRatio
         */
        public float rollingHitRatio()
        {
        	return rollingHitRatio;
        }
    }
    
}
