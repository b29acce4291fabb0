// Tween -- a slide that speeds up toward a bound, then stops there (9) or goes on from the other bound (7)
public final class Tween extends SpriteAttributes
{
	/*
	 * Property keys:
	 * 0, 1:		upper and lower bound
	 * 3:			speed in pixels a tick, its sign the direction
	 * 4:			at the bound: 9 stop and raise 9, 7 go on from the other bound and raise 7
	 * 905071:		speed added each tick (fixed point)
	 * 905072:		speed limit (fixed point)
	 * 10220222:	fraction of a pixel moved (fixed point)
	 */

	private int speed;
	private int acceleration;
	/**
	 * No speed limit until 905072 is set.
	 */
	private int speedLimit = Integer.MAX_VALUE;
	private int fraction;

	public Tween(Sprite sprite, int type)
	{
		super(sprite, type);
	}

	public final void update()
	{
		// 90800 is set by complete; the tween then stays still.
		if(state == 90800)
		{
			return;
		}
		int[] pos = ((Sprite)owner).pos;
		int axis = type == 15 ? 0 : 1;
		// The fraction carries sub-pixels: speed 1.5 from x 10 gives 10 and 0.5, then 12 and 0 on
		// the next tick.
		int moved = Platform.toFixed(pos[axis]) + fraction + speed;
		pos[axis] = Platform.fromFixed(moved);
		fraction = moved - Platform.toFixed(pos[axis]);
		// Acceleration adds in the direction of motion, and speed 0 counts as forward.
		speed += speed < 0 ? -acceleration : acceleration;
		speed = Math.max(-speedLimit, Math.min(speedLimit, speed));
		// Tested after moving, so the sprite can pass a bound by up to a tick's step; at speed 0
		// neither bound is tested.
		if(speed > 0 && pos[axis] >= upperBound || speed < 0 && pos[axis] <= lowerBound)
		{
			if(boundAction == 7)
			{
				// The fraction is dropped so the next pass starts on the bound exactly.
				pos[axis] = speed > 0 ? lowerBound : upperBound;
				fraction = 0;
				raiseEvent(7);
			}
			else
			{
				complete();
				raiseEvent(boundAction);
			}
		}
	}

	// complete -- puts the sprite on the bound it moves toward and ends the tween
	public final void complete()
	{
		((Sprite)owner).pos[type == 15 ? 0 : 1] = speed < 0 ? lowerBound : upperBound;
		fraction = 0;
		state = 90800;
	}

	public final int getProperty(int attribute)
	{
		if(attribute == 3)
		{
			// Speed is set and read in whole pixels; the read rounds down. 905071 and 905072 take
			// fixed point.
			return Platform.fromFixed(speed);
		}
		return super.getProperty(attribute);
	}

	public final boolean setProperty(int attribute, int value)
	{
		switch(attribute)
		{
			case 3:
				speed = Platform.toFixed(value);
				return true;
			case 905071:
				acceleration = value;
				return true;
			case 905072:
				speedLimit = value;
				return true;
			case 10220222:
				fraction = value;
				return true;
			default:
				return super.setProperty(attribute, value);
		}
	}
}
