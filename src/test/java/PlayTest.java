import static org.junit.Assert.*;

import org.junit.Test;

// PlayTest -- playing a level: cursor, carrying, falling, vanishing and the level clear
public class PlayTest
{
	// the first level of each kind and a way to clear it: {column, row, step} of each carried piece
	private static final int[][][] solutions = {
		{ { 0 }, { 0, 2, 1 }, { 0, 3, 1 } },
		{ { 10 }, { 3, 2, 1 } },
		{ { 20 }, { 0, 3, 1 }, { 1, 3, 1 } },
		{ { 30 }, { 0, 4, 1 }, { 3, 3, -1 }, { 2, 3, 1 }, { 3, 3, -1 }, { 0, 4, 1 }, { 1, 4, 1 } },
		{ { 50 }, { 1, 1, -1 }, { 2, 1, 1 } },
		{ { 70 }, { 2, 1, 1 }, { 1, 1, 1 }, { 2, 1, -1 }, { 1, 1, 1 }, { 1, 2, 1 } },
		{ { 200 }, { 1, 5, 1 }, { 0, 5, 1 }, { 1, 5, -1 }, { 2, 2, -1 } } };

	@Test
	public void levelsOfEachKindAreClearedByPlaying() throws Exception
	{
		for(int i = 0; i < solutions.length; i++)
		{
			Phone phone = new Phone();
			int level = solutions[i][0][0];
			Phone.saveProgress(new byte[33], 259, level);
			phone.play();
			phone.start();
			assertEquals(0, phone.state());
			for(int move = 1; move < solutions[i].length; move++)
			{
				phone.carry(solutions[i][move][0], solutions[i][move][1], solutions[i][move][2]);
			}
			assertEquals("level " + (level + 1), 6, phone.state());
			assertEquals(Boolean.TRUE, phone.call("isLevelSolved", new Class[] { int.class }, new Object[] { new Integer(level) }));
		}
	}
}
