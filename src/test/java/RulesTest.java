/*
 * Each test plays level 0, swaps in its own board through parseLevel and calls private rule
 * methods directly. The header's high nibble is the column count and its low nibble the row count;
 * each cell's high nibble is the piece type and its low nibble the walls.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// RulesTest -- walls and wrap, falls, fire, ice and chains, on boards given to the game's parseLevel
public class RulesTest
{
	private static final Class[] none = new Class[0];

	// board -- a running level replaced by this one: a header byte, then the cells row by row
	private static Phone board(int[] cells) throws Exception
	{
		Phone phone = Phone.playLevel(0);
		byte[] data = new byte[cells.length];
		for(int i = 0; i < cells.length; i++)
		{
			data[i] = (byte)cells[i];
		}
		phone.call("parseLevel", new Class[] { byte[].class }, new Object[] { data });
		return phone;
	}

	private static int open(Phone phone, int col, int row) throws Exception
	{
		return ((Integer)phone.call("getOpenSides", new Class[] { int.class, int.class },
			new Object[] { new Integer(col), new Integer(row) })).intValue();
	}

	private static int type(Phone phone, int col, int row) throws Exception
	{
		return phone.tiles()[col][row] >> 4 & 0xf;
	}

	@Test
	public void wallsOfACellOrItsNeighbourCloseASideAndBoardEdgesWrap() throws Exception
	{
		// On this 3 by 2 board, side 8 faces the next column, 4 the one before, 2 the next row and
		// 1 the row before. The wall 8 of (0, 0) closes (1, 0)'s side 4, the wrapped sides stay
		// open, and (2, 1)'s wall 1 closes (2, 0)'s side 2.
		Phone phone = board(new int[] { 0x32, 0x08, 0, 0, 0, 0, 0x01 });
		assertEquals(0, open(phone, 0, 0) & 8);
		assertEquals(0, open(phone, 1, 0) & 4);
		assertEquals(4, open(phone, 0, 0) & 4);
		assertEquals(8, open(phone, 2, 0) & 8);
		assertEquals(0, open(phone, 2, 0) & 2);
		assertEquals(2, open(phone, 0, 1) & 2);
	}

	@Test
	public void piecesFallToAWallAndThroughAnOpenBottomEdgeToTheTop() throws Exception
	{
		// column 0: a wire over two empty cells with a floor; column 1: a wire on the open bottom edge
		Phone phone = board(new int[] { 0x23, 0x10, 0x02, 0, 0, 0x02, 0x20 });
		// Settle runs the fall to the end; the wire in column 1 leaves the bottom, comes in at the
		// top and stops on the floor of (1, 0).
		phone.call("startFalling", none, new Object[0]);
		phone.settle();
		assertEquals(0, phone.state());
		assertEquals(1, type(phone, 0, 2));
		assertEquals(0, type(phone, 0, 0));
		assertEquals(2, type(phone, 1, 0));
		assertEquals(0, type(phone, 1, 2));
	}

	@Test
	public void fireBurnsAWireToCharcoalAndMeltsIceButNotFire() throws Exception
	{
		// Types 5 and 6 are ice and fire: the wire at (0, 0), with fire below, turns to charcoal
		// (8), the ice at (1, 0) melts, and the fire stays.
		Phone phone = board(new int[] { 0x32, 0x10, 0x50, 0x60, 0x60, 0x60, 0x60 });
		assertEquals(Boolean.TRUE, phone.call("startVanishing", none, new Object[0]));
		assertEquals(8, type(phone, 0, 0));
		assertEquals(0, type(phone, 1, 0));
		assertEquals(6, type(phone, 2, 0));
	}

	@Test
	public void iceCracksUnderAPieceThenGoesWhenOneComesAgain() throws Exception
	{
		Phone phone = board(new int[] { 0x22, 0x00, 0x10, 0x50, 0x00 });
		int[][] tiles = phone.tiles();
		// The tiles are set by hand so the wire sits on the ice at (0, 1) without a fall; cracked
		// ice is type 9.
		tiles[0][0] = 0x10;
		tiles[1][0] = 0;
		assertEquals(Boolean.TRUE, phone.call("startVanishing", none, new Object[0]));
		assertEquals(9, type(phone, 0, 1));
		tiles[0][0] = 0;
		assertEquals(Boolean.FALSE, phone.call("startVanishing", none, new Object[0]));
		assertEquals(9, type(phone, 0, 1));
		tiles[0][0] = 0x10;
		assertEquals(Boolean.TRUE, phone.call("startVanishing", none, new Object[0]));
		assertEquals(0, type(phone, 0, 1));
	}

	@Test
	public void whatFallsAfterVanishingCanVanishInTurn() throws Exception
	{
		// wires 1 touch; the wire 2 above falls onto the other wire 2
		Phone phone = board(new int[] { 0x23, 0x25, 0x0a, 0x10, 0x18, 0x27, 0x3a });
		phone.call("startVanishing", none, new Object[0]);
		phone.settle();
		assertEquals(0, phone.state());
		for(int row = 0; row < 3; row++)
		{
			assertEquals(0, type(phone, 0, row));
		}
		assertEquals(3, type(phone, 1, 2));
	}
}
