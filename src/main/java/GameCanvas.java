import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// GameCanvas -- the base of a game: a group holding the game's sprites on the application's screen
public abstract class GameCanvas extends SpriteGroup implements GameLogic
{
	/**
	 * Shared by every screen; ResourceLoader draws the menu with boldFont's face.
	 */
	public static Font defaultFont = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN);
	public static Font boldFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD);

	public ResourceLoader app;
	public int width;
	public int height;

	// the screen's centre x
	public int offsetX;

	public GameCanvas(ResourceLoader app)
	{
		this.app = app;
		width = Platform.width;
		height = Platform.height;
		offsetX = width / 2;
	}

	// openRecord -- the first record of a record store; throws when there is none
	public static DataInputStream openRecord(String name) throws RecordStoreException
	{
		// false makes a missing store throw rather than be created.
		RecordStore store = RecordStore.openRecordStore(name, false);
		try
		{
			// The stream reads the bytes getRecord returned, so closing the store in the finally
			// below leaves it readable.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	// saveRecord -- writes the record store's first record
	public static void saveRecord(String name, byte[] data) throws IOException
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			try
			{
				// setRecord needs record 1 to exist, so an empty store gets its first record added
				// instead.
				if(store.getNumRecords() == 0)
				{
					store.addRecord(data, 0, data.length);
				}
				else
				{
					store.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(RecordStoreException ex)
		{
			// Only the message of the RecordStoreException is kept.
			throw new IOException(ex.getMessage());
		}
	}

	// onPointerEvent -- offers the action to the visible sprites with a listener under the point, topmost first;
	// true when one took it
	public boolean onPointerEvent(int action, int x, int y)
	{
		return offerAction(this, action, x, y);
	}

	private static boolean offerAction(SpriteGroup group, int action, int x, int y)
	{
		// Children's positions are relative to their group, so the point is moved into the group's
		// space before they are tested.
		x -= group.pos[0];
		y -= group.pos[1];
		// Last child first: later children are drawn on top, so the topmost sprite gets the first
		// chance.
		for(int i = group.children.size() - 1; i >= 0; i--)
		{
			Sprite sprite = (Sprite)group.children.elementAt(i);
			if(!sprite.visible || sprite.dead)
			{
				continue;
			}
			// A group's children are offered the action before the group itself, which may still
			// take it through its own listener.
			if(sprite instanceof SpriteGroup && offerAction((SpriteGroup)sprite, action, x, y))
			{
				return true;
			}
			if(sprite.listener != null)
			{
				int[] area = sprite.getBounds();
				// A frame's hitArea replaces the bounds, placed at the sprite's position.
				int[] hitArea = sprite.frames == null ? null : sprite.frames.hitArea;
				if(hitArea != null)
				{
					area = new int[] { sprite.pos[0] + hitArea[0], sprite.pos[1] + hitArea[1], hitArea[2], hitArea[3] };
				}
				// Right and bottom edges are outside. A listener that returns false lets the
				// sprites below try.
				if(x >= area[0] && y >= area[1] && x < area[0] + area[2] && y < area[1] + area[3]
					&& sprite.listener.onSpriteAction(sprite, action))
				{
					return true;
				}
			}
		}
		return false;
	}
}
