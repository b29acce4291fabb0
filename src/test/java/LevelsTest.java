import static org.junit.Assert.*;

import org.junit.Test;

// LevelsTest -- every level opens through the game's own loading, fits the screen and is still
public class LevelsTest
{
	@Test
	public void everyLevelFitsAndIsStill() throws Exception
	{
		Phone phone = new Phone();
		phone.play();
		// Indexes run from 0 to 259, and messages count from 1, so index 0 is reported as "level
		// 1".
		for(int level = 0; level < 260; level++)
		{
			phone.call("loadLevel", new Class[] { int.class }, new Object[] { new Integer(level) });
			int columns = phone.number("columns");
			int rows = phone.number("rows");
			String name = "level " + (level + 1);
			assertTrue(name, columns >= 1 && columns <= 6 && rows >= 1 && rows <= 7);
			// the types found, as bits
			int types = 0;
			for(int col = 0; col < columns; col++)
			{
				for(int row = 0; row < rows; row++)
				{
					types |= 1 << (phone.tiles()[col][row] >> 4 & 0xf);
				}
			}
			// At least one cell holds a type from 1 to 4, because the mask 0x1e keeps bits 1 to 4
			// only.
			assertTrue(name, (types & 0x1e) != 0);
			// ice levels have ice, fire levels fire, fire and ice levels both, sneakies solid cells
			int needed = level >= 200 ? 1 << 7 : level >= 70 && level < 90 ? 3 << 5
				: level >= 50 && level < 70 ? 1 << 6 : level >= 30 && level < 50 ? 1 << 5 : 0;
			// Index 75, for example, falls in 70 to 89 and needs both types 5 and 6, so needed is
			// 0x60.
			assertEquals(name, needed, types & needed);
			assertEquals(name, Boolean.FALSE, phone.call("startVanishing", new Class[0], new Object[0]));
			assertEquals(name, Boolean.FALSE, phone.call("startFalling", new Class[0], new Object[0]));
		}
	}
}
