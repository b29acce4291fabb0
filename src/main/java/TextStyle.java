// TextStyle -- how a TextSprite sets its text: colour (-1: the default), anchor (3, centred: the
// only one used), a value no caller gives a meaning, and the wrap width
public final class TextStyle
{
	int color;
	int wrapWidth;

	public TextStyle(int color, int anchor, int unused, int wrapWidth)
	{
		this.color = color;
		this.wrapWidth = wrapWidth;
	}
}
