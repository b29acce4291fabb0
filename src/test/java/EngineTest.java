/*
 * Frame sets are built from one-pixel rectangles whose x is the frame index, so the x of
 * getFrameBounds after a group tick tells which frame shows; no emulator is started.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// EngineTest -- frames shared by sprites, the cursors' back-and-forth mode, the drawing order of a group
public class EngineTest
{
	private static SpriteFrames frames(int count)
	{
		SpriteFrames frames = new SpriteFrames();
		for(int i = 0; i < count; i++)
		{
			frames.addFrame(new Rectangle(i, 0, 1, 1));
		}
		return frames;
	}

	/**
	 * The tick count goes up first; with two sprites on one frame set, each call must still move
	 * it by exactly one frame.
	 */
	private static int frameShown(SpriteGroup group, SpriteFrames frames)
	{
		Platform.tickCount++;
		group.tick();
		return frames.getFrameBounds()[0];
	}

	@Test
	public void sharedFramesAdvanceOnceATickAndHoldWhenStopped() throws Exception
	{
		SpriteFrames frames = frames(3);
		SpriteGroup group = new SpriteGroup();
		group.add(new Sprite(frames));
		group.add(new Sprite(frames));
		assertEquals(1, frameShown(group, frames));
		assertEquals(2, frameShown(group, frames));
		assertEquals(0, frameShown(group, frames));
		frames.stopAnimation();
		assertEquals(0, frameShown(group, frames));
	}

	@Test
	public void modeOneRunsBackAndForth() throws Exception
	{
		SpriteFrames frames = frames(3);
		frames.setMode(1);
		SpriteGroup group = new SpriteGroup();
		group.add(new Sprite(frames));
		// With three frames, mode 1 goes 0, then 1, 2, back to 1, 0, and on to 1, with no end
		// frame shown twice.
		int[] expected = { 1, 2, 1, 0, 1 };
		for(int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i], frameShown(group, frames));
		}
	}

	@Test
	public void higherLayersAreDrawnLaterAndDeeperSpritesFirst() throws Exception
	{
		SpriteGroup group = new SpriteGroup();
		Sprite header = new Sprite();
		Sprite piece = new Sprite();
		Sprite cursor = new Sprite();
		Sprite later = new Sprite();
		// Within layer 1 the deeper sprite comes first, so cursor (100), then piece (50), then
		// later, which was added earlier at its default depth.
		piece.depth = 50;
		cursor.depth = 100;
		group.add(header, 3);
		group.add(later, 1);
		group.add(piece, 1);
		group.add(cursor, 1);
		assertSame(cursor, group.children.elementAt(0));
		assertSame(piece, group.children.elementAt(1));
		assertSame(later, group.children.elementAt(2));
		assertSame(header, group.children.elementAt(3));
	}
}
