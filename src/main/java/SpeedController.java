/**
 * Fixed-point vertical motion: speed gains acceleration each tick, and the sprite bounces or snaps
 * when it passes the target while moving down.
 */
public final class SpeedController extends SpriteAttributes
{
	/*
	 * Property keys:
	 * 2:			state
	 * 3:			speed
	 * 10220220:	speed (fixed point)
	 * 21100210:	acceleration
	 * 21100211:	friction
	 * 21100212:	max speed
	 * 21100213:	target
	 * 21100214:	bounce limit
	 * 21100216:	position
	 */

	private int speed;
	private int accel;       	// acceleration added each tick
	private int friction;		// speed lost on each bounce
	private int maxSpeed;      // fixed-point speed limit
	private int target;        // fixed-point y at which the sprite bounces
	private int bounceLimit;   // number of bounces before stopping, 127 for no limit
	private int bounceCount;		// current number of bounces performed
	private int lastPosition;  // used to check if the sprite has been moved from outside
	private int position;      // fixed-point y position
	
	public SpeedController(Sprite sprite)
	{
		super(sprite, 16);
		init(sprite, 16);
	}
	
	public final void init(Sprite sprite, int type)
	{
		super.init(sprite, type);
		accel = Platform.defaultAcceleration;
		friction = 409;
		maxSpeed = Platform.toFixed(10);
		target = Integer.MAX_VALUE; // never bounces by default
		bounceLimit = 127;
		// MAX_VALUE never matches a real y, so the first update reads the sprite's position.
		lastPosition = Integer.MAX_VALUE;
		bounceCount = 0;
		setProperty(3, 0);
		setProperty(2, 90801);
		super.setProperty(0, Platform.fromFixed(target));
		position = Platform.toFixed(sprite.pos[1]);
	}
	
	public final void update()
	{
		// State 90800 is set by snapTo and freezes the sprite.
		if(state == 90800)
		{
			return;
		}
		
		if(((Sprite)owner).pos[1] != lastPosition)
		{
			position = Platform.toFixed(((Sprite)owner).pos[1]);
		}
		
		// Holds the fixed-point position from before this tick's step, used as the start of
		// traveledDistance. The end of update puts it back in pixels for the next comparison.
		lastPosition = position;
		
		int oldSpeed = speed;
		
		position += speed;
		
		// Check if sprite is going down (speed > 0)
		// and if it has reached the target
		if(position >= target && speed > 0)
		{
			if(bounceCount >= bounceLimit && bounceLimit != 127)
			{
				// bounce limit reached
				if(getProperty(4) == 9)
				{
					if(!snapTo(target))
					{
						return;
					}
				}
				else if(!raiseEvent(10))
				{
					return;
				}
			}
			else
			{
				// Overshoot past the target. Example: 2 units short at speed 4 gives an impactY of
				// half of fixedOne.
				int newPosition = position - target;
				int traveledDistance = target - lastPosition;
				
				// part of the tick spent before reaching the target
				int impactY;
				if(oldSpeed != 0)
				{
					impactY = Platform.fixedDiv(traveledDistance, oldSpeed);
				} 
				else 
				{
					impactY = Platform.fixedOne;
				}
				
				// Adds the acceleration for the part of the tick before impact, then removes the
				// friction lost at the bounce.
				speed += Math.abs(Platform.fixedMul(accel, impactY));
				speed -= friction;
				
				// Case when the object has lost enough energy to not bounce
				if(speed <= 0 && !snapTo(target))
				{
					return;
				}
				
				// Flip speed (bounce)
				speed = -speed;
				
				// Add acceleration to the bounce
				speed += accel;
				
				if(impactY != Platform.fixedOne)
				{
					speed += Math.abs(Platform.fixedMul(accel, Platform.fixedOne - impactY));
				}
				
				if(getProperty(2) != 90800)
				{
					// Reflects the overshoot above the target.
					position = target - newPosition;
					if(!raiseEvent(8)) 
					{
						return;
					}
				}
				
				bounceCount++;
			}
		}
		else
		{
			speed += accel;
		}
		
		// limit the speed
		if(speed <= -maxSpeed)
		{
			speed = -maxSpeed;
		}
		else if(speed > maxSpeed)
		{
			speed = maxSpeed;
		}
		
		// update the y coord of the sprite by the accumulated position
		((Sprite)owner).pos[1] = Platform.fromFixed(position);
		
		// Set last position
		lastPosition = ((Sprite)owner).pos[1];
	}
	
	/**
	 * Stops motion and sets state 90800 before raising event 9. The event's result decides whether
	 * update carries on.
	 */
	private final boolean snapTo(int y)
	{
		speed = 0;
		position = y;
		setProperty(2, 90800);
		return raiseEvent(9);
	}
	
	/**
	 * Key 3 reads speed in pixels; 10220220 reads it in raw fixed point.
	 */
	public final int getProperty(int attribute)
	{
		switch(attribute)
		{
			case 21100210:
				return accel;
			case 21100216:
				return position;
			case 21100214:
				return bounceLimit;
			case 3:
				return Platform.fromFixed(speed);
			case 21100211:
				return friction;
			case 21100212:
				return maxSpeed;
			case 10220220:
				return speed;
			case 21100213:
				return target;
			default:
				break;
		}
		
		return super.getProperty(attribute);
	}
	
	/**
	 * Key 3 takes pixels and converts them to fixed point. State 2 only accepts 90803 here, which
	 * restarts motion and resets the bounce count; other keys and values go to the superclass. The
	 * target is also mirrored to property 0 in pixels.
	 */
	public final boolean setProperty(int attribute, int value)
	{
		switch(attribute)
		{
			case 21100210:
				accel = value;
				return true;
			case 21100216:
				position = value;
				return true;
			case 21100214:
				bounceLimit = value;
				return true;
			case 3:
				speed = Platform.toFixed(value);
				return true;
			case 10220220:
				speed = value;
				return true;
			case 21100211:
				friction = value;
				return true;
			case 21100212:
				maxSpeed = value;
				return true;
			case 2:
				if(value == 90803)
				{
					state = 90801;
					bounceCount = 0;
					return true;
				}
				break;
			case 21100213:
				target = value;
				super.setProperty(0, Platform.fromFixed(target));
				return true;
			default:
				break;
		}
		
		return super.setProperty(attribute, value);
	}
}
