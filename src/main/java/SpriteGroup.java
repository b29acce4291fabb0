import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// SpriteGroup -- a sprite holding sprites placed relative to its pos, drawn layer by layer
public class SpriteGroup extends Sprite
{
	// children in the order they are drawn
	Vector children = new Vector();
	private int[] clip;

	public final void add(Sprite sprite)
	{
		add(sprite, 0);
	}

	// add -- a higher layer, then a lower depth, is drawn later (in front)
	public final void add(Sprite sprite, int layer)
	{
		sprite.layer = layer;
		int i = children.size();
		while(i > 0)
		{
			Sprite before = (Sprite)children.elementAt(i - 1);
			if(before.layer < layer || before.layer == layer && before.depth >= sprite.depth)
			{
				break;
			}
			i--;
		}
		children.insertElementAt(sprite, i);
	}

	// setClip -- the children are drawn clipped to this rectangle
	public final void setClip(int x, int y, int w, int h)
	{
		clip = new int[] { x, y, w, h };
	}

	// setEffect -- shows the group again
	public final void setEffect(int effect)
	{
		show();
	}

	// getBounds -- the union of the children's bounds
	public int[] getBounds()
	{
		int[] box = null;
		for(int i = 0; i < children.size(); i++)
		{
			int[] childBox = ((Sprite)children.elementAt(i)).getBounds();
			box = box == null ? childBox : Platform.union(box, childBox);
		}
		if(box == null)
		{
			return new int[] { pos[0], pos[1], 0, 0 };
		}
		box[0] += pos[0];
		box[1] += pos[1];
		return box;
	}

	// tick -- ticks the children, then drops the dead ones and tells their listeners
	void tick()
	{
		if(dead || !hasFlag(1024))
		{
			return;
		}
		super.tick();
		Sprite[] list = new Sprite[children.size()];
		children.copyInto(list);
		for(int i = 0; i < list.length; i++)
		{
			list[i].tick();
		}
		for(int i = 0; i < list.length; i++)
		{
			if(list[i].dead && children.removeElement(list[i]) && list[i].listener != null)
			{
				list[i].listener.onSpriteRemoved(list[i]);
			}
		}
	}

	public void paint(int dx, int dy, Graphics g)
	{
		if(!visible || dead)
		{
			return;
		}
		int x = pos[0] + dx;
		int y = pos[1] + dy;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if(clip != null)
		{
			g.clipRect(x + clip[0], y + clip[1], clip[2], clip[3]);
		}
		for(int i = 0; i < children.size(); i++)
		{
			((Sprite)children.elementAt(i)).paint(x, y, g);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
