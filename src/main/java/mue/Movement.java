package mue;

/**
 * Contract for a movement strategy with a boolean-returning move and reset.
 */
interface Movement
{
    public boolean move();
    public void reset();
}
