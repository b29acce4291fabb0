/*
 * Runs the game's title screen. In the active mode it plays one track and builds a background in
 * the shared offscreen image. It then keeps dropping randomly chosen tiles into a grid of columns,
 * painting each landed tile into that same image so the pile stays after its sprite is removed.
 * spawnBlock creates a falling sprite whose SpeedController targets the column's next free cell;
 * the first of onSpriteAnimEnd and onSpriteMessage to see that sprite starts the next block.
 * columnHeights counts filled cells per column, and spawning stops once every column reaches rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends ResourceLoader
{
	private SpriteFrames[] blockSprites;
	private SpriteFrames fireSprite;
	private SpriteFrames iceSprite;
	private SpriteFrames charcoalSprite;
	private SpriteFrames headerSprite;
	private SpriteFrames footerSprite;
	/**
	 * Chooses between the two layouts in the constructor, initScreen and playMusic; it is fixed to
	 * the falling-block layout here.
	 */
	private static boolean isMeteorz = true;
	/**
	 * Grid width in columns, computed in initScreen; static, so shared by every instance.
	 */
	private static int columns;
	private static int rows;
	/**
	 * Filled cells per column, indexed 0 to columns-1; a column counts as full once its value
	 * reaches rows.
	 */
	private int[] columnHeights;
	/**
	 * Screen x of the grid's left edge; negative when the grid is wider than the screen, as shown
	 * in initScreen.
	 */
	private int originX;
	
	public GameScreen()
	{
		super(Platform.getMIDlet(), -1, -1);
		
		// Settings
		soundEnabled = true;
		volume = 50;
		menuStyle = 2;
		layoutFlag = false;
		displayFlag = true;
		
		Platform.soundPlayer.setVolume(volume);
		
		if(isMeteorz)
		{
			splashColor = new int[] { 38, 5, 17 };
			splashMode = 3;
			splashImage1 = "splash_1.png";
			splashImage2 = "splash_2.png";
		} else {
			menuAlign = 4;
			// With a height of 320 this gives 320 - 185/2 + 36 = 264 in integer arithmetic.
			menuY = Platform.height - (Platform.height - 135) / 2 + 36;
		}
	}
	
	public final void onEnter()
	{
		super.onEnter();
	}

	public final void loadImages()
	{
		Image addledSheet = AddledGame.loadAddledSheet();
		
		blockSprites = new SpriteFrames[4];
		for(int i = 0; i < 4; i++) {
			// Block types 0 to 3 come from the first four tiles of the sheet's top row, each
			// tileWidth apart.
			blockSprites[i] = new SpriteFrames(addledSheet, i * AddledGame.tileWidth, 0, AddledGame.tileWidth, AddledGame.tileHeight, 1);
		}
		iceSprite = new SpriteFrames(addledSheet, 4 * AddledGame.tileWidth, 0, AddledGame.tileWidth, AddledGame.tileHeight, 1);
		fireSprite = new SpriteFrames(addledSheet, 5 * AddledGame.tileWidth, 0, AddledGame.tileWidth, AddledGame.tileHeight, 1);
		// Charcoal uses fire's column on the sheet, offset down by tileWidth.
		charcoalSprite = new SpriteFrames(addledSheet, 5 * AddledGame.tileWidth, AddledGame.tileWidth, AddledGame.tileWidth, AddledGame.tileHeight, 1);
	}
	
	private final void spawnBlock()
	{
		final SpriteFrames block;
		int blockType;
		
		// Results 0 to 3 pick one of the four blocks, 4 picks fire, and 5 or anything else picks
		// ice.
		switch(blockType = Platform.random(6))
		{
			case 0:
			case 1:
			case 2:
			case 3:
				block = blockSprites[blockType];
				break;
			case 4:
				block = fireSprite;
				break;
			case 5:
			default:
				block = iceSprite;
				break;
		}
		
		Sprite blockSprite = new Sprite(block);
		
		int firstColumn;
		// Probing starts at a random column and walks right with wrap-around. With 5 columns and a
		// start of 3 it tries 3, 4, 0, 1, 2 and returns without adding a sprite once it is back at
		// the start.
		int currentColumn = firstColumn = Platform.random(columns);
		
		// Find the next fitting column
		while(columnHeights[currentColumn] >= rows)
		{
			currentColumn = (currentColumn + 1) % columns;
			
			if(currentColumn == firstColumn)
			{
				// no space
				return;
			}
		}
		
		// pos (x)
		blockSprite.setLeft(originX + (currentColumn * AddledGame.tileWidth));
		
		// pos (y)
		blockSprite.setBottom(0);
		
		// Events from this sprite come back to onSpriteAnimEnd and onSpriteMessage on this screen.
		blockSprite.listener = this;
		
		// mark it as a falling block
		blockSprite.params[2] = 256;
		
		// Flag 512 records that this block has already started its successor; clearing it here
		// lets only the first of the two handlers spawn the next block.
		blockSprite.setFlag(512, false);
		
		spriteList.add(blockSprite, 2);
		// Add a speed controller
		SpeedController speedController = new SpeedController(blockSprite);
		// A bounce limit of 0 with property 4 set to 9 makes the controller snap to the target on
		// first reaching it instead of bouncing; speed 0 starts the fall from rest.
		speedController.setProperty(21100214, 0);
		speedController.setProperty(4, 9);
		speedController.setProperty(3, 0);
		// The target is the fixed-point centre y of the column's next free cell: with height 320,
		// tileHeight 16 and two cells filled, 320 - 8 - 32 = 280.
		speedController.setProperty(21100213, 
			Platform.toFixed(Platform.height - AddledGame.tileHeight / 2 - (columnHeights[currentColumn] * AddledGame.tileHeight)));
		
		// add the controller after we set the properties
		blockSprite.setMotion(speedController);
		// Event 100 is the one onSpriteAnimEnd reacts to, so it can start the next block before
		// this one lands.
		blockSprite.scheduleEvent(20, 100);
		// The cell is reserved at spawn rather than on landing, so a block spawned while this one
		// falls already targets the cell above it.
		columnHeights[currentColumn]++;
	}
	
	public final Sprite createNamedSprite(String spriteName)
	{
		// The four tiles sit edge to edge around the group's origin: with tileWidth 16 their edges
		// fall at -32, -16, 0, 16 and 32.
		if (spriteName.equals("<blocks>"))
		{
			SpriteGroup spriteGroup;
			Sprite spriteElement;
			
			// all four blocks side by side
			spriteGroup = new SpriteGroup();
			
			spriteElement = new Sprite(blockSprites[0]);
			spriteElement.setRight(-AddledGame.tileWidth);
			spriteGroup.add(spriteElement);
			
			spriteElement = new Sprite(blockSprites[1]);
			spriteElement.setRight(0);
			spriteGroup.add(spriteElement);
			
			spriteElement = new Sprite(blockSprites[2]);
			spriteElement.setLeft(0);
			spriteGroup.add(spriteElement);
			
			spriteElement = new Sprite(blockSprites[3]);
			spriteElement.setLeft(AddledGame.tileWidth);
			spriteGroup.add(spriteElement);
			
			return spriteGroup;
		}

		if(spriteName.equals("<ice>"))
		{
			return new Sprite(iceSprite);
		}
		
		if(spriteName.equals("<fire>"))
		{
			return new Sprite(fireSprite);
		}
		
		if(spriteName.equals("<charcoal>"))
		{
			return new Sprite(charcoalSprite);
		}
		
		// Other names are resolved by the base loader.
		return super.createNamedSprite(spriteName);
	}
	
	public final GameLogic createGameLogic()
	{
		return new AddledGame(this);
		
	}
	
	public final void initScreen()
	{
		if(isMeteorz)
		{
			ResourceLoader.playSound(getSoundId("meteorz"), -1);
			
			// Makes one column more than fits and centres the grid. Width 240 with tileWidth 16
			// gives 16 columns spanning 256 pixels and originX = -8, so half a tile overhangs each
			// side.
			columns = Platform.width / AddledGame.tileWidth + 1;
			rows = Platform.height / AddledGame.tileHeight + 1;
			columnHeights = new int[columns];
			originX = (Platform.width - columns * AddledGame.tileWidth) / 2;
			
			loadImages();
			
			AddledGame.getOffscreenImage();
			AddledGame.getOffscreenGraphics();
			
			try
			{
				// create a sprite using this offscreen image
				Sprite offscreenSprite;
				// The offscreen image becomes a full-screen background sprite centred on the
				// screen; landed blocks are later painted into this same image.
				offscreenSprite = new Sprite(new SpriteFrames(AddledGame.getOffscreenImage()));
				offscreenSprite.pos[0] = Platform.width / 2;
				offscreenSprite.pos[1] = Platform.height / 2;
				
				// add the background sprite
				spriteList.add(offscreenSprite, 1);
				
				// create the background in the offscreen image
				AddledGame.paintMenuBackground(0, 0, Platform.width, Platform.height);
				
				footerSprite = new SpriteFrames(Platform.createImage("menubg.png"));
				Sprite sprite4 = new Sprite(footerSprite);
				sprite4.pos[0] = Platform.width / 2;
				sprite4.setTop(0);
				// On 240-wide screens shorter than 290 pixels, the overlay is raised by 10 pixels.
				if(Platform.width == 240 && Platform.height < 290)
				{
					sprite4.setTop(-10);
				}
				spriteList.add(sprite4, 3);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// Starts the chain of falling blocks; every later block is spawned from the two event
			// handlers.
			spawnBlock();
		} else {
			ResourceLoader.playSound(getSoundId("spf"), -1);
			
			Graphics offscreenGraphics = AddledGame.getOffscreenGraphics();
			
			SpriteFrames backgroundFrames = new SpriteFrames(AddledGame.loadTileSheet());
			
			// Clips to the whole screen so tiles crossing the right or bottom edge are trimmed.
			offscreenGraphics.setClip(0, 0, Platform.width, Platform.height);
			Sprite tileSprite = new Sprite(backgroundFrames);
			int[] tileBox = backgroundFrames.getFrameBounds();
			int tileWidth = tileBox[2];
			int tileHeight = tileBox[3];
			// Steps by the frame's width and height: on a 240-wide screen with a 64-wide tile,
			// columns start at 0, 64, 128 and 192, and the last is cut by the clip.
			for (int y = 0; y < Platform.height; y += tileHeight)
			{
				for (int x = 0; x < Platform.width; x += tileWidth)
				{
					tileSprite.setLeft(x);
					tileSprite.setTop(y);
					tileSprite.paint(0, 0, offscreenGraphics);
				}
			}
			
			offscreenGraphics.setClip(0, 0, Platform.width, Platform.height);
			
			// create a sprite using this offscreen image
			Sprite offscreenSprite;
			offscreenSprite = new Sprite(new SpriteFrames(AddledGame.getOffscreenImage()));
			offscreenSprite.pos[0] = Platform.width / 2;
			offscreenSprite.pos[1] = Platform.height / 2;
			
			// add the background sprite
			spriteList.add(offscreenSprite);
			
			try {
				headerSprite = new SpriteFrames(Platform.createImage("header.png"));
				Sprite sprite = new Sprite(headerSprite);
				sprite.setTop(36);
				sprite.pos[0] = Platform.width / 2;
				spriteList.add(sprite);
				
				footerSprite = new SpriteFrames(Platform.createImage("footer.png"));
				Sprite sprite2 = new Sprite(footerSprite);
				sprite2.setBottom(Platform.height);
				sprite2.pos[0] = Platform.width / 2;
				spriteList.add(sprite2);
			} catch(Exception ex) {
				ex.printStackTrace();
			}

		}
	}
	
	public final void clearCaches()
	{
		// The header is only loaded in the second layout, so it may be null.
		if(headerSprite != null)
		{
			headerSprite.clear();
		}

		if(footerSprite != null)
		{
			footerSprite.clear();
		}		
	}
	
	public final void loadTiles()
	{
		Image image = null;
		try {
			image = AddledGame.loadAddledSheet();
		} catch(Exception ex) {
		}
		
		// The arrow frames form a 2x2 block on the sheet: index 0 is top-left, 2 top-right, 3
		// bottom-left and 1 bottom-right.
		arrowFrames = new SpriteFrames[4];
		
		arrowFrames[0] = new SpriteFrames(
				image,
				AddledGame.arrowSheetX,
				AddledGame.arrowSheetY,
				AddledGame.arrowW,
				AddledGame.arrowH,
				1);
		
		arrowFrames[2] = new SpriteFrames(
				image,
				AddledGame.arrowSheetX + AddledGame.arrowW,
				AddledGame.arrowSheetY,
				AddledGame.arrowW,
				AddledGame.arrowH,
				1);
		
		arrowFrames[3] = new SpriteFrames(
				image,
				AddledGame.arrowSheetX,
				AddledGame.arrowSheetY + AddledGame.arrowH,
				AddledGame.arrowW,
				AddledGame.arrowH,
				1);
		
		arrowFrames[1] = new SpriteFrames(
				image,
				AddledGame.arrowSheetX + AddledGame.arrowW,
				AddledGame.arrowSheetY + AddledGame.arrowH,
				AddledGame.arrowW,
				AddledGame.arrowH,
				1);
	}
	
	public final String getTitle()
	{
		return "Addled";
	}
	
	public final void playMusic()
	{

		// Makes the same track choice as initScreen.
		if(!isMeteorz)
		{
			ResourceLoader.playSound(getSoundId("spf"), -1);
			return;
		}
		ResourceLoader.playSound(getSoundId("meteorz"), -1);
	}
	
	public final void onSpriteAnimEnd(Sprite sprite, int event)
	{
		switch(event)
		{
			case 100:
				// Skipped if the block already landed and spawned its successor.
				if(!sprite.hasFlag(512))
				{
					// spawn a new block
					sprite.setFlag(512, true);
					spawnBlock();
					return;
				}
				break;
			default:
				super.onSpriteAnimEnd(sprite, event);
				break;
		}
	}
	
	public final boolean onSpriteMessage(Sprite sprite, int newState, int secondState)
	{
		switch (sprite.params[2])
		{
			case 256:
				// Pins the block to the controller's target so it sits exactly on its cell, then
				// paints it into the offscreen image before removal, so the pile stays visible
				// without live sprites.
				sprite.pos[1] = Platform.fromFixed(sprite.motion.getProperty(21100213));
				// draw the landed block into the offscreen image
				sprite.paint(0, 0, AddledGame.getOffscreenGraphics());
				
				sprite.kill();
				
				// Spawns only if the scheduled event has not already done so.
				if(!sprite.hasFlag(512))
				{
					sprite.setFlag(512, true);
					
					// spawn a new block
					spawnBlock();
				}
				return true;
			default:
				// other sprites are handled by the standard method
				return super.onSpriteMessage(sprite, newState, secondState);
		}
	}
}
