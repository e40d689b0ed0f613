/*
 * Keeps a record of every robot the owner has seen, keyed by name, plus a list of enemy bullets
 * inferred from those records. Each robot event goes to the matching RobotData, which may return a
 * BulletData for a detected shot. Shots by non-teammates are added to the front of the list and
 * also kept as the last bullet fired. Hit events deactivate the matching bullet. Bullet queries
 * drop entries older than maxBulletTime as they iterate. A separate timestamp of the last energy
 * change drives the inactivity check.
 */
package mue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

class Knowledge
{
	protected static final int INACTIVITY_TIME = 200;

	private Map robots = new HashMap(20);
	private RobotBase owner;
	private List bullets;
	private BulletData lastBullet;
	private long maxBulletTime;
	public long lastEnergyChange;
	
	public Knowledge(RobotBase owner)
	{
		this.owner = owner;
		lastEnergyChange = 0L;
		bullets = new LinkedList();
		lastBullet = null;
    	// Ticks needed by the slowest bullet (speed 11) to cross the field's diagonal, after which
    	// a bullet is dropped; an 800x600 field has a diagonal of 1000, so the limit is
    	// ceil(1000/11) = 91.
    	maxBulletTime = (long) Math.ceil(Math.sqrt(this.owner.getBattleFieldWidth() * this.owner.getBattleFieldWidth() + this.owner.getBattleFieldHeight() * this.owner.getBattleFieldHeight()) / 11);
	}
	
	public void update(ScannedRobotEvent event)
	{
		// Only scans create a record; every other event handler ignores names that have not been
		// scanned yet.
		RobotData enemy = (RobotData)robots.get(event.getName());
		if (enemy == null)
		{
			enemy = new RobotData(owner, event.getName());
			robots.put(event.getName(), enemy);
		}
		BulletData fired = enemy.update(event);
		if (fired != null && !owner.isTeammate(enemy.getName()))
		{
			// Inserting at index 0 keeps the list newest first, so getBullet finds the most recent
			// matching shot first.
			bullets.add(0, fired);
			lastBullet = fired;
		}
	}

	public void update(RobotDeathEvent event)
	{
		RobotData enemy = (RobotData) robots.get(event.getName());
		if (enemy != null)
		{
			BulletData fired = enemy.update(event);
			if (fired != null && !owner.isTeammate(enemy.getName()))
			{
				bullets.add(0, fired);
				lastBullet = fired;
			}
		}
	}
  
	public void update(BulletHitEvent event)
	{
		RobotData enemy = (RobotData) robots.get(event.getName());
		if (enemy != null)
		{
			BulletData fired = enemy.update(event);
			if (fired != null && !owner.isTeammate(enemy.getName()))
			{
				bullets.add(0, fired);
				lastBullet = fired;
			}
		}
	}
  
	public void update(HitByBulletEvent event)
	{
		RobotData enemy = (RobotData) robots.get(event.getName());
		if (enemy != null)
		{
			// The bullet that hit us is looked up and deactivated before the enemy's record is
			// updated, so later queries no longer offer it for dodging.
			BulletData bullet = getBullet(event.getBullet(), event.getTime());
			if (bullet != null)
				bullet.deactivate();
			BulletData fired = enemy.update(event);
			if (fired != null && !owner.isTeammate(enemy.getName()))
			{
				bullets.add(0, fired);
				lastBullet = fired;
			}
		}
	}
  
	public void update(BulletHitBulletEvent event)
	{
			// The enemy bullet that collided with another bullet is deactivated even when its
			// shooter has never been scanned.
			BulletData bullet = getBullet(event.getHitBullet(), event.getTime());
			if (bullet != null)
				bullet.deactivate();
	}
  
	public void update(HitRobotEvent event)
	{
		RobotData enemy = (RobotData)robots.get(event.getName());
		if (enemy != null)
		{
			BulletData fired = enemy.update(event);
			if (fired != null && !owner.isTeammate(enemy.getName()))
			{
				bullets.add(0, fired);
				lastBullet = fired;
			}
		}
	}
  

    
	public void updateEnergyChange(long lastEnergyChange)
	{
		this.lastEnergyChange = lastEnergyChange;
	}
	
	public boolean inactivityTimerExpired()
	{
		// Returns true only when more than 200 ticks have passed; a gap of exactly 200 still
		// returns false.
		if (owner.getTime() - lastEnergyChange > INACTIVITY_TIME)
			return true;
		return false;
	}
	


	public void removeRobot(String name)
	{
		robots.remove(name);
	}
    
	public RobotData getRobotData(String name)
	{
		return (RobotData)robots.get(name);
	}
	
	public RobotData getNearestEnemy()
	{
		Iterator iterator = robots.keySet().iterator();
		RobotData nearest = null;
		// The nearest == null test lets the first candidate win, so the starting value of 0 never
		// blocks a match; squared distances are enough for the comparison.
		double minDistance = 0;
		double x = owner.getX();
		double y = owner.getY();
  
		while (iterator.hasNext())
		{
			RobotData temp = (RobotData)robots.get(iterator.next());
			if (temp.isAlive() && !owner.isTeammate(temp.getName()))
			{
				double distance = Util.squareDistance(x, y, temp.getX(), temp.getY());
				if (nearest == null || distance < minDistance)
				{
					minDistance = distance;
					nearest = temp;
				}
			}
		}
		return nearest;
	}
	
	public double getEnergyBalance()
	{
		Iterator iterator = robots.values().iterator();
		double energy = owner.getEnergy();
		while (iterator.hasNext())
		{
			RobotData temp = (RobotData)iterator.next();
			// Teammates add their energy and all other stored robots subtract theirs; records of
			// dead robots are not skipped here.
			energy += owner.isTeammate(temp.getName()) ? temp.getEnergy() : -temp.getEnergy();
		}
		return energy;
	}
  
	public boolean isEmpty()
	{
		return robots.isEmpty();
	}
	
	public int numberOfRobots()
	{
		return robots.size();
	}

	/**
	 * Counts only living non-teammates, while numberOfRobots counts every stored record.
	 */
	public int numberOfEnemies()
	{
		Iterator iterator = robots.keySet().iterator();
		RobotData temp;
		int n = 0;
		while (iterator.hasNext())
		{
			temp = (RobotData)robots.get(iterator.next());
			if (temp.isAlive() && !owner.isTeammate(temp.getName()))
				n++;
		}
		return n;
	}

	public BulletData lastBulletFired()
	{
		return lastBullet;
	}

	public BulletData nearestBullet()
	{
		if (bullets.isEmpty())
			return null;
		Iterator iterator = bullets.iterator();
		BulletData bullet;
		BulletData nearestBullet = null;
		int minTicks = Integer.MAX_VALUE;
		while (iterator.hasNext())
		{
			bullet = (BulletData) iterator.next();
			// Inactive bullets are skipped before the age check, so this loop leaves them in the
			// list.
			if (!bullet.isActive())
				continue;
			if (owner.getTime() - bullet.getTime() > maxBulletTime)
			{
				iterator.remove();
				continue;
			}
			double distance = Util.distance(owner.getX(), owner.getY(), bullet.getOriginX(), bullet.getOriginY());
			// Skips bullets that have already flown farther than our distance from their origin.
			if (bullet.getSpeed() * (owner.getTime() - bullet.getTime()) > distance)
				continue;
			// Ticks left until the bullet covers the distance, counted from the next tick:
			// distance 200, speed 14, fired 5 ticks ago gives floor(200/14 - 6) = 8.
			int ticks = (int)Math.floor(distance / bullet.getSpeed() - (owner.getTime() - bullet.getTime() + 1));
			if (ticks < minTicks)
			{
				minTicks = ticks;
				nearestBullet = bullet;
			}
		}
		return nearestBullet;
	}
	
	public List activeBullets()
	{
		List result = new ArrayList(bullets.size());
		Iterator iterator = bullets.iterator();
		BulletData bullet;
		while (iterator.hasNext())
		{
			bullet = (BulletData) iterator.next();
			if (owner.getTime() - bullet.getTime() > maxBulletTime)
			{
				iterator.remove();
				continue;
			}
			if (bullet.isActive())
			{
				result.add(bullet);
			}
		}
		return result;
	}

	public BulletData getBullet(Bullet bullet, long time)
	{
		Iterator iterator = bullets.iterator();
		BulletData bulletData;
		while (iterator.hasNext())
		{
			bulletData = (BulletData) iterator.next();
			if (owner.getTime() - bulletData.getTime() > maxBulletTime)
			{
				iterator.remove();
				continue;
			}
			// First filters by power within 0.1, then checks that the distance flown fits the
			// reported bullet position.
			if (Math.abs(bulletData.getPower() - bullet.getPower()) > 0.1)
				continue;
			double distance = Util.distance(bulletData.getOriginX(), bulletData.getOriginY(), bullet.getX(), bullet.getY());
			double threshold = (time - bulletData.getTime()) * bulletData.getSpeed() - distance;
			// Accepts a flown-minus-measured gap between -(speed+1) and 2*speed+1: speed 14, 10
			// ticks gives 140 flown; a position 135 away gives 5, inside (-15, 29), so it matches.
			if (threshold > -bulletData.getSpeed() - 1 && threshold < 2 * bulletData.getSpeed() + 1)
				return bulletData;
		}
		return null;
	}
}
