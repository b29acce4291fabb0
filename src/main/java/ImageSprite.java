/*
 * Draws an image, or one rectangle cut from it, with the drawn area centred on a given position;
 * paint adds a further x, y offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Rectangle 
{
	private Image image;
	private boolean clipped;
	private int[] offsets;
	private int clipOffsetX;
	private int clipOffsetY;
	public static boolean clipEnabled = false;
	
	public ImageSprite(Image image)
	{
		this(0, 0, image);
	}
	
	private ImageSprite(int posX, int posY, Image image)
	{
		this(0, 0, image, null, null);
	}
	
	/**
	 * With a clip rectangle, bounds take its size, and clipOffset shifts the whole image so the
	 * rectangle's centre lands on the origin: for {32, 0, 16, 16}, clipOffsetX is -32 - 8 = -40.
	 */
	public ImageSprite(int posX, int posY, Image image, int[] clipRectangle, int[] clipOffset)
	{
		super(posX, posY, image.getWidth(), image.getHeight());
		
		this.image = image;
		// clipOffset is not taken over; the preset offsets always stay empty
		int[] presetOffsets = null;
		if(clipRectangle != null)
		{
			clipped = true;
			setBounds(
				clipRectangle[0], 
				clipRectangle[1], 
				clipRectangle[2], 
				clipRectangle[3]
				);
			clipOffsetX = -clipRectangle[0] - clipRectangle[2] / 2;
			clipOffsetY = -clipRectangle[1] - clipRectangle[3] / 2;
			if(presetOffsets != null)
			{
				offsets = presetOffsets;
			}
		} 
		else 
		{
			clipped = false;
		}
		
		// Centres the drawn area on the position: a 16-wide area at posX 0 starts at -8.
		bounds[0] = posX - bounds[2] / 2;
		bounds[1] = posY - bounds[3] / 2;
	}
	
	public final boolean paint(Graphics g, int x, int y)
	{
		Image secondImage = image;
		if(!clipped)
		{
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(secondImage, bounds[0] + x, bounds[1] + y, 20);
		} 
		else 
		{
			// Saves the caller's clip, clips to the area and draws the whole image shifted by
			// clipOffset. In the example the clip starts at x - 8, where image pixel 32 lands.
			if(offsets == null)
			{
				int clipX, clipY, clipW, clipH;
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipW = g.getClipWidth();
				clipH = g.getClipHeight();
				// clipRect intersects with the current clip, while setClip replaces it; device
				// type 37 replaces it when not drawing to the screen unless forceClipRect is set.
				if (
					Platform.deviceType != 37 || 
					g == Platform.screenGraphics ||
					Platform.forceClipRect
					) 
				{
					g.clipRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
				} 
				else 
				{
					g.setClip(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
				}
				
				g.drawImage(secondImage, x + clipOffsetX, y + clipOffsetY, 20);
				// restore the previous clip
				g.setClip(clipX, clipY, clipW, clipH);
			} 
			else 
			{
				g.drawImage(secondImage, offsets[0] + x, offsets[1] + y, 20);
			}
		}
		
		return true;
	}
}
