import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// ControlsTest -- undo, reset, quit, the unlock code, touch and pausing; level 21 has wires of type 1
// at columns 0 and 3 of the bottom row
public class ControlsTest
{
	private static String label(Phone phone, String name) throws Exception
	{
		// The first wrapped line of the named label's text.
		return (String)((Vector)Phone.get(Phone.get(phone.game(), name), "lines")).elementAt(0);
	}

	@Test
	public void undoRestoresTheBoardBeforeTheStep() throws Exception
	{
		// Index 20 is level 21.
		Phone phone = Phone.playLevel(20);
		assertEquals("", label(phone, "rightStatusLabel"));
		// The wire at column 0, row 3 goes to column 1.
		phone.carry(0, 3, 1);
		assertEquals("undo", label(phone, "rightStatusLabel"));
		phone.press(35);
		// The wire type sits in the high nibble: type 1 is 0x10.
		assertEquals(0x10, phone.tiles()[0][3] & 0xf0);
		assertEquals(0, phone.tiles()[1][3] & 0xf0);
		assertEquals("", label(phone, "rightStatusLabel"));

		// the right soft key while carrying
		phone.press(-5);
		phone.press(-4);
		phone.settle();
		// -7 while carrying leaves the board as before the pick-up.
		phone.press(-7);
		assertEquals(0, phone.state());
		assertEquals(0x10, phone.tiles()[0][3] & 0xf0);
		assertEquals(0, phone.tiles()[1][3] & 0xf0);
	}

	@Test
	public void resetAsksThenKeepsTheBoardOrReopensTheLevel() throws Exception
	{
		Phone phone = Phone.playLevel(20);
		phone.carry(0, 3, 1);
		phone.press(-6);
		assertEquals(11, phone.state());
		assertEquals("no", label(phone, "leftStatusLabel"));
		assertEquals("yes", label(phone, "rightStatusLabel"));
		// 42 answers no and keeps the board; 42 then 35 answers yes and reopens the level's screen
		// with level 20 still chosen.
		phone.press(42);
		assertEquals(0, phone.state());
		assertEquals(0x10, phone.tiles()[1][3] & 0xf0);
		phone.press(42);
		phone.press(35);
		assertEquals(6, phone.state());
		assertEquals(20, phone.number("currentLevel"));
		assertEquals(0x10, phone.tiles()[0][3] & 0xf0);
		assertEquals(0, phone.tiles()[1][3] & 0xf0);
	}

	@Test
	public void backAsksToQuitFreezingTheBoardThenOpensTheMenu() throws Exception
	{
		Phone phone = Phone.playLevel(20);
		phone.press(-8);
		assertEquals(12, phone.state());
		// Flag 1024 is cleared and the board hidden while asking; no sets both back.
		assertFalse(phone.game().hasFlag(1024));
		assertFalse(phone.sprite("boardGroup").visible);
		// back again while asking: still the one question
		phone.press(-8);
		phone.press(-6);
		assertEquals(0, phone.state());
		assertTrue(phone.game().hasFlag(1024));
		assertTrue(phone.sprite("boardGroup").visible);

		phone.press(-8);
		phone.press(-7);
		assertEquals(1, phone.screenShown());
		assertNull(phone.game());
		assertTrue(phone.playing("meteorz"));
		// The menu screen starts with three sprites.
		assertEquals(3, phone.screen.spriteList.children.size());
		phone.press(-5);
		assertEquals(6, phone.state());
	}

	@Test
	public void unlockCodeOpensAllLevels() throws Exception
	{
		Phone phone = new Phone();
		phone.play();
		// a wrong code first (*7899535#), then the right one
		int[] code = { 42, 55, 56, 57, 57, 53, 51, 53, 35, 42, 55, 56, 57, 57, 53, 51, 51, 35 };
		for(int i = 0; i < code.length; i++)
		{
			phone.press(code[i]);
			// Only the final press of the right code unlocks: from 9 to 259.
			assertEquals(i < 17 ? 9 : 259, phone.number("lastUnlockedLevel"));
		}
		assertEquals(6, phone.state());
		assertEquals(259, phone.number("lastUnlockedLevel"));
		// The new value is saved as well as held.
		assertEquals(259, readUnlocked());
		Sprite message = (Sprite)phone.game().children.lastElement();
		assertTrue(message.frames.getFrame(0) instanceof TextSprite);
		// The message is gone within 48 ticks.
		phone.tick(48);
		assertFalse(phone.game().children.contains(message));
		phone.press(-1);
		phone.settle();
		assertEquals(250, phone.number("currentLevel"));
	}

	private static int readUnlocked() throws Exception
	{
		java.io.DataInputStream in = GameCanvas.openRecord("addled_data");
		// The unlocked level is the int after 33 + 4 bytes of the record.
		in.skipBytes(33 + 4);
		return in.readInt();
	}

	@Test
	public void tapPicksUpDragCarriesTapPutsDownAndPanelsAreStarAndHash() throws Exception
	{
		Phone phone = Phone.playLevel(20);
		// The board's columns are centred on the screen.
		int left = Platform.width / 2 - phone.number("columns") * AddledGame.tileWidth / 2;
		int bottom = phone.sprite("cursorSprite").pos[1] + AddledGame.tileHeight;
		phone.tap(left + 19, bottom);
		assertEquals(1, phone.state());
		assertEquals(0, phone.number("cursorCol"));
		assertEquals(3, phone.number("cursorRow"));
		phone.screen.pointerDragged(left + 38 + 19, bottom);
		phone.settle();
		assertEquals(1, phone.number("cursorCol"));
		// a tap puts it down and picks up what is under the tap: nothing here
		phone.tap(left + 76 + 19, bottom);
		assertEquals(0, phone.state());
		assertEquals(0x10, phone.tiles()[1][3] & 0xf0);

		// The bottom corners act as keys: the right one undoes, the left one asks to reset.
		phone.tap(Platform.width - 10, Platform.height - 5);
		assertEquals(0, phone.tiles()[1][3] & 0xf0);
		phone.tap(10, Platform.height - 5);
		assertEquals(11, phone.state());
	}

	@Test
	public void hidingStopsTheMusicAndArrowsShowingBringsThemBack() throws Exception
	{
		Phone phone = new Phone();
		phone.play();
		assertTrue(phone.playing("hoodies"));
		phone.screen.hideNotify();
		assertFalse(phone.playing("hoodies"));
		assertFalse(phone.sprite("arrowGroup").visible);
		phone.screen.showNotify();
		assertTrue(phone.playing("hoodies"));
		assertTrue(phone.sprite("arrowGroup").visible);
	}
}
