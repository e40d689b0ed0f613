package mue;

/**
 * Static geometry shared by all parts. Directions follow Robocode headings:
 * 0 is north (+y), 90 is east (+x), measured clockwise.
 */
final class Util {

    /**
     * No instances.
     */
    private Util() {
    }


    /**
     * Returns the distance between two points.
     * 
     * @param x1
     *            x of the first point
     * @param y1
     *            y of the first point
     * @param x2
     *            x of the second point
     * @param y2
     *            y of the second point
     * @return the distance
     */
    public static double distance(double x1, double y1, double x2,
            double y2) {
        return Math.sqrt(Util.squareDistance(x1, y1, x2, y2));
    }


    /**
     * Returns the squared distance between two points.
     * 
     * @param x1
     *            x of the first point
     * @param y1
     *            y of the first point
     * @param x2
     *            x of the second point
     * @param y2
     *            y of the second point
     * @return the squared distance
     */
    public static double squareDistance(double x1, double y1, double x2,
            double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }


    /**
     * Returns the direction from the first point to the second one.
     * 
     * @param x1
     *            x of the first point
     * @param y1
     *            y of the first point
     * @param x2
     *            x of the second point
     * @param y2
     *            y of the second point
     * @return the direction in degrees, in [0, 360)
     */
    public static double direction(double x1, double y1, double x2,
            double y2) {
        double direction = Math.toDegrees(Util.directionRadians(x1, y1,
                x2, y2));
        return (direction < 0.0 ? direction + 360.0 : direction);
    }


    /**
     * Returns the direction from the first point to the second one.
     * 
     * @param x1
     *            x of the first point
     * @param y1
     *            y of the first point
     * @param x2
     *            x of the second point
     * @param y2
     *            y of the second point
     * @return the direction in radians, in [-PI, PI]
     */
    public static double directionRadians(double x1, double y1,
            double x2, double y2) {
        // x and y are swapped against the usual atan2, since 0 is north and angles turn
        // clockwise.
        return Math.atan2(x2 - x1, y2 - y1);
    }


    /**
     * Returns the turn from one angle to another.
     * 
     * @param from
     *            the angle to start from, in degrees
     * @param to
     *            the angle to reach, in degrees
     * @return the turn in degrees, in (-180, 180]; positive turns right
     */
    public static double relativeAngle(double from, double to) {
        double angle = (to - from) % 360.0;
        if (angle > 180.0) {
            angle -= 360.0;
        } else if (angle <= - 180.0) {
            angle += 360.0;
        }
        return angle;
    }


    /**
     * Returns the turn from one angle to another.
     * 
     * @param from
     *            the angle to start from, in radians
     * @param to
     *            the angle to reach, in radians
     * @return the turn in radians, in (-PI, PI]; positive turns right
     */
    public static double relativeAngleRadians(double from, double to) {
        double angle = (to - from) % (2.0 * Math.PI);
        if (angle > Math.PI) {
            angle -= 2.0 * Math.PI;
        } else if (angle <= - Math.PI) {
            angle += 2.0 * Math.PI;
        }
        return angle;
    }


    /**
     * Confines a value to a range.
     * 
     * @param value
     *            the value
     * @param min
     *            the lower bound
     * @param max
     *            the upper bound
     * @return the value, or the bound it passed
     */
    public static double confine(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }


    /**
     * Confines a value to a range.
     * 
     * @param value
     *            the value
     * @param min
     *            the lower bound
     * @param max
     *            the upper bound
     * @return the value, or the bound it passed
     */
    public static int confine(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }


    /**
     * Returns the bin of a value: the index of the first limit not below it,
     * or the number of limits if it lies above the last one.
     * 
     * @param limits
     *            the ascending limits
     * @param value
     *            the value
     * @return the bin, from 0 to <code>limits.length</code>
     */
    public static int findSegmentationIndex(int[] limits, int value) {
        int index = 0;
        while ((index < limits.length) && (limits[index] < value)) {
            index++;
        }
        return index;
    }


    /**
     * Returns the bin of a value: the index of the first limit not below it,
     * or the number of limits if it lies above the last one.
     * 
     * @param limits
     *            the ascending limits
     * @param value
     *            the value
     * @return the bin, from 0 to <code>limits.length</code>
     */
    public static int findSegmentationIndex(double[] limits, double value) {
        int index = 0;
        while ((index < limits.length) && (limits[index] < value)) {
            index++;
        }
        return index;
    }

} // Util
