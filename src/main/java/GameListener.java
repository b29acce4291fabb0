// GameListener -- what a sprite tells its listener
public interface GameListener
{
	// onSpriteRemoved -- the sprite left its group: lifetime over or killed
	void onSpriteRemoved(Sprite sprite);

	// onSpriteTick -- each tick
	boolean onSpriteTick(Sprite sprite);

	// onSpriteMessage -- an event of a motion of type 15 or 16; false holds the motion still
	boolean onSpriteMessage(Sprite sprite, int motionType, int event);

	// onSpriteAnimEnd -- an event set with scheduleEvent came due
	void onSpriteAnimEnd(Sprite sprite, int id);

	// onSpriteAction -- a pointer action on the sprite; true when taken
	boolean onSpriteAction(Sprite sprite, int action);
}
