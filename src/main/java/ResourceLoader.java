/*
 * Runs the application as a series of screens: a splash, the menu, the help text and a game, with
 * the current one held in screen. Platform's tick loop calls onFrame, which ticks spriteList and
 * then either updates the game or counts splash ticks towards the menu; paint draws whichever
 * screen is current. Key and pointer input go to the menu, the help screen or the game depending
 * on screen. Each move to the menu, help or a game replaces spriteList with a new group, so
 * sprites never carry over between screens.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// ResourceLoader -- the application: splash, menu, help, sounds, strings and the running game
public abstract class ResourceLoader extends Platform implements GameListener
{
	/**
	 * Public and static, but never read or set here.
	 */
	public static int defaultEffect;

	// What the screen shows
	private static final int splashScreen = 0;
	private static final int menuScreen = 1;
	private static final int helpScreen = 2;
	private static final int gameScreen = 3;

	// Ticks each splash image shows
	private static final int splashTicks = 50;

	/**
	 * Parallel to menuItems: getString looks up each key as an application property and falls back
	 * to the label at the same index.
	 */
	private static final String[] menuKeys = { "M_PLAY", "M_HELP", "M_EXIT" };
	private static final String[] menuItems = { "Play", "Help", "Exit" };

	// The instructions; a line that is a name shows that sprite
	private static final String helpText =
		"Carry the wires left and right: wires of one colour that touch vanish.\n"
		+ "<blocks>\n"
		+ "Ice cracks under a falling piece, and goes the next time.\n"
		+ "<ice>\n"
		+ "A wire that rests on fire burns to charcoal.\n"
		+ "<fire>\n"
		+ "<charcoal>\n"
		+ "Enter: pick up, put down. *: reset. #: undo.";

	// Settings of the screen
	public int volume;
	public int[] splashColor = { 0, 0, 0 };
	public int splashMode;
	public String splashImage1;
	public String splashImage2;
	public int menuStyle;
	public boolean layoutFlag;
	public boolean displayFlag;
	public int menuAlign = Graphics.HCENTER;
	public int menuY;

	// The screen's sprites
	public SpriteGroup spriteList = new SpriteGroup();

	// Arrows: 0 up, 1 left, 2 down, 3 right
	public SpriteFrames[] arrowFrames;

	/**
	 * Null outside the game screen; onFrame and the input handlers only use it while screen is
	 * gameScreen.
	 */
	private GameLogic game;
	private int screen;
	/**
	 * Counted only on the splash screen, and never reset.
	 */
	private int screenTicks;
	private Image splash;
	/**
	 * 0 Play, 1 Help, anything else Exit, as chooseMenuItem reads it.
	 */
	private int menuIndex;

	// Track ids of the sounds by name
	private Hashtable sounds = new Hashtable();

	public ResourceLoader(MIDlet m, int w, int h)
	{
		super(m, w, h);
		menuY = height / 2;
	}

	// onEnter -- the screen is entered: tiles, then the splash
	public void onEnter()
	{
		loadTiles();
		screen = splashScreen;
		splash = loadSplash(splashImage1);
	}

	public abstract void loadTiles();

	// initScreen -- each time the menu opens
	public abstract void initScreen();

	public abstract void playMusic();

	// clearCaches -- leaving the menu for a game
	public abstract void clearCaches();

	public abstract String getTitle();

	public abstract GameLogic createGameLogic();

	// createNamedSprite -- the sprite a name in the help text stands for
	public Sprite createNamedSprite(String name)
	{
		return null;
	}

	public final String getString(String key, String defaultValue)
	{
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public final String getProperty(String key)
	{
		return getMIDlet().getAppProperty(key);
	}

	// getSoundId -- the track of a MIDI resource, loaded on first use
	public final int getSoundId(String name)
	{
		// Failures are cached as -1, so a missing or unreadable resource is tried only once;
		// getResourceAsStream returns null for a missing one, and the resulting exception lands in
		// the catch.
		Integer id = (Integer)sounds.get(name);
		if(id == null)
		{
			try
			{
				InputStream in = getClass().getResourceAsStream("/" + name + ".mid");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for(int b = in.read(); b >= 0; b = in.read())
				{
					out.write(b);
				}
				in.close();
				id = new Integer(soundPlayer.addPlayer(out.toByteArray(), 0, 1));
			}
			catch(Exception ex)
			{
				id = new Integer(-1);
			}
			sounds.put(name, id);
		}
		return id.intValue();
	}

	public static void playSound(int id, int loops)
	{
		soundPlayer.play(id, loops);
	}

	// quit -- ends the game and opens the menu again
	public final void quit()
	{
		// Clearing game before openMenu means no game update or input can run on the ended game.
		game = null;
		openMenu();
	}

	private Image loadSplash(String name)
	{
		try
		{
			return createImage(name);
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	private void openMenu()
	{
		screen = menuScreen;
		spriteList = new SpriteGroup();
		initScreen();
	}

	// showHelp -- the instructions, each named sprite on a line of its own
	private void showHelp()
	{
		screen = helpScreen;
		spriteList = new SpriteGroup();
		TextStyle style = new TextStyle(-1, 3, 2, width - 16);
		int y = 4;
		for(int start = 0; start < helpText.length();)
		{
			int end = helpText.indexOf('\n', start);
			if(end < 0)
			{
				end = helpText.length();
			}
			String line = helpText.substring(start, end);
			// A line starting with "<" is handed to createNamedSprite, so a subclass must build a
			// sprite for each such name.
			Sprite sprite = line.startsWith("<") ? createNamedSprite(line)
				: new Sprite(new SpriteFrames(new TextSprite(GameCanvas.defaultFont, style, line, null)));
			sprite.pos[0] = width / 2;
			// Each line is centred horizontally, with its top 4 pixels below the bottom of the
			// line before it.
			sprite.setTop(y);
			y = sprite.getBottom() + 4;
			spriteList.add(sprite);
			start = end + 1;
		}
	}

	private void chooseMenuItem()
	{
		switch(menuIndex)
		{
			case 0:
				// The game must itself be a Sprite, since it becomes the only child of the new
				// group; its music loads before init.
				clearCaches();
				game = createGameLogic();
				spriteList = new SpriteGroup();
				spriteList.add((Sprite)game);
				game.loadMusic();
				game.init();
				screen = gameScreen;
				break;
			case 1:
				showHelp();
				break;
			default:
				// Stopping the loop first means no tick runs while sounds stop and the MIDlet is
				// destroyed.
				stop();
				soundPlayer.stopAll();
				getMIDlet().notifyDestroyed();
				break;
		}
	}

	// onFrame -- the sprites, then the game or the splash
	void onFrame()
	{
		spriteList.tick();
		if(screen == gameScreen)
		{
			game.update();
		}
		else if(screen == splashScreen && ++screenTicks % splashTicks == 0)
		{
			if(screenTicks == splashTicks)
			{
				splash = loadSplash(splashImage2);
			}
			else
			{
				openMenu();
			}
		}
	}

	protected final synchronized void paint(Graphics g)
	{
		screenGraphics = g;
		// Resets the clip to the full screen before drawing anything.
		g.setClip(0, 0, width, height);
		if(screen == splashScreen)
		{
			g.setColor(splashColor[0], splashColor[1], splashColor[2]);
		}
		else
		{
			g.setColor(0);
		}
		g.fillRect(0, 0, width, height);
		if(screen == splashScreen && splash != null)
		{
			g.drawImage(splash, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		spriteList.paint(0, 0, g);
		if(screen == menuScreen)
		{
			// the title over the header, the items from menuY, the chosen one highlighted
			javax.microedition.lcdui.Font face = GameCanvas.boldFont.face;
			g.setFont(face);
			g.setColor(0xffffff);
			g.drawString(getTitle(), width / 2, face.getHeight(), Graphics.HCENTER | Graphics.TOP);
			for(int i = 0; i < menuItems.length; i++)
			{
				g.setColor(i == menuIndex ? 0xeea721 : 0xffffff);
				// Items sit two font heights apart: with a 15-pixel font they are drawn at menuY,
				// menuY+30 and menuY+60.
				g.drawString(getString(menuKeys[i], menuItems[i]), width / 2, menuY + i * 2 * face.getHeight(),
					menuAlign | Graphics.TOP);
			}
		}
	}

	protected final synchronized void keyPressed(int keyCode)
	{
		// Platform's tick replays a held key through this method, so a held UP or DOWN keeps
		// moving the selection.
		super.keyPressed(keyCode);
		int action = getGameAction(keyCode);
		switch(screen)
		{
			case menuScreen:
				if(action == UP || action == DOWN)
				{
					// Adding length-1 moves up with wraparound: with 3 items, UP from 0 gives
					// (0+2)%3 = 2 and DOWN from 2 gives 0.
					menuIndex = (menuIndex + (action == UP ? menuItems.length - 1 : 1)) % menuItems.length;
				}
				else if(action == FIRE)
				{
					chooseMenuItem();
				}
				break;
			case helpScreen:
				if(keyCode == -8)
				{
					openMenu();
				}
				break;
			case gameScreen:
				if(keyCode != -8)
				{
					game.handleKey(keyCode);
				}
				else if(game.canExit() && game.requestQuit())
				{
					quit();
				}
				break;
			default:
				break;
		}
	}

	protected final synchronized void pointerPressed(int x, int y)
	{
		if(screen == gameScreen)
		{
			game.onPointerEvent(408033, x, y);
		}
	}

	protected final synchronized void pointerDragged(int x, int y)
	{
		if(screen == gameScreen)
		{
			game.onPointerEvent(408032, x, y);
		}
	}

	protected final synchronized void hideNotify()
	{
		if(screen == gameScreen)
		{
			game.onVisibilityChanged(true);
		}
		else
		{
			// Outside a game, sound stops when the screen is hidden; showNotify restarts music on
			// the menu or help screen, but not on the splash.
			soundPlayer.stopAll();
		}
	}

	protected final synchronized void showNotify()
	{
		if(screen == gameScreen)
		{
			game.onVisibilityChanged(false);
		}
		else if(screen != splashScreen)
		{
			playMusic();
		}
	}

	/**
	 * The listener methods here do nothing, or return a fixed answer.
	 */
	public void onSpriteRemoved(Sprite sprite)
	{
	}

	public boolean onSpriteTick(Sprite sprite)
	{
		return true;
	}

	public boolean onSpriteMessage(Sprite sprite, int motionType, int event)
	{
		return true;
	}

	public void onSpriteAnimEnd(Sprite sprite, int id)
	{
	}

	public boolean onSpriteAction(Sprite sprite, int action)
	{
		return false;
	}
}
