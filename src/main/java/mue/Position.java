package mue;

/**
 * A point on the battle field.
 */
class Position {

    /** x-coordinate */
    private double x;
    /** y-coordinate */
    private double y;


    /**
     * Constructor.
     * 
     * @param x
     *            the x-coordinate
     * @param y
     *            the y-coordinate
     */
    public Position(double x, double y) {
        this.x = x;
        this.y = y;
    }


    /**
     * Returns the x-coordinate.
     * 
     * @return the x-coordinate
     */
    public final double getX() {
        return this.x;
    }


    /**
     * Returns the y-coordinate.
     * 
     * @return the y-coordinate
     */
    public final double getY() {
        return this.y;
    }

} // Position
