import javax.microedition.lcdui.Graphics;

// Rectangle -- a frame: a box round its centre, painted once it has a colour
public class Rectangle
{
	// {x, y, w, h} round the frame's centre
	public int[] bounds;
	public boolean filled = true;
	private int[] color;

	public Rectangle()
	{
		this(0, 0, 0, 0);
	}

	public Rectangle(int x, int y, int w, int h)
	{
		bounds = new int[] { x, y, w, h };
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = w;
		bounds[3] = h;
	}

	public final void setColor(int[] rgb)
	{
		color = rgb;
	}

	// paint -- a filled box, or its outline where filled is false
	public boolean paint(Graphics g, int x, int y)
	{
		if(color != null)
		{
			g.setColor(color[0], color[1], color[2]);
			if(filled)
			{
				g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
			}
			else
			{
				g.drawRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
			}
		}
		return true;
	}
}
