/*
 * Most tests open a level through Phone.playLevel with every level unlocked and play it with keys.
 * The states read back are 0 board waiting, 1 piece held, 3 falling, 4 cursor sliding, 5
 * vanishing, 6 level screen and 10 level clear.
 */
import static org.junit.Assert.*;

import java.io.DataInput;

import org.junit.Test;

// PlayTest -- playing a level: cursor, carrying, falling, vanishing and the level clear
public class PlayTest
{
	// the first level of each kind and a way to clear it: {column, row, step} of each carried piece
	private static final int[][][] solutions = {
		{ { 0 }, { 0, 2, 1 }, { 0, 3, 1 } },
		{ { 10 }, { 3, 2, 1 } },
		{ { 30 }, { 0, 4, 1 }, { 3, 3, -1 }, { 2, 3, 1 }, { 3, 3, -1 }, { 0, 4, 1 }, { 1, 4, 1 } },
		{ { 50 }, { 1, 1, -1 }, { 2, 1, 1 } },
		{ { 70 }, { 2, 1, 1 }, { 1, 1, 1 }, { 2, 1, -1 }, { 1, 1, 1 }, { 1, 2, 1 } },
		{ { 200 }, { 1, 5, 1 }, { 0, 5, 1 }, { 1, 5, -1 }, { 2, 2, -1 } } };

	@Test
	public void levelsOfEachKindAreClearedByPlaying() throws Exception
	{
		for(int i = 0; i < solutions.length; i++)
		{
			int level = solutions[i][0][0];
			Phone phone = Phone.playLevel(level);
			assertEquals(0, phone.state());
			// Move starts at 1 to skip the level entry; after the last put-down the game must be
			// back on the level screen with the level solved.
			for(int move = 1; move < solutions[i].length; move++)
			{
				phone.carry(solutions[i][move][0], solutions[i][move][1], solutions[i][move][2]);
			}
			assertEquals("level " + (level + 1), 6, phone.state());
			assertEquals(Boolean.TRUE, phone.call("isLevelSolved", new Class[] { int.class }, new Object[] { new Integer(level) }));
		}
	}

	@Test
	public void cursorSlidesOneCellAndWrapsPastTheEdge() throws Exception
	{
		Phone phone = Phone.playLevel(0);
		Sprite cursor = phone.sprite("cursorSprite");
		int x = cursor.pos[0];
		// The cursor starts in column 1 (columns / 2); one tick after Right it is mid-slide, moved
		// by a Tween in state 4.
		phone.press(-4);
		assertEquals(4, phone.state());
		assertTrue(cursor.motion instanceof Tween);
		assertTrue(cursor.pos[0] > x && cursor.pos[0] < x + AddledGame.tileWidth);
		phone.settle();
		assertEquals(2, phone.number("cursorCol"));
		assertEquals(x + AddledGame.tileWidth, cursor.pos[0]);
		// out over the right edge, in again at the left
		phone.press(-4);
		phone.settle();
		assertEquals(0, phone.number("cursorCol"));
		assertEquals(x - AddledGame.tileWidth, cursor.pos[0]);
		assertSame(Phone.get(phone.game(), "pieceCursorSprite"), cursor.frames);
		// Two Downs from row 2 reach row 0 only by wrapping a four-row board, and only there do
		// the frames change to selectorCursorSprite.
		phone.press(-2);
		phone.settle();
		assertSame(Phone.get(phone.game(), "pieceCursorSprite"), cursor.frames);
		phone.press(-2);
		phone.settle();
		assertEquals(0, phone.number("cursorRow"));
		assertSame(Phone.get(phone.game(), "selectorCursorSprite"), cursor.frames);

		// an arrow held past 750 ms keeps the cursor moving
		phone.screen.keyPressed(-4);
		// A last key time of 0 makes the held key look pressed long ago, so the repeat starts at
		// once; col holds the column seen before each tick.
		java.lang.reflect.Field lastKeyTime = AddledGame.class.getDeclaredField("lastKeyTime");
		lastKeyTime.setAccessible(true);
		lastKeyTime.setLong(phone.game(), 0);
		int moves = 0;
		for(int i = 0, col = 0; i < 40; i++, col = phone.number("cursorCol"))
		{
			phone.tick(1);
			moves += phone.number("cursorCol") != col ? 1 : 0;
		}
		phone.screen.keyReleased(-4);
		assertTrue(moves > 2);
	}

	@Test
	public void enterPicksUpAndArrowsCarryWhileTheWayIsOpen() throws Exception
	{
		Phone phone = Phone.playLevel(20);
		// On level 20 the type-1 piece goes from (0, 3) to (1, 3), and undoStack gets an entry at
		// 19.
		phone.carry(0, 3, 1);
		assertEquals(0, phone.state());
		assertEquals(0x10, phone.tiles()[1][3] & 0xf0);
		assertEquals(0, phone.tiles()[0][3] & 0xf0);
		assertNotNull(((int[][][])Phone.get(phone.game(), "undoStack"))[19]);
		// carried again, it stops where the next cell is taken
		phone.press(-5);
		assertEquals(1, phone.state());
		assertSame(Phone.get(phone.game(), "carryCursorSprite"), phone.sprite("cursorSprite").frames);
		// Held again, the first Left takes it back to column 0, and the second leaves it there
		// instead of wrapping.
		phone.press(-3);
		phone.settle();
		phone.press(-3);
		phone.settle();
		assertEquals(0, phone.number("cursorCol"));
		assertEquals(0x10, phone.tiles()[0][3] & 0xf0);
	}

	@Test
	public void carriedPieceFallsAndIsPickedUpWhereItLands() throws Exception
	{
		Phone phone = Phone.playLevel(30);
		phone.pickUp(0, 3);
		phone.press(-4);
		// Carried right on level 30, the piece falls with a SpeedController while the state is 3,
		// and the game ends in state 1 at (1, 4).
		phone.tickUntil(3);
		assertEquals(3, phone.state());
		Sprite falling = (Sprite)((java.util.Vector)Phone.get(phone.game(), "placedSprites")).elementAt(0);
		assertTrue(falling.secondaryMotion instanceof SpeedController);
		phone.settle();
		assertEquals(1, phone.state());
		assertEquals(1, phone.number("cursorCol"));
		assertEquals(4, phone.number("cursorRow"));
		assertEquals(1, phone.sprite("dragSprite").params[2]);
	}

	@Test
	public void touchingWiresFlashThenIconsRiseAndTheTrackPlaysOnce() throws Exception
	{
		Phone phone = Phone.playLevel(0);
		phone.pickUp(0, 2);
		phone.press(-4);
		// On level 0 two pieces vanish; after 24 ticks the board waits again with (0, 2) and (2,
		// 2) empty.
		phone.tickUntil(5);
		assertEquals(5, phone.state());
		assertEquals(2, phone.number("vanishingPieceCount"));
		phone.tick(24);
		// the icons of the two wires and their track effects
		java.util.Vector effects = new java.util.Vector();
		java.util.Vector sprites = phone.game().children;
		for(int i = 0; i < sprites.size(); i++)
		{
			Sprite sprite = (Sprite)sprites.elementAt(i);
			// The effects are sprites with a Tween as secondary motion or a five-frame set, two
			// for each wire; 60 ticks later all of them are gone.
			if(sprite.secondaryMotion instanceof Tween || sprite.frames != null && sprite.frames.getFrames().length == 5)
			{
				effects.addElement(sprite);
			}
		}
		assertEquals(4, effects.size());
		assertEquals(0, phone.state());
		assertEquals(0, phone.tiles()[0][2] & 0xf0);
		assertEquals(0, phone.tiles()[2][2] & 0xf0);
		phone.tick(60);
		for(int i = 0; i < effects.size(); i++)
		{
			assertFalse(sprites.contains(effects.elementAt(i)));
		}
	}

	@Test
	public void levelClearSavesUnlocksShowsMessagesAndOpensTheNextLevel() throws Exception
	{
		Phone phone = new Phone();
		byte[] solved = new byte[33];
		solved[0] = 0x7f;
		solved[1] = (byte)0xc0;
		// 0x7f and 0xc0, high bit first, leave only level 0 of the first ten unsolved, so clearing
		// it fills the first byte to 0xff and lastUnlocked goes from 9 to 19.
		Phone.saveProgress(solved, 9, 0);
		phone.play();
		phone.start();
		phone.carry(0, 2, 1);
		phone.pickUp(0, 3);
		phone.press(-4);
		phone.tickUntil(10);
		assertEquals(10, phone.state());
		assertTrue(phone.playing("battle"));
		assertEquals(19, phone.number("lastUnlockedLevel"));
		DataInput saved = GameCanvas.openRecord("addled_data");
		assertEquals(0xff, saved.readUnsignedByte());
		// "Level Clear!", then "Levels 11-20 Unlocked!", then the level screen
		phone.tick(48);
		assertEquals(515, phone.sprite("dialogSprite").params[2]);
		phone.press(-5);
		assertEquals(516, phone.sprite("dialogSprite").params[2]);
		// back, then "no": the messages go on
		phone.press(-8);
		phone.press(-6);
		phone.settle();
		assertEquals(6, phone.state());
		assertEquals(1, phone.number("currentLevel"));
	}

	@Test
	public void progressOutlivesTheMIDlet() throws Exception
	{
		// File record stores outlive the MIDlet: after level 0 is cleared, the second phone reads
		// back current level 1, all levels unlocked and level 0 solved.
		Phone phone = new Phone("file");
		Phone.saveProgress(new byte[33], 259, 0);
		phone.play();
		phone.start();
		phone.carry(0, 2, 1);
		phone.carry(0, 3, 1);
		assertEquals(1, phone.number("currentLevel"));
		phone.press(-5);
		Platform.getMIDlet().notifyDestroyed();

		phone = new Phone("file");
		phone.play();
		assertEquals(1, phone.number("currentLevel"));
		assertEquals(259, phone.number("lastUnlockedLevel"));
		assertEquals(Boolean.TRUE, phone.call("isLevelSolved", new Class[] { int.class }, new Object[] { new Integer(0) }));
		// Removing the store keeps this progress out of the next file-backed phone.
		javax.microedition.rms.RecordStore.deleteRecordStore("addled_data");
	}
}
