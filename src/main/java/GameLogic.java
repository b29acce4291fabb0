// GameLogic -- what the engine calls on a running game
public interface GameLogic
{
	void init();

	/**
	 * Called once a tick while the game screen shows; ResourceLoader ignores the result.
	 */
	boolean update();

	void handleKey(int keyCode);

	boolean onPointerEvent(int action, int x, int y);

	boolean requestQuit();

	boolean canExit();

	void onVisibilityChanged(boolean hidden);

	void loadMusic();
}
