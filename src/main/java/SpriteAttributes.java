// SpriteAttributes -- a motion of a sprite along x (type 15) or y (type 16)
public class SpriteAttributes
{
	// the sprite moved
	protected Object owner;

	// 90800 stopped, 90801 running
	protected int state;

	protected int type;

	// bounds not set are none
	protected int upperBound = Integer.MAX_VALUE;
	protected int lowerBound = Integer.MIN_VALUE;

	// what happens at a bound
	protected int boundAction;

	public SpriteAttributes(Sprite sprite, int type)
	{
		init(sprite, type);
	}

	public void init(Sprite sprite, int type)
	{
		owner = sprite;
		this.type = type;
		state = 90801;
	}

	// update -- one tick of the motion
	public void update()
	{
	}

	// raiseEvent -- tells the owner's listener; false, so the motion holds still, when it says so or there is none
	protected final boolean raiseEvent(int event)
	{
		Sprite sprite = (Sprite)owner;
		return sprite.listener != null && sprite.listener.onSpriteMessage(sprite, type, event);
	}

	public int getProperty(int attribute)
	{
		switch(attribute)
		{
			case 0:
				return upperBound;
			case 1:
				return lowerBound;
			case 2:
				return state;
			case 4:
				return boundAction;
			default:
				return 0;
		}
	}

	public boolean setProperty(int attribute, int value)
	{
		switch(attribute)
		{
			case 0:
				upperBound = value;
				return true;
			case 1:
				lowerBound = value;
				return true;
			case 2:
				state = value;
				return true;
			case 4:
				boundAction = value;
				return true;
			default:
				return false;
		}
	}
}
