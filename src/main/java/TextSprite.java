import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// TextSprite -- a frame of wrapped text: a Rectangle round the text and its padding, centred
public final class TextSprite extends Rectangle
{
	private static final int defaultColor = 0xffffff;

	private Font font;
	private TextStyle style;
	private int[] padding;
	private Vector lines = new Vector();

	public TextSprite(Font font, TextStyle style, String text, int[] padding)
	{
		this.font = font;
		this.style = style;
		// No padding is four zeros: left, top, right, bottom.
		this.padding = padding == null ? new int[4] : padding;
		setText(text);
	}

	// setText -- wraps the text at the style's width and sizes the box round it
	public final void setText(String text)
	{
		javax.microedition.lcdui.Font face = font.face;
		lines.removeAllElements();
		String line = "";
		int start = 0;
		// <= takes the text after the last space as a word. Empty text still gives one empty line,
		// one line high.
		while(start <= text.length())
		{
			int end = text.indexOf(' ', start);
			if(end < 0)
			{
				end = text.length();
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// A word wider than wrapWidth is not split: it gets a line to itself.
			if(line.length() > 0 && face.stringWidth(joined) > style.wrapWidth)
			{
				lines.addElement(line);
				joined = word;
			}
			line = joined;
			start = end + 1;
		}
		lines.addElement(line);
		int w = 0;
		for(int i = 0; i < lines.size(); i++)
		{
			w = Math.max(w, face.stringWidth((String)lines.elementAt(i)));
		}
		w += padding[0] + padding[2];
		int h = lines.size() * face.getHeight() + padding[1] + padding[3];
		// Centred on the sprite's position: w 41 gives x -20, so the box spans -20 to 21.
		setBounds(-w / 2, -h / 2, w, h);
	}

	// paint -- the box as a Rectangle's, then the text
	public final boolean paint(Graphics g, int x, int y)
	{
		super.paint(g, x, y);
		g.setFont(font.face);
		g.setColor(style.color == -1 ? defaultColor : style.color);
		int lineY = y + bounds[1] + padding[1];
		for(int i = 0; i < lines.size(); i++)
		{
			// Each line is centred on the box's middle, not on the position.
			g.drawString((String)lines.elementAt(i), x + bounds[0] + bounds[2] / 2, lineY, Graphics.HCENTER | Graphics.TOP);
			lineY += font.face.getHeight();
		}
		return true;
	}
}
