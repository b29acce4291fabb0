import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Phone -- the MIDlet started in a headless MicroEmulator with the jar's manifest; the test drives
// the ticks, keys and pointer itself
final class Phone
{
	final GameScreen screen;

	Phone() throws Exception
	{
		Platform.midlet = null;
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
			"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "Addled" });
		long end = System.currentTimeMillis() + 20000;
		while(Platform.getMIDlet() == null || !(Display.getDisplay(Platform.getMIDlet()).getCurrent() instanceof GameScreen))
		{
			if(System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("the MIDlet did not start");
			}
			Thread.sleep(5);
		}
		screen = (GameScreen)Display.getDisplay(Platform.getMIDlet()).getCurrent();
		screen.stop();
	}

	void tick(int n)
	{
		for(int i = 0; i < n; i++)
		{
			screen.tick();
		}
	}

	// press -- a key pressed and released, then a tick
	void press(int keyCode)
	{
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		screen.tick();
	}

	// get -- a field of the object or of the class it extends, however private
	static Object get(Object owner, String name) throws Exception
	{
		for(Class type = owner.getClass(); ; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			}
			catch(NoSuchFieldException ex)
			{
				if(type.getSuperclass() == null)
				{
					throw ex;
				}
			}
		}
	}

	int screenShown() throws Exception
	{
		return ((Integer)get(screen, "screen")).intValue();
	}
}
