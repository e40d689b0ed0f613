/*
 * Tests hit statistics kept per name and per distance bin: exact hit ratios, and rolling ratios
 * that start at the value given to the constructor.
 */
package mue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HitStatisticsTest {

    @Test
    void binsSplitAtTheLimitAndCountHitsPerNameAndBin() {
        HitStatistics statistics = new HitStatistics(0.5F);
        // Distance 150 falls in the lower bin, 0-150, and 151 in the upper one; the overall ratio
        // of 1/3 counts both names.
        statistics.addHit("a", 150);
        statistics.addMiss("a", 151);
        statistics.addMiss("b", 151);
        assertEquals(1.0F, statistics.hitRatio("a", 150));
        assertEquals(0.0F, statistics.hitRatio("a", 151));
        assertEquals(0.5F, statistics.hitRatio("a"));
        assertEquals(1.0F / 3.0F, statistics.hitRatio(), 1.0e-6);
        assertEquals(0.0F, statistics.hitRatio("unknown", 100));
        String text = statistics.toString();
        assertTrue(text.contains("vs a: 0.5 (1/2)\n  0-150: 1.0 (1/1)\n  150-oo: 0.0 (0/1)\n"), text);
    }

    @Test
    void rollingRatiosMoveTowardEachResultByTheRollingFactor() {
        HitStatistics statistics = new HitStatistics(0.5F, new int[] {100, 300});
        assertEquals(0.5F, statistics.rollingHitRatio("a", 200));
        // A hit moves the rolling ratio 3% of the way to 1: 0.5 × 0.97 + 0.03 = 0.515. Distances
        // 100 and 301 lie in other bins of the limits 100 and 300 and stay at 0.5.
        statistics.addHit("a", 200);
        assertEquals(0.515F, statistics.rollingHitRatio("a", 200), 1.0e-6);
        assertEquals(0.5F, statistics.rollingHitRatio("a", 100));
        assertEquals(0.5F, statistics.rollingHitRatio("a", 301));
        statistics.addMiss("a", 250);
        assertEquals(0.515F * 0.97F, statistics.rollingHitRatio("a", 200), 1.0e-6);
        assertEquals(0.515F * 0.97F, statistics.rollingHitRatio("a"), 1.0e-6);
        assertEquals(0.515F * 0.97F, statistics.rollingHitRatio(), 1.0e-6);
    }
}
