/*
 * MIDlet entry point. The constructor registers the instance with AppRuntime and builds the
 * canvas. startApp makes that canvas current and resumes the game loop, and pauseApp suspends it.
 * run performs one background request started by AppRuntime.startRequest, picking the work by
 * request type and counting itself in AppRuntime.runningThreads while it runs.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class AOEasian extends MIDlet implements Runnable
{

	private static GameCanvas canvas;

	private static Displayable displayable;

	public AOEasian()
	{
		// Set first, because createCanvas gets the display and every application property through
		// this MIDlet.
		AppRuntime.midlet = this;
		AOEasian.displayable = AOEasian.canvas = AppRuntime.createCanvas();
	}


	public void destroyApp(boolean unconditional)
	{
	}

	public void pauseApp()
	{
		AppRuntime.pause( true );
	}

	public void startApp()
	{
		if ((AOEasian.displayable) != null)
		{
			if (AppRuntime.display.getCurrent() != AOEasian.displayable)
			{
				AppRuntime.display.setCurrent(AOEasian.displayable);
			}
		}
		if (AOEasian.displayable == canvas)
		{
			AppRuntime.resume();
		}
	}




	public void run()
	{
		// The type is kept, as a later request may change requestType while this one runs.
		final int type = AppRuntime.requestType;
		synchronized (AppRuntime.threads)
		{
			// The main loop and the demo timer read this counter to see whether background work is
			// still running.
			AppRuntime.runningThreads++;
		}
		try
		{
			switch (type)
			{

				case 0:
				{
					GameMenu.initMenus();
					break;
				}
				case 2:
				{
					platformRequest((String) AppRuntime.requestArgs[0]);
					FrameTimer.sleep(100L);
					notifyDestroyed();
					break;
				}
				case 3:
				{

					notifyDestroyed();
					break;
				}
				case 4:
				{
					GameCore.runLoader();
					break;
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			synchronized (AppRuntime.threads)
			{
				AppRuntime.runningThreads--;
			}
			// Clears the slot so the same request id can start a new thread later.
			AppRuntime.threads[type] = null;
		}
	}
}
