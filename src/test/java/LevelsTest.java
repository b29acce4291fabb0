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
		for(int level = 0; level < 260; level++)
		{
			phone.call("loadLevel", new Class[] { int.class }, new Object[] { new Integer(level) });
			int columns = phone.number("columns");
			int rows = phone.number("rows");
			String name = "level " + (level + 1);
			assertTrue(name, columns >= 1 && columns <= 6 && rows >= 1 && rows <= 7);
			boolean wires = false;
			for(int col = 0; col < columns; col++)
			{
				for(int row = 0; row < rows; row++)
				{
					int type = phone.tiles()[col][row] >> 4 & 0xf;
					wires |= type >= 1 && type <= 4;
				}
			}
			assertTrue(name, wires);
			assertEquals(name, Boolean.FALSE, phone.call("applyGravity", new Class[0], new Object[0]));
			assertEquals(name, Boolean.FALSE, phone.call("resolveLinks", new Class[0], new Object[0]));
		}
	}
}
