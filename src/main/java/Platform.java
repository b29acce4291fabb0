import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Platform -- the full-screen canvas: the tick loop, keys, images, fixed point and sound
public abstract class Platform extends Canvas implements Runnable
{
	// Fixed point 16.16
	public static final int fixedOne = 1 << 16;
	/**
	 * 1.0 and 2.0 in 16.16.
	 */
	public static final int defaultAcceleration = fixedOne;
	public static final int defaultSpeed = 2 * fixedOne;

	// Length of a tick in milliseconds
	private static final int tickLength = 40;

	public static int width;
	public static int height;
	public static int deviceType;
	public static Graphics screenGraphics;
	public static boolean forceClipRect;
	public static boolean soundEnabled;
	public static SoundPlayer soundPlayer;

	// Ticks run so far; frames advance once a tick
	static int tickCount;

	static MIDlet midlet;
	private static Random randomGenerator = new Random();

	// The thread running the loop, null when stopped
	private Thread loop;

	// Key held down, its game actions as bits, ticks it has been held and the repeat delay
	private int heldKey;
	private int heldActions;
	private int heldTicks;
	private int keyDelay;

	public Platform(MIDlet m, int w, int h)
	{
		midlet = m;
		setFullScreenMode(true);
		// -1 takes the canvas's own size.
		width = w == -1 ? getWidth() : w;
		height = h == -1 ? getHeight() : h;
		soundPlayer = new SoundPlayer(this);
	}

	public static MIDlet getMIDlet()
	{
		return midlet;
	}

	// onFrame -- the screen's work in a tick, after a held key is repeated
	abstract void onFrame();

	// start -- runs the loop in a thread of its own
	public final synchronized void start()
	{
		if(loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	// stop -- ends the loop; no tick runs after it returns
	public final synchronized void stop()
	{
		// run checks loop under the same lock as each tick, so its thread ends before another
		// tick.
		loop = null;
	}

	public final void run()
	{
		Thread thread = Thread.currentThread();
		while(true)
		{
			long started = System.currentTimeMillis();
			synchronized(this)
			{
				// A thread whose loop was cleared or replaced ends here; start after stop makes a
				// new one.
				if(loop != thread)
				{
					return;
				}
				tick();
			}
			// The tick's own time comes off the 40 ms: a 15 ms tick sleeps 25. An overrun still
			// sleeps 1 ms.
			long rest = tickLength - (System.currentTimeMillis() - started);
			try
			{
				Thread.sleep(rest > 0 ? rest : 1);
			}
			catch(InterruptedException ex)
			{
			}
		}
	}

	// tick -- one step of the loop: repeats a held key, runs the screen, repaints
	public final synchronized void tick()
	{
		tickCount++;
		// keyPressed puts heldTicks back to 0, so with keyDelay 24 the key is handed on every 24
		// ticks. It goes through the subclass's keyPressed, so the screen handles it as a new
		// press.
		if(keyDelay > 0 && heldKey != 0 && ++heldTicks >= keyDelay)
		{
			keyPressed(heldKey);
		}
		onFrame();
		repaint();
	}

	protected void keyPressed(int keyCode)
	{
		heldKey = keyCode;
		heldTicks = 0;
		int action = getGameAction(keyCode);
		// Only actions below 32 fit the int mask; 35 and 42 come back as themselves and never
		// enter heldActions.
		if(action < 32)
		{
			heldActions |= 1 << action;
		}
	}

	protected synchronized void keyReleased(int keyCode)
	{
		if(heldKey == keyCode)
		{
			// Releasing a key other than the last one pressed leaves the repeat going.
			heldKey = 0;
		}
		int action = getGameAction(keyCode);
		if(action < 32)
		{
			heldActions &= ~(1 << action);
		}
	}

	// getGameAction -- the device's actions, soft keys 15 and 17, and the game's own codes as themselves
	public int getGameAction(int keyCode)
	{
		switch(keyCode)
		{
			case -6:
				return 15;
			case -7:
				return 17;
			case 1:
			case 2:
			case 5:
			case 6:
			case 8:
			case 17:
			case 35:
			case 42:
				return keyCode;
			default:
				return super.getGameAction(keyCode);
		}
	}

	public final boolean isKeyHeld(int action)
	{
		// action must be below 32, like those keyPressed records.
		return (heldActions & 1 << action) != 0;
	}

	// setKeyDelay -- a held key is handed on again every ticks ticks; 0: never
	public final void setKeyDelay(int ticks)
	{
		keyDelay = ticks;
		// The count starts again so the new delay runs from now.
		heldTicks = 0;
	}

	public static int random(int n)
	{
		// n must not be 0. The remainder lies in -(n-1)..n-1, so abs gives 0..n-1: for n 6, 0..5.
		return Math.abs(randomGenerator.nextInt() % n);
	}

	public static Image createImage(String name) throws IOException
	{
		// Resource names are taken from the root of the application's resources.
		return Image.createImage("/" + name);
	}

	public static Image createImage(int w, int h, int color)
	{
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return image;
	}

	// darken -- each channel less by, not under 0
	public static int[] darken(int[] rgb, int[] by)
	{
		int[] result = new int[3];
		for(int i = 0; i < 3; i++)
		{
			result[i] = Math.max(rgb[i] - by[i], 0);
		}
		return result;
	}

	// union -- the smallest {x, y, w, h} holding both
	public static int[] union(int[] a, int[] b)
	{
		int x = Math.min(a[0], b[0]);
		int y = Math.min(a[1], b[1]);
		// {0,0,10,10} and {5,5,10,10} give {0,0,15,15}.
		return new int[] { x, y, Math.max(a[0] + a[2], b[0] + b[2]) - x, Math.max(a[1] + a[3], b[1] + b[3]) - y };
	}

	public static boolean intersects(int[] a, int[] b)
	{
		// Rectangles that only share an edge do not intersect; one of zero width or height never
		// does.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	public static int toFixed(int i)
	{
		return i << 16;
	}

	public static int fromFixed(int f)
	{
		// The shift rounds down: -0.5 gives -1.
		return f >> 16;
	}

	public static int fixedMul(int a, int b)
	{
		// The product is taken in long so it cannot overflow before the shift.
		return (int)((long)a * b >> 16);
	}

	public static int fixedDiv(int a, int b)
	{
		// b must not be 0; a is widened before the shift so its high bits are kept.
		return (int)(((long)a << 16) / b);
	}

	// parseFixed -- "0.75" as fixed point
	public static int parseFixed(String s)
	{
		int dot = s.indexOf('.');
		if(dot < 0)
		{
			return toFixed(Integer.parseInt(s));
		}
		String fraction = s.substring(dot + 1);
		int scale = 1;
		for(int i = 0; i < fraction.length(); i++)
		{
			scale *= 10;
		}
		// ".5" has no whole part.
		int whole = dot == 0 ? 0 : Integer.parseInt(s.substring(0, dot));
		// At most 9 fraction digits, since scale is an int. "0.75": 75 << 16 / 100 = 49152.
		// "-1.5": -65536 - 32768.
		int part = (int)(((long)Integer.parseInt(fraction) << 16) / scale);
		// The sign comes from the first character, so "-0.5" gives -32768 though its whole part is
		// 0.
		return toFixed(whole) + (s.charAt(0) == '-' ? -part : part);
	}
}
