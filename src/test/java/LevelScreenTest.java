/*
 * Each test starts a fresh phone, chooses Play and drives the level screen (state 6) with taps and
 * keys: -1 up, -2 down, -3 left, -4 right, -5 Enter, -7 right soft key. States 8 and 9 mean a
 * change or a start is still moving.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// LevelScreenTest -- choosing a level and starting it
public class LevelScreenTest
{
	@Test
	public void showsLevelPreviewArrowsLabelAndMusic() throws Exception
	{
		Phone phone = new Phone();
		phone.play();
		assertEquals(6, phone.state());
		assertEquals(0, phone.number("currentLevel"));
		assertTrue(phone.playing("hoodies"));
		// the preview: level 1 has a wire of type 4 in column 0, row 2, drawn in its fill colour
		int x = phone.number("previewX") + phone.number("previewCellW") / 4;
		int y = phone.number("previewY") + phone.number("previewCellH") * 2 + phone.number("previewCellH") / 4;
		int[] rgb = new int[1];
		AddledGame.getOffscreenImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// The pixel a quarter cell into column 0, row 2 must be RGB 255, 165, 53; the mask drops
		// the alpha byte.
		assertEquals(255 << 16 | 165 << 8 | 53, rgb[0] & 0xffffff);
	}

	@Test
	public void leftAndRightChangeTheLevelWrappingWithZoomAndRepeat() throws Exception
	{
		Phone phone = new Phone();
		phone.play();
		// From level 0, Left wraps to 9; the arrows hide until the change settles, and Up then
		// does nothing.
		phone.press(-3);
		assertEquals(8, phone.state());
		assertFalse(phone.sprite("arrowGroup").visible);
		phone.settle();
		assertEquals(9, phone.number("currentLevel"));
		assertTrue(phone.sprite("arrowGroup").visible);
		phone.press(-1);
		assertEquals(6, phone.state());

		// a held key repeats every 24 ticks
		phone.screen.keyPressed(-4);
		// Settle stops with the key still down: Right from 9 wraps to 0, and 24 more ticks repeat
		// it once, to 1.
		phone.settle();
		assertEquals(0, phone.number("currentLevel"));
		phone.tick(24);
		phone.settle();
		phone.screen.keyReleased(-4);
		assertEquals(1, phone.number("currentLevel"));

		phone = new Phone();
		// With levels 0 to 29 open, Up from 0 goes back ten and wraps to 20.
		Phone.saveProgress(new byte[33], 29, 0);
		phone.play();
		phone.press(-1);
		phone.settle();
		assertEquals(20, phone.number("currentLevel"));
		// Down goes ten on, past the last unlocked ten back to the first
		phone.press(-2);
		phone.settle();
		assertEquals(0, phone.number("currentLevel"));
	}

	@Test
	public void rightSoftKeyAndLabelGoToTheNextUnsolvedLevel() throws Exception
	{
		Phone phone = new Phone();
		byte[] solved = new byte[33];
		// 1110 0000 marks levels 0 to 2 solved, high bit first, so the soft key picks 3 and the
		// label then picks 4.
		solved[0] = (byte)0xe0;
		Phone.saveProgress(solved, 9, 0);
		phone.play();
		phone.press(-7);
		assertEquals(3, phone.number("currentLevel"));
		int[] label = phone.sprite("nextLevelGroup").getBounds();
		phone.tap(label[0] + label[2] / 2, label[1] + label[3] / 2);
		assertEquals(4, phone.number("currentLevel"));
	}

	@Test
	public void tapOnArrowActsAsItsKey() throws Exception
	{
		Phone phone = new Phone();
		phone.play();
		// the up arrow is hidden while fewer than ten levels are open
		Sprite up = phone.sprite("upArrow");
		phone.tap(up.pos[0], up.pos[1]);
		assertEquals(6, phone.state());
		Sprite right = phone.sprite("rightArrow");
		// A tap 30 pixels right of and above the arrow's position still counts as Right.
		phone.tap(right.pos[0] + 30, right.pos[1] - 30);
		phone.settle();
		assertEquals(1, phone.number("currentLevel"));
	}

	@Test
	public void enterOrTapOnPreviewStartsTheLevel() throws Exception
	{
		Phone phone = new Phone();
		phone.play();
		phone.press(-4);
		phone.settle();
		phone.press(-5);
		assertEquals(9, phone.state());
		RecordStore store = RecordStore.openRecordStore("addled_data", false);
		// The record holds 33 solved bytes, then three big-endian ints: + 8 skips two of them, and
		// + 3 is the low byte of the current level, now 1.
		assertEquals(1, store.getRecord(1)[33 + 8 + 3]);
		store.closeRecordStore();
		phone.settle();
		assertEquals(0, phone.state());
		assertTrue(phone.sprite("cursorSprite").visible);
		assertEquals(phone.number("columns") / 2, phone.number("cursorCol"));
		assertEquals(phone.number("rows") / 2, phone.number("cursorRow"));
		assertTrue(phone.playing("meteorz"));
		assertEquals("reset", ((java.util.Vector)Phone.get(Phone.get(phone.game(), "leftStatusLabel"), "lines")).elementAt(0));

		phone = new Phone();
		phone.play();
		phone.tap(Platform.width / 2, phone.number("previewY") + 10);
		assertEquals(9, phone.state());
	}
}
