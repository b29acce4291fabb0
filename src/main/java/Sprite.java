import javax.microedition.lcdui.Graphics;

// Sprite -- frames shown round a centre, moved by its motions, with a lifetime and a listener
public class Sprite
{
	public int[] pos = new int[2];
	public short[] params = new short[3];
	public GameListener listener;
	public Object userData;
	public int depth;
	public SpriteFrames frames;
	public SpriteAttributes motion;
	public SpriteAttributes secondaryMotion;

	// null, or {minX, minY, maxX, maxY} the centre may stay in
	public int[] bounds;

	// what happens past the left, top, right and bottom bound; 19: killed
	public int[] edgeActions = new int[4];

	// layer in its group: a higher one is drawn over a lower one
	int layer;
	boolean visible = true;
	boolean dead;
	private int flags = 1024;
	private int lifetime;
	private int eventTicks;
	private int eventId;

	public Sprite()
	{
	}

	public Sprite(SpriteFrames frames)
	{
		this.frames = frames;
	}

	public Sprite(int x, int y, SpriteFrames frames)
	{
		this(frames);
		pos[0] = x;
		pos[1] = y;
	}

	// getBounds -- {x, y, w, h} of the current frame round pos
	public int[] getBounds()
	{
		int[] frameBounds = frames == null ? new int[4] : frames.getFrameBounds();
		return new int[] { pos[0] + frameBounds[0], pos[1] + frameBounds[1], frameBounds[2], frameBounds[3] };
	}

	public final int getBottom()
	{
		int[] box = getBounds();
		return box[1] + box[3];
	}

	public final int getRight()
	{
		int[] box = getBounds();
		return box[0] + box[2];
	}

	public final void setLeft(int x)
	{
		pos[0] += x - getBounds()[0];
	}

	public final void setTop(int y)
	{
		pos[1] += y - getBounds()[1];
	}

	public final void setRight(int x)
	{
		pos[0] += x - getRight();
	}

	public final void setBottom(int y)
	{
		pos[1] += y - getBottom();
	}

	public final void show()
	{
		visible = true;
	}

	public final void hide()
	{
		visible = false;
	}

	// kill -- its group drops it on the next tick and tells the listener
	public final void kill()
	{
		dead = true;
	}

	public final void setFlag(int flag, boolean on)
	{
		flags = on ? flags | flag : flags & ~flag;
	}

	public final boolean hasFlag(int flag)
	{
		return (flags & flag) != 0;
	}

	public final void setFrames(SpriteFrames frames)
	{
		this.frames = frames;
	}

	public final void setMotion(SpriteAttributes motion)
	{
		this.motion = motion;
	}

	public final void setSecondaryMotion(SpriteAttributes motion)
	{
		secondaryMotion = motion;
	}

	// setLifetime -- killed after ticks ticks
	public final void setLifetime(int ticks)
	{
		lifetime = ticks;
	}

	// scheduleEvent -- the listener's onSpriteAnimEnd(this, id) after ticks ticks
	public final void scheduleEvent(int ticks, int id)
	{
		eventTicks = ticks;
		eventId = id;
	}

	// tick -- moves, animates and ages the sprite; flag 1024 off freezes it
	void tick()
	{
		if(dead || !hasFlag(1024))
		{
			return;
		}
		if(motion != null)
		{
			motion.update();
		}
		if(secondaryMotion != null)
		{
			secondaryMotion.update();
		}
		if(bounds != null
			&& (pos[0] < bounds[0] && edgeActions[0] == 19
			|| pos[1] < bounds[1] && edgeActions[1] == 19
			|| pos[0] > bounds[2] && edgeActions[2] == 19
			|| pos[1] > bounds[3] && edgeActions[3] == 19))
		{
			kill();
		}
		if(frames != null && frames.animate())
		{
			kill();
		}
		if(lifetime > 0 && --lifetime == 0)
		{
			kill();
		}
		if(listener != null && eventTicks > 0 && --eventTicks == 0)
		{
			listener.onSpriteAnimEnd(this, eventId);
		}
		if(listener != null && !dead)
		{
			listener.onSpriteTick(this);
		}
	}

	// paint -- the current frame at pos + (dx, dy)
	public void paint(int dx, int dy, Graphics g)
	{
		if(visible && !dead && frames != null)
		{
			frames.paint(g, pos[0] + dx, pos[1] + dy);
		}
	}
}
