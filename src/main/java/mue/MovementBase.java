package mue;

/**
 * Base class for movement strategies. It forwards robot commands and state reads to the owning
 * RobotBase and adds geometry helpers. These cover the turn-rate cap for the current tick, a field
 * test with an 18-pixel border, and the distance along a heading to the wall margin. Subclasses
 * supply move and reset.
 */
abstract class MovementBase implements Movement
{
	private RobotBase robot;
	
	public MovementBase(RobotBase robot)
	{
		this.robot = robot;
	}
	
	protected final Knowledge getKnowledge()
	{
		return robot.getKnowledge();
	}
	
	protected final void print(String msg)
	{
		robot.print(msg);
	}
	
	/**
	 * Starts a turn toward an absolute heading and returns the part that is left after this tick.
	 * The turn rate is 10 - 0.75 * |velocity| degrees. At velocity 8 the limit is 4, so a 30
	 * degree turn returns 26 and a -30 degree turn returns -26.
	 */
	protected double setTurn(double angle)
    {
        double turn = Util.relativeAngle(robot.getHeading(), angle);
        robot.setTurnRight(turn);
        double border = 0.75 * Math.abs(robot.getVelocity());
        if (turn > 10 - border)
        	turn -= 10 - border;
        if (turn < -10 + border)
        	turn += 10 - border;
        return turn;
    }

	protected final void setTurnRight(double degrees)
	{
		robot.setTurnRight(degrees);
	}
	
	protected final void setTurnLeft(double degrees)
	{
		robot.setTurnLeft(degrees);
	}
	
	protected final void setAhead(double pixels)
	{
		robot.setAhead(pixels);
	}
	
	protected final void setBack(double pixels)
	{
		robot.setBack(pixels);
	}
	
	protected final double getVelocity()
	{
		return robot.getVelocity();
	}

	protected final double getHeading()
	{
		return robot.getHeading();
	}
	
	protected final double getX()
	{
		return robot.getX();
	}

	protected final double getY()
	{
		return robot.getY();
	}

	protected final long getTime()
	{
		return robot.getTime();
	}

	protected final double getOldX()
	{
		return robot.getOldX();
	}

	protected final double getOldY()
	{
		return robot.getOldY();
	}

	protected final double getOldHeading()
	{
		return robot.getOldHeading();
	}

	protected final int getOldVelocity()
	{
		return robot.getOldVelocity();
	}

	protected final int getOldAcceleration()
	{
		return robot.getOldAcceleration();
	}

	protected final double getBattleFieldHeight()
	{
		return robot.getBattleFieldHeight();
	}

	protected final double getBattleFieldWidth()
	{
		return robot.getBattleFieldWidth();
	}

	protected final double getTurnRemaining()
	{
		return robot.getTurnRemaining();
	}
	
	protected final double getDistanceRemaining()
	{
		return robot.getDistanceRemaining();
	}
	
	protected double getNextHeading()
	{
		// Predicts the heading after this tick by capping the remaining turn at 10 - 0.75 *
		// |velocity|: at velocity 4 the cap is 7, so 20 degrees remaining yields heading + 7.
		double turn = robot.getTurnRemaining();
		double border = 0.75 * Math.abs(robot.getVelocity());
        if (turn > 10 - border)
        	turn = 10 - border;
        if (turn < -10 + border)
        	turn = -10 + border;
        return robot.getHeading() + turn;
	}
	
    protected final boolean isInsideField(double x, double y)
    {
    	// 18 pixels is half a robot's width, so a robot centred on an accepted point does not
    	// overlap a wall.
    	final double border = 18;
		if (x >= border && y >= border && x <= robot.getBattleFieldWidth() - border && y <= robot.getBattleFieldHeight() - border)
			return true;
		return false;
    }
	
    protected final double directionTo(RobotData enemy)
    {
    	return Util.direction(robot.getX(), robot.getY(), enemy.getX(), enemy.getY());
    }

    protected final double directionTo(double x, double y)
    {
    	return Util.direction(robot.getX(), robot.getY(), x, y);
    }

    protected final double distanceTo(double x, double y)
    {
    	return Util.distance(robot.getX(), robot.getY(), x, y);
    }

    protected final double distanceToWall(double direction)
    {
    	// The smaller of the distances to the vertical and the horizontal wall lines reached along
    	// the direction.
    	return Math.min(xDistanceToWall(robot.getX(), direction), yDistanceToWall(robot.getY(), direction));
    }
    
    protected final double xDistanceToWall(double x, double direction)
    {
    	final double margin = 18;
    	double theta = Util.relativeAngle(0, direction);
    	// Headings strictly between 0 and 180 move toward the right wall: x = 100, width 800 and
    	// direction 90 give (800 - 18 - 100) / 1 = 682.
    	if (theta > 0 && theta < 180)
    		return (robot.getBattleFieldWidth() - margin - x) / Math.sin(Math.toRadians(theta));
    	else if (theta < 0 && theta > -180)
    		return (margin - x) / Math.sin(Math.toRadians(theta));
    	else
    		return robot.getBattleFieldWidth();
    }

    protected final double yDistanceToWall(double y, double direction)
    {
    	final double margin = 18;
    	double theta = Util.relativeAngle(0, direction);
    	// Headings strictly between -90 and 90 move up toward the top wall: y = 100, height 600
    	// and direction 0 give 600 - 18 - 100 = 482; headings of exactly plus or minus 90 return
    	// the field height.
    	if (theta > -90 && theta < 90)
    		return (robot.getBattleFieldHeight() - margin - y) / Math.cos(Math.toRadians(theta));
    	else if (theta < -90 || theta > 90)
    		return (margin - y) / Math.cos(Math.toRadians(theta));
    	else
    		return robot.getBattleFieldHeight();
    }
}
