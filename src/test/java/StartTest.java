/*
 * Each test starts a fresh phone and reads GameScreen's screen field (0 splash, 1 menu, 2 help);
 * menu entries are picked with Up or Down and then Enter.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

// StartTest -- the start: splash, menu with falling blocks and music, help, exit
public class StartTest
{
	@Test
	public void splashThenMenuWithFallingBlocksAndMusic() throws Exception
	{
		Phone phone = new Phone();
		assertEquals(0, phone.screenShown());
		Object first = Phone.get(phone.screen, "splash");
		assertNotNull(first);
		int ticks = 0;
		// This waits up to 60 ticks for a second splash to replace the first, then 50 more for the
		// menu.
		while(Phone.get(phone.screen, "splash") == first && ticks++ < 60)
		{
			phone.tick(1);
		}
		assertNotSame(first, Phone.get(phone.screen, "splash"));
		assertNotNull(Phone.get(phone.screen, "splash"));
		phone.tick(50);
		assertEquals(1, phone.screenShown());

		// backdrop (layer 1), a falling block (layer 2), the header (layer 3)
		Vector sprites = phone.screen.spriteList.children;
		assertEquals(3, sprites.size());
		Sprite block = (Sprite)sprites.elementAt(1);
		int y = block.pos[1];
		phone.tick(5);
		assertTrue(block.pos[1] > y);

		// the block, landed, is painted into the backdrop where it stopped
		int[] before = new int[1];
		int[] after = new int[1];
		int x = block.pos[0];
		// Property 21100213 of the block's motion is the fixed-point y it stops at; 400 ticks
		// later the pixel there must have changed.
		int landedY = Platform.fromFixed(block.motion.getProperty(21100213));
		AddledGame.getOffscreenImage().getRGB(before, 0, 1, x, landedY, 1, 1);
		phone.tick(400);
		AddledGame.getOffscreenImage().getRGB(after, 0, 1, x, landedY, 1, 1);
		assertTrue(before[0] != after[0]);

		Player[] players = (Player[])Phone.get(Platform.soundPlayer, "players");
		assertEquals(Player.STARTED, players[phone.screen.getSoundId("meteorz")].getState());
	}

	@Test
	public void helpShowsNamedSpritesAndBackspaceReturns() throws Exception
	{
		Phone phone = new Phone();
		phone.tick(110);
		// At 110 ticks the menu is up; Down then Enter opens help.
		phone.press(-2);
		phone.press(-5);
		assertEquals(2, phone.screenShown());
		Vector shown = new Vector();
		Vector sprites = phone.screen.spriteList.children;
		for(int i = 0; i < sprites.size(); i++)
		{
			Sprite sprite = (Sprite)sprites.elementAt(i);
			// Groups count as one "<blocks>" entry and other sprites by their frames; the list's
			// bounds must fit the screen height.
			shown.addElement(sprite instanceof SpriteGroup ? "<blocks>" : (Object)sprite.frames);
		}
		assertTrue(shown.contains("<blocks>"));
		assertTrue(shown.contains(Phone.get(phone.screen, "iceSprite")));
		assertTrue(shown.contains(Phone.get(phone.screen, "fireSprite")));
		assertTrue(shown.contains(Phone.get(phone.screen, "charcoalSprite")));
		assertTrue(phone.screen.spriteList.getBounds()[3] <= Platform.height);

		phone.press(-8);
		assertEquals(1, phone.screenShown());
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception
	{
		Phone phone = new Phone();
		phone.tick(110);
		// Up then Enter chooses exit, after which the emulator's current MIDlet is no longer this
		// one.
		phone.press(-1);
		phone.press(-5);
		assertNotSame(Platform.getMIDlet(), org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
