import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Phone -- the MIDlet started in a headless MicroEmulator with the jar's manifest; the test drives
// the ticks, keys and pointer itself
final class Phone
{
	final GameScreen screen;

	Phone() throws Exception
	{
		this("memory");
	}

	// Phone -- with the record stores in memory, or in files that outlive the MIDlet
	Phone(String recordStores) throws Exception
	{
		// Cleared first, so the wait below is for this start and not for a MIDlet left by an
		// earlier Phone.
		Platform.midlet = null;
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", recordStores,
			"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "Addled" });
		// The MIDlet gets up to 20 s to show its GameScreen, checked every 5 ms.
		long end = System.currentTimeMillis() + 20000;
		while(Platform.getMIDlet() == null || !(Display.getDisplay(Platform.getMIDlet()).getCurrent() instanceof GameScreen))
		{
			if(System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("the MIDlet did not start");
			}
			Thread.sleep(5);
		}
		screen = (GameScreen)Display.getDisplay(Platform.getMIDlet()).getCurrent();
		screen.stop();
	}

	void tick(int n)
	{
		for(int i = 0; i < n; i++)
		{
			screen.tick();
		}
	}

	// press -- a key pressed and released, then a tick
	void press(int keyCode)
	{
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		screen.tick();
	}

	// get -- a field of the object or of the class it extends, however private
	static Object get(Object owner, String name) throws Exception
	{
		// The search starts at the object's own class and moves up, so a field lower down hides
		// one of the same name higher up. The miss is rethrown only from the top class.
		for(Class type = owner.getClass(); ; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			}
			catch(NoSuchFieldException ex)
			{
				if(type.getSuperclass() == null)
				{
					throw ex;
				}
			}
		}
	}

	int screenShown() throws Exception
	{
		return ((Integer)get(screen, "screen")).intValue();
	}

	// saveProgress -- the record the game reads: solved levels, the last unlocked and the current level
	static void saveProgress(byte[] solved, int lastUnlocked, int current) throws Exception
	{
		// The 33 solved bytes hold one bit per level, 264 bits for 260 levels, followed by three
		// ints, 45 bytes in all. Index 0 is the top bit of byte 0: 0x7f plus level 0 gives 0xff.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.write(solved, 0, 33);
		out.writeInt(0);
		out.writeInt(lastUnlocked);
		out.writeInt(current);
		GameCanvas.saveRecord("addled_data", bytes.toByteArray());
	}

	// playLevel -- a new phone with all levels open, playing that level
	static Phone playLevel(int level) throws Exception
	{
		Phone phone = new Phone();
		// Written after the MIDlet has started and before Play. The value 259 is the last index,
		// so every level is open.
		saveProgress(new byte[33], 259, level);
		phone.play();
		phone.start();
		return phone;
	}

	// play -- Play on the menu: the game on its level screen
	AddledGame play() throws Exception
	{
		// There is no tick limit here, so this waits for the menu, screen 1, however long it
		// takes.
		while(screenShown() != 1)
		{
			tick(1);
		}
		press(-5);
		return game();
	}

	// playing -- the sound of that name is started
	boolean playing(String name) throws Exception
	{
		javax.microedition.media.Player[] players = (javax.microedition.media.Player[])get(Platform.soundPlayer, "players");
		return players[screen.getSoundId(name)].getState() == javax.microedition.media.Player.STARTED;
	}

	void tap(int x, int y)
	{
		screen.pointerPressed(x, y);
		screen.tick();
	}

	Sprite sprite(String name) throws Exception
	{
		return (Sprite)get(game(), name);
	}

	AddledGame game() throws Exception
	{
		return (AddledGame)get(screen, "game");
	}

	int state() throws Exception
	{
		return number("state");
	}

	int number(String name) throws Exception
	{
		return ((Integer)get(game(), name)).intValue();
	}

	// settle -- ticks until the game waits for a key on the board or the level screen
	void settle() throws Exception
	{
		// Stops after at most 2000 ticks and never fails by itself, so callers check state()
		// afterwards.
		for(int i = 0; i < 2000 && state() != 0 && state() != 1 && state() != 6 && state() != 11 && state() != 12; i++)
		{
			tick(1);
		}
	}

	// tickUntil -- ticks until the game is in that state, for a while at the most
	void tickUntil(int state) throws Exception
	{
		for(int i = 0; i < 200 && state() != state; i++)
		{
			tick(1);
		}
	}

	// start -- Enter on the level screen: the board in play
	void start() throws Exception
	{
		press(-5);
		settle();
	}

	// pickUp -- moves the cursor to (col, row) with the arrows and presses Enter
	void pickUp(int col, int row) throws Exception
	{
		// Moves columns first, then rows, always by the direct arrow, so wrap-around is never
		// used. Each slide settles before the next press.
		while(number("cursorCol") != col || number("cursorRow") != row)
		{
			int cursorCol = number("cursorCol");
			press(cursorCol < col ? -4 : cursorCol > col ? -3 : number("cursorRow") < row ? -2 : -1);
			settle();
		}
		press(-5);
	}

	// carry -- picks up the piece at (col, row), carries it one cell (-1 left, 1 right) and puts it down
	void carry(int col, int row, int step) throws Exception
	{
		pickUp(col, row);
		press(step < 0 ? -3 : -4);
		settle();
		// State 1 means the piece is still held, also after a fall, where the cursor follows the
		// piece, and Enter puts it down. Any other state means the move already ended it, e.g. a
		// level clear (6).
		if(state() == 1)
		{
			press(-5);
		}
	}

	int[][] tiles() throws Exception
	{
		// This is the game's own array, not a copy, so writes to it change the board, as RulesTest
		// relies on.
		return (int[][])get(game(), "tileGrid");
	}

	// call -- a method of the game, however private
	Object call(String name, Class[] types, Object[] args) throws Exception
	{
		// Only finds methods declared in AddledGame itself. A boolean result comes back as a
		// Boolean.
		java.lang.reflect.Method method = AddledGame.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(game(), args);
	}
}
