// Font -- the face a TextSprite draws with
public final class Font
{
	javax.microedition.lcdui.Font face;

	public Font(int style)
	{
		face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style,
			javax.microedition.lcdui.Font.SIZE_MEDIUM);
	}
}
