import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SpriteFrames -- the frames of a sprite and their animation, shared by the sprites that show them
public class SpriteFrames
{
	private Rectangle[] frames = new Rectangle[0];
	private int current;
	private int frameDelay = 1;
	private int delayCount;
	private int mode;
	private int step = 1;
	private int loops;
	private int rounds;
	private boolean running = true;
	private int lastTick = -1;

	// {x, y, w, h} round the sprite's centre that takes pointer events, or null
	int[] hitArea;

	public SpriteFrames()
	{
	}

	public SpriteFrames(Image image)
	{
		addFrame(new ImageSprite(image));
	}

	public SpriteFrames(Rectangle frame)
	{
		addFrame(frame);
	}

	public SpriteFrames(Image image, int x, int y, int w, int h, int count)
	{
		this(image, x, y, w, h, count, 15, 127);
	}

	// SpriteFrames -- count frames of w x h from the sheet, going right (axis 15) or down (16),
	// perLine of them before the next line
	public SpriteFrames(Image image, int x, int y, int w, int h, int count, int axis, int perLine)
	{
		for(int i = 0; i < count; i++)
		{
			int along = i % perLine;
			int across = i / perLine;
			int frameX = x + (axis == 15 ? along : across) * w;
			int frameY = y + (axis == 15 ? across : along) * h;
			addFrame(new ImageSprite(0, 0, image, new int[] { frameX, frameY, w, h }, null));
		}
	}

	public final void addFrame(Rectangle frame)
	{
		Rectangle[] grown = new Rectangle[frames.length + 1];
		System.arraycopy(frames, 0, grown, 0, frames.length);
		grown[frames.length] = frame;
		frames = grown;
	}

	public final Rectangle getFrame(int i)
	{
		return frames[i];
	}

	public final Rectangle[] getFrames()
	{
		return frames;
	}

	public final void setFrame(int i)
	{
		current = i;
		delayCount = 0;
	}

	public final void setFrameDelay(int ticks)
	{
		frameDelay = ticks;
	}

	// setMode -- 1: back and forth through the frames; 0: round and round
	public final void setMode(int mode)
	{
		this.mode = mode;
	}

	// setLoops -- after n rounds the sprite showing the frames is removed
	public final void setLoops(int n)
	{
		loops = n;
	}

	public final void stopAnimation()
	{
		running = false;
	}

	public final void startAnimation()
	{
		running = true;
	}

	// copy -- the same frames with an animation of its own
	public final SpriteFrames copy()
	{
		SpriteFrames copy = new SpriteFrames();
		copy.frames = frames;
		copy.hitArea = hitArea;
		return copy;
	}

	public final void clear()
	{
		frames = new Rectangle[0];
		current = 0;
	}

	// getFrameBounds -- {x, y, w, h} of the current frame round its centre
	public final int[] getFrameBounds()
	{
		return frames.length == 0 ? new int[4] : frames[current].bounds;
	}

	public final void setHitArea(int[] rect)
	{
		hitArea = rect;
	}

	// animate -- advances once a tick, however many sprites show the frames; true when the loops are over
	final boolean animate()
	{
		if(lastTick == Platform.tickCount)
		{
			return loops > 0 && rounds >= loops;
		}
		lastTick = Platform.tickCount;
		if(!running || frames.length < 2 || ++delayCount < frameDelay)
		{
			return false;
		}
		delayCount = 0;
		if(mode == 1)
		{
			if(current + step < 0 || current + step >= frames.length)
			{
				step = -step;
			}
			current += step;
			return false;
		}
		if(++current == frames.length)
		{
			current = 0;
			rounds++;
		}
		if(loops > 0 && rounds >= loops)
		{
			current = frames.length - 1;
			return true;
		}
		return false;
	}

	public final void paint(Graphics g, int x, int y)
	{
		if(frames.length > 0)
		{
			frames[current].paint(g, x, y);
		}
	}
}
