import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Addled -- the MIDlet: creates the screen, makes it current and runs its loop
public final class Addled extends MIDlet
{
	private GameScreen screen;

	protected void startApp()
	{
		if(screen == null)
		{
			Platform.midlet = this;
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			screen.onEnter();
		}
		screen.start();
	}

	protected void pauseApp()
	{
		screen.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		screen.stop();
	}
}
