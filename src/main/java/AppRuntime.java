/*
 * Static runtime that configures the app from its application properties, holds the screen size
 * and back buffers, and drives the main loop. Each frame it releases stale keys, then ticks
 * SoftKeys and GameMenu under the MIDlet lock, then paints into the back buffer or straight to the
 * canvas. pause and resume hand the loop between threads through loopThread and activeLoopThread.
 * GameMenu state 38 ends the app, first launching pendingUrl in one of several platform request
 * modes. Settings are saved as one padded record in store 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppRuntime
{

	/**
	 * Index 0 gates the upsell URL and index 2 the demo limits; loadSettings sets both from
	 * properties.
	 */
	public static final boolean[] sectionEnabled = new boolean[3];

	public static GameCanvas canvas;

	public static AOEasian midlet;

	private static int idleThreshold = 0;

	/**
	 * One slot per request id given to startRequest; AOEasian.run clears its own slot when it
	 * ends.
	 */
	public static Thread[] threads = new Thread[6];

	/**
	 * Read by AOEasian.run; each startRequest call overwrites this and requestArgs before starting
	 * its thread.
	 */
	public static int requestType;

	public static Object[] requestArgs;

	/**
	 * Set by the loop before painting and cleared by paint. When paint is not blitting a back
	 * buffer and this is false, it returns without drawing.
	 */
	private static boolean needsPaint = true;

	/**
	 * Starts true, so the first resume, from startApp, starts the loop thread.
	 */
	private static boolean paused = true;

	/**
	 * Cleared at the top of each frame and set by pause; paint then redraws the backdrop after the
	 * menu.
	 */
	private static boolean repaintRequested = false;

	public static Display display;

	public static int screenHeight; // height (might be height/2)

	public static int screenWidth; //width (might be width/2);

	public static int halfHeight;

	public static int halfWidth;

	private static boolean doubleBuffer;

	private static Image bufferImage = null;

	private static Graphics bufferGraphics = null;

	public static String pendingUrl = null;

	private static long lastFrameTime;

	private static long frameDelta;

	private static long totalTime;

	public static int runningThreads = 0;

	/**
	 * Thread meant to run the loop. pause and state 38 set it to null and resume replaces it; the
	 * running loop exits once it no longer matches activeLoopThread.
	 */
	private static Thread loopThread;

	/**
	 * Thread currently inside runLoop, or null; it acts as the loop's ownership flag.
	 */
	private static Thread activeLoopThread;

	public static String wapType;

	public static String upsellUrl;

	/**
	 * Chooses how state 38 launches pendingUrl. It is read only when wapType is "2"; otherwise it
	 * stays 0 and the default branch runs.
	 */
	private static int platformRequestMode = 0;

	public static boolean soundsDisabled = false;

	public static boolean createPlayerEachTime = false;

	public static boolean soundNoCache = false;

	public static boolean musicOn = false;

	public static boolean effectsOn = false;

	public static int soundVolume = 0;

	public static byte soundMode;

	public static boolean cheatsEnabled;

	public static boolean ignoreNotify = true;

	/**
	 * Added to the reported canvas height in onSizeChanged before halving or storing.
	 */
	private static int canvasVariance;

	public static String version;

	public static boolean redrawNeeded = true;

	public static String screenMode = "";

	private static boolean doublePixel = false;

	public static int leftKeyOffset = 0;

	public static int rightKeyOffset = 0;

	/**
	 * Set after a platform request in mode 5; the loop then exits the app once the canvas is shown again.
	 */
	private static boolean exitAfterRequest = false;

	/**
	 * Wrapped lines of the orientation notice, built on first use together with clipWidth and
	 * clipHeight and reused afterwards.
	 */
	private static String[] wrappedLines = null;

	private static int clipWidth = 0;

	private static int clipHeight = 0;

	/**
	 * Twice as wide as bufferImage; it holds the horizontally doubled frame before its rows are
	 * doubled onto the screen.
	 */
	private static Image doubledBuffer = null;

	private static Graphics doubledGraphics = null;

	public static GameCanvas createCanvas()
	{
		canvas = new GameCanvas();
		display = Display.getDisplay(midlet);
		// Parsed before onSizeChanged, because the first screen size already includes the
		// variance.
		canvasVariance = Integer.parseInt(getProperty("Glu-Canvas-Variance", "0"));
		onSizeChanged(canvas.getWidth(), canvas.getHeight());

		Setup.init();

		GameMenu.display = new Background(144117610487743228L);
		return canvas;
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * A malformed numeric property makes Integer.parseInt throw NumberFormatException out of this
	 * method. The translate table is the exception: its errors are swallowed.
	 */
	public static void loadSettings(boolean startup)
	{
		version = getProperty("MIDlet-Version", "1.0.0");
		Strings.setLocale(getProperty("Glu-Locale", null));
		SoftKeys.leftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
		SoftKeys.rightKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
		SoftKeys.backKeyCode = Integer.parseInt(getProperty("Glu-Back-Key-Code", String.valueOf(-11)));
		SoftKeys.init(Formatter.parseBoolean(getProperty("Glu-Softkey-Reverse", null)), Formatter.parseBoolean(getProperty("Glu-Command-Reverse", null)));
		SoftKeys.releaseAllKeys = Formatter.parseBoolean(getProperty("Glu-Release-All-Keys", null));
		final String translateTable = getProperty("Glu-Translate-Table", "");
		if (!"".equals(translateTable))
		{
			try
			{
				final String[] tokens = Formatter.splitWords(translateTable, 32);
				// The table is used only with an even count of integers. An odd count or a bad
				// token leaves SoftKeys.keyRemap as it was; for example "-6 53 -7 55" gives four
				// entries.
				if ((tokens.length & 1) == 0)
				{
					final int[] table = new int[tokens.length];
					for (int i = 0; i < table.length; i++)
					{
						table[i] = Integer.parseInt(tokens[i]);
					}
					SoftKeys.keyRemap = table;
				}
			}
			catch (final Exception e)
			{
			}
		}
		ignoreNotify = Formatter.parseBoolean(getProperty("Glu-Ignore-Notify", null));

		sectionEnabled[2] = Formatter.parseBoolean( getProperty("Glu-Demo-Enabled", null) );
		if (sectionEnabled[2])
		{
			DemoLimits.loadProperties();
		}

		wapType = getProperty("Glu-Wap-Type", "0");

		sectionEnabled[0] = Formatter.parseBoolean( getProperty("Glu-Upsell-Enabled", null) );
		if (sectionEnabled[0])
		{
			upsellUrl = getProperty("Glu-Upsell-URL", null);
		}

		if ("2".equals(wapType))
		{
			platformRequestMode = Integer.parseInt(getProperty("Glu-PlatReq-Mode", Integer.toString(0)));
		}
		// Sound options are read only when sounds are not disabled; otherwise they keep their
		// previous values.
		if (!(soundsDisabled = Formatter.parseBoolean(getProperty("Glu-No-Sounds", null))))
		{
			// Either flag turns on create-player-each-time, but soundNoCache records only the
			// first.
			createPlayerEachTime = (soundNoCache = Formatter.parseBoolean(getProperty("Glu-Sound-No-Cache-CPET", null)))
					|| Formatter.parseBoolean(getProperty("Glu-Sound-CPET", null));
			// A volume of 0 or less leaves AudioController.volume unchanged.
			if ((soundVolume = Integer.parseInt(getProperty("Glu-Sound-Volume-Init", "0"))) > 0)
			{
				AudioController.volume = soundVolume;
			}
			final String gameSound = getProperty("Glu-Game-Sound", null);
			// Any other value leaves soundMode unchanged.
			if (null != gameSound && !"".equals(gameSound))
			{
				if (gameSound.equals("both"))
				{
					soundMode = 0;
				}
				else if (gameSound.equals("sfx"))
				{
					soundMode = 1;
				}
				else if (gameSound.equals("music"))
				{
					soundMode = 2;
				}
				else if (gameSound.equals("mutex"))
				{
					soundMode = 3;
				}
			}
		}
		doubleBuffer = Formatter.parseBoolean(getProperty("Glu-Double-Buffer", null));
		cheatsEnabled = Formatter.parseBoolean(getProperty("Glu-Cheats-Enable", null));
		Strings.debugMode = Formatter.parseBoolean(getProperty("Glu-Test-Localisation", null));
		idleThreshold = Integer.parseInt(getProperty("Glu-Idle-Threshold", "0"));
		screenMode = getProperty("Glu-Screen-Mode", "");
		doublePixel = Formatter.parseBoolean(getProperty("Glu-Double-Pixel", "false"));
		// Pixel doubling copies from the back buffer, so it is switched off whenever double
		// buffering is.
		if (!doubleBuffer)
		{
			doublePixel = false;
		}
		String offset = getProperty("Glu-Left-Key-Offset", null);
		if (offset != null)
		{
			leftKeyOffset = Integer.parseInt(offset);
		}
		if ((offset = getProperty("Glu-Right-Key-Offset", null)) != null)
		{
			rightKeyOffset = Integer.parseInt(offset);
		}
		SoftKeys.simulateKeyRelease = Formatter.parseBoolean(getProperty("Glu-Key-Released-Not-Work", "false"));
		SoftKeys.handleC6620Keys = Formatter.parseBoolean(getProperty("Glu-Handle-C6620-Key-Pressed", "false"));
	}

	public static void loadState()
	{
		boolean isLoaded = false;
		if (Flags.hasRecords(0))
		{
			ByteArrayInputStream in = null;
			DataInputStream din = null;

			try
			{
				final byte buf[] = Flags.readRecord(0, 1);
				in = new ByteArrayInputStream(buf);
				din = new DataInputStream(in);

				// The read order must match saveState: sound flag, stage, furthest level, campaign
				// difficulty.
				AudioController.soundEnabled = din.readBoolean();
				MathUtil.setStage(din.readInt());
				GameMenu.furthestLevel = din.readInt();
				GameMenu.campaignDifficulty = din.readInt();
				isLoaded = true;
			}
			catch (final IOException e)
			{
				// An unreadable record drops the whole store.
				Flags.deleteStore(0);
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
					if (din != null)
					{
						din.close();
					}
				}
				catch (final IOException e)
				{
				}
			}
		}
		// Without a loaded record, sound starts off and the other values keep what they already
		// had.
		if (!isLoaded)
		{
			AudioController.soundEnabled = false;
		}

		if (sectionEnabled[2])
		{
			DemoLimits.loadPlaysLeft();
		}
	}

	public static void saveState()
	{
		ByteArrayOutputStream out = null;
		DataOutputStream dos = null;

		try
		{
			out = new ByteArrayOutputStream(512);
			dos = new DataOutputStream(out);

			dos.writeBoolean(AudioController.soundEnabled);
			dos.writeInt(MathUtil.getStage());
			dos.writeInt(GameMenu.furthestLevel);
			dos.writeInt(GameMenu.campaignDifficulty);

			// Pads the record to a fixed 512 bytes. The four values take 13 bytes (1 + 4 + 4 + 4),
			// so 499 zero bytes follow.
			for (int i = 512 - out.size(); i > 0; i--)
			{
				out.write(0);
			}
			out.close();
			Flags.writeRecord(0, 1, out.toByteArray());
		}
		catch (final IOException e)
		{
		}
		finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
				if (dos != null)
				{
					dos.close();
				}
			}
			catch (final IOException e)
			{
			}
		}
	}

	public static void onSizeChanged(int w, final int h)
	{
		// canvasVariance is added before any halving. For example, 240x320 with variance 0 gives a
		// 120x160 logical screen and a 240x160 doubledBuffer.
		int height = h + canvasVariance;

		if (doublePixel)
		{
			// In pixel doubling mode the logical screen is half size; doubledBuffer is twice as
			// wide to hold the horizontally doubled frame.
			w /= 2;
			height /= 2;
			bufferImage = null;
			doubledGraphics = null;
			doubledBuffer = null;
			bufferGraphics = (bufferImage = Image.createImage(w, height)).getGraphics();
			doubledGraphics = (doubledBuffer = Image.createImage(w << 1, height)).getGraphics();
		}
		else

		if (doubleBuffer
				&& (bufferImage == null || (height > screenHeight || w > screenWidth)))
		{
			bufferImage = null;
			bufferGraphics = (bufferImage = Image.createImage(w, height)).getGraphics();
		}

		screenWidth = w;
		halfWidth = (screenWidth >>> 1);
		AppRuntime.screenHeight = height;
		halfHeight = (screenHeight >>> 1);

		GameMenu.resizeMenu();
		GameMenu.refresh();
	}

	public static void runLoop()
	{
//Mutex
		final Thread thisThread = Thread.currentThread();
		// Only one thread may run the loop. A newcomer that is not loopThread returns at once. The
		// current loopThread waits in 50 ms steps, holding the canvas lock, until the previous
		// loop notices it was replaced and clears activeLoopThread.
		synchronized (canvas)
		{
			while (activeLoopThread != null)
			{
				if (loopThread != thisThread)
				{
					return;
				}
				FrameTimer.sleep(50);
			}
			activeLoopThread = thisThread;
		}

//Loop
		while (true)
		{
			//Main game loop.

			//Decide whether we need to redraw
			repaintRequested = false;

			//Update keys.
			if (SoftKeys.pressCount > 0
					&& ((System.currentTimeMillis() - SoftKeys.lastPressTime) > 200L))
			{
				// When presses are outstanding and the last one is more than 200 ms old, every key
				// is released.
				SoftKeys.releaseKeys(-1);
			}

			//Simulate keyRelease for emulators and devices that do not support real keyReleased events. 			
			if ((SoftKeys.pendingReleaseKey != 0)
					&& (System.currentTimeMillis() - SoftKeys.keyPressTime > SoftKeys.releaseDelayMs))
			{
				canvas.keyReleased(SoftKeys.pendingReleaseKey);
			}

			// Mode 5 exits only after the app regains the screen: the loop polls every 100 ms
			// until the canvas is shown again.
			if (platformRequestMode == 5 && AppRuntime.exitAfterRequest)
			{
				while (!canvas.isShown())
				{
					FrameTimer.sleep(100L);
				}
				AppRuntime.midlet.notifyDestroyed();
			}

			try
			{
				long curTime;
				long frameTime;
				// Busy-waits until at least 10 ms have passed since the previous frame, so
				// frameTime is never below 10.
				while ((frameTime = (curTime = System.currentTimeMillis()) - lastFrameTime) < 10L)
				{
				}
				lastFrameTime = curTime;

				// A gap longer than idleThreshold requests the game's own pause without stopping
				// the loop.
				if (idleThreshold > 0 && frameTime > idleThreshold)
				{
					AppRuntime.pause(false);
				}

				// Gaps over a second reuse the previous delta instead. resume sets frameDelta to
				// 1000, so the first frame after a resume gets at most 1000 ms.
				if (frameTime > 1000L)
				{
					frameTime = frameDelta;
				}

				frameDelta = frameTime;

				// Once currentState is above 5, the wrong orientation pauses the game, and paint
				// shows the notice instead of the game.
				if ((GameMenu.currentState > 5)
						&& (("landscape".equals(AppRuntime.screenMode) && isPortrait()) || "portrait"
								.equals(AppRuntime.screenMode)
								&& !isPortrait()))
				{
					AppRuntime.pause(false);
				}

				if (paused)
				{
					FrameTimer.sleep(50);
				}
				else
				{
					// Ticks run under the MIDlet lock, the same lock paint takes, so a frame is
					// never drawn in the middle of an update.
					synchronized (AppRuntime.midlet)
					{
						SoftKeys.tick((int) frameTime);
						GameMenu.tick((int) frameTime);
					}

					// State 38 ends the app. Clearing loopThread makes this loop exit after the
					// current frame.
					if (GameMenu.currentState == 38)
					{
						loopThread = null;
						AudioController.stop();
						if (AppRuntime.pendingUrl != null)
						{
							final AOEasian midlet = AppRuntime.midlet;
							final String url = AppRuntime.pendingUrl;
							try
							{
								// Mode 1 hands the request to a background thread (AOEasian.run
								// type 2). Mode 2 does the same inline. Mode 3 starts the exit on
								// a thread and then makes the request. Mode 4 exits only when
								// platformRequest returns true, which in MIDP means the app must
								// close before the request is served. Mode 5 leaves the exit to
								// the check at the top of the loop. Any other mode requests and
								// then exits even if the request failed.
								switch (platformRequestMode)
								{
									case 1:
										AppRuntime.startRequest(2, new Object[]
										{
											url
										});
										break;
									case 2:
										midlet.platformRequest(url);
										FrameTimer.sleep(100L);
										midlet.notifyDestroyed();
										break;
									case 3:
										AppRuntime.startRequest(3, null);
										midlet.platformRequest(url);
										break;
									case 4:
										if (midlet.platformRequest(url))
										{
											midlet.notifyDestroyed();
										}
										break;
									case 5:
										midlet.platformRequest(url);
										AppRuntime.exitAfterRequest = true;
										break;

									default:
										try
										{
											midlet.platformRequest(url);
										}
										catch (final Exception e)
										{
											e.printStackTrace();
										}
										midlet.notifyDestroyed();
								}
							}
							catch (final Exception e)
							{
							}
							AppRuntime.pendingUrl = null;
						}
						else
						{
							AppRuntime.midlet.notifyDestroyed();
						}
					}
				}

				// With double buffering, the frame is drawn into bufferGraphics here and the
				// canvas repaint only blits it; otherwise the repaint renders the frame directly.
				if (!paused)
				{
					needsPaint = true;
					if (doubleBuffer && bufferGraphics != null)
					{
						paint(bufferGraphics);
					}
					canvas.repaint();
					canvas.serviceRepaints();
				}

				long sleepTime = 100L;
				if (runningThreads == 0)
				{
					sleepTime = Math.max(0L - frameTime, 60L);

				}
				totalTime += frameTime;
				if (sleepTime > 0L)
				{
					FrameTimer.sleep(sleepTime);
				}

			}
			catch (Exception e)
			{
			}

			// Leaves when pause, resume or state 38 has replaced loopThread. The swallowed
			// exception above keeps one failed frame from ending the loop.
			if (loopThread != activeLoopThread)
			{
				break;
			}
		}

		activeLoopThread = null;
	}

	public static void paint(final Graphics pg)
	{
		try
		{
			synchronized (midlet)
			{
				// Called with the canvas Graphics while double buffered, this only copies the
				// finished back buffer, doubled when enabled; runLoop already drew the frame
				// through bufferGraphics.
				if (doubleBuffer && pg != bufferGraphics)
				{
					if (null != bufferImage)
					{
						if (doublePixel)
						{
							drawDoubled(pg, bufferImage.getWidth(), bufferImage.getHeight());
						}
						else
						{
							pg.drawImage(bufferImage, 0, 0, 0);
						}
					}
				}
				else if (!needsPaint)
				{
					// Nothing new has been ticked since the last rendered frame.
					return;
				}
				else
				{
					// Wrong orientation: show the wrapped notice text instead of the game
					if ((GameMenu.currentState > 5)
							&& (("landscape".equals(AppRuntime.screenMode) && isPortrait()) || "portrait"
									.equals(AppRuntime.screenMode)
									&& !isPortrait()))
					{
						// Sound stops and a GameMenu refresh is flagged while the notice is shown.
						AudioController.stop();
						GameMenu.refreshPending = true;
						if (wrappedLines == null)
						{
							if (null != bufferImage)
							{
								clipWidth = bufferImage.getWidth();
								clipHeight = bufferImage.getHeight();
							}
							else
							{
								clipWidth = canvas.getWidth();
								clipHeight = canvas.getHeight();
							}

							// Words are split on spaces (character 32).
							final String[] words = Formatter.splitWords(Strings.getString(570360270), 32);
							int currentWidth = 0;
							int currentWord = 0;

							final StringBuffer buffer = new StringBuffer();
							final Vector vector = new Vector();
							while (currentWord < words.length)
							{
								// Greedy wrap to 90% of the width, counting each word plus one
								// space. A line's first word is taken even when it is wider.
								while ((currentWidth < (clipWidth * 9) / 10)
										&& currentWord < words.length)
								{
									currentWidth += ((pg.getFont().substringWidth(words[currentWord],
											0, words[currentWord].length())
											+ pg.getFont().substringWidth(" ", 0,
											" ".length())));
									if (currentWidth < clipWidth * 9 / 10 || buffer.length() <= 1)
									{
										buffer.append(words[currentWord]);
										buffer.append(" ");
										currentWord++;
									}
								}
								vector.addElement(buffer.toString());
								currentWidth = 0;
								// Keeps the last character, the trailing space, so a new line
								// starts at length 1. The buffer.length() <= 1 test treats that as
								// empty.
								buffer.delete(0, buffer.length() - 1);
							}
							wrappedLines = Formatter.toArray(vector);
						}

						pg.setClip(0, 0, clipWidth, clipHeight);
						pg.setColor(0);
						pg.fillRect(0, 0, clipWidth, clipHeight);
						pg.setColor(0xffffff);
						// Lines are centred horizontally and spaced two font heights apart around
						// mid-height. lc starts at l / 2 and drops by one per line, so with three
						// lines the offsets from centre are -2, 0 and +2 font heights.
						for (int i = 0, l = wrappedLines.length, lc = l / 2; i < l; i++, lc--)
						{
							pg.drawString(wrappedLines[i], clipWidth >> 1,
									(clipHeight >> 1) - ((pg.getFont().getHeight() * lc) << 1),
											Graphics.TOP | Graphics.HCENTER);
						}
						return;
					}
					// The backdrop is cleared and redrawn only when redrawNeeded is set, for
					// example by pause, not on every frame.
					if (redrawNeeded)
					{
						Painter.clearScreen(pg);
						Painter.drawBackdrop(pg);
						redrawNeeded = false;
					}
					GameMenu.paint(pg);
					SoftKeys.paintLabels(pg);
					if (repaintRequested)
					{
						Painter.clearScreen(pg);
						Painter.drawBackdrop(pg);
					}
				}
				needsPaint = false;
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * While currentState is 2 to 5, or when already paused, only repaintRequested changes. With
	 * suspend, as from pauseApp, the loop thread is released, paused is set and audio stops.
	 * Without it, as for idle gaps and the wrong orientation, only the game's own pause is
	 * requested and the loop keeps running.
	 */
	protected static void pause(final boolean suspend)
	{
		if (!paused && GameMenu.currentState != 3
				&& GameMenu.currentState != 2
				&& GameMenu.currentState != 5
				&& GameMenu.currentState != 4)
		{
			if (suspend)
			{
				loopThread = null;
				paused = Strings.loadPaused = true;
				AudioController.stop();
			}
			GameCore.pauseRequested = true;
			SoftKeys.releaseKeys(-1);
			redrawNeeded = true;
		}
		repaintRequested = true;
	}

	/**
	 * Does nothing while running. Otherwise it restarts timing from now and starts a new loop
	 * thread on the canvas, which waits in runLoop until any previous loop has left.
	 */
	protected static void resume()
	{
		if (paused)
		{
			paused = Strings.loadPaused = false;
			lastFrameTime = System.currentTimeMillis();
			frameDelta = 1000L;
			loopThread = new Thread(canvas);
			loopThread.start();
		}
	}

	/**
	 * A missing property gives defaultValue; a present one is trimmed.
	 */
	public static String getProperty(final String key, final String defaultValue)
	{
		final String value = midlet.getAppProperty(key);
		return (value == null) ? defaultValue : value.trim();
	}

	/**
	 * Stores the request for AOEasian.run, then starts it on a new thread in slot id, so id must
	 * be 0 to 5.
	 */
	public static void startRequest(final int id, final Object[] args)
	{
		requestType = id;
		requestArgs = args;

		threads[id] = new Thread(midlet);
		threads[id].start();
	}

	public static boolean isPortrait()
	{
		if (canvas.getWidth() < canvas.getHeight())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Doubles in two passes of clipped draws. Each source column j goes through two-pixel-wide
	 * clips with the image shifted so it lands on columns 2j and 2j+1 of doubledBuffer; rows are
	 * then doubled the same way onto pg. Example: column 3 reaches x 6 from the clip at x 5 with
	 * the image at 3, and x 7 from the clip at x 7 with the image at 4.
	 */
	private static void drawDoubled(final Graphics pg, final int width, final int height)
	{
		// Column 0 is drawn alone, since the loop's first clip begins at x 1.
		doubledGraphics.setClip(0, 0, 1, height);
		doubledGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0, x = 1; i < width; i++, x += 2)
		{
			doubledGraphics.setClip(x, 0, 2, height);
			doubledGraphics.drawImage(bufferImage, i + 1, 0, Graphics.TOP | Graphics.LEFT);
		}
		doubledGraphics.setClip(((width - 1) << 1), 0, 2, height);
		doubledGraphics.drawImage(bufferImage, width, 0, Graphics.TOP | Graphics.LEFT);
		doubledGraphics.drawImage(bufferImage, width - 1, 0, Graphics.TOP | Graphics.LEFT);

		pg.setClip(0, 0, width << 1, 1);
		pg.drawImage(doubledBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0, y = 1; i < (height << 1); i++, y += 2)
		{
			pg.setClip(0, y, width << 1, 2);
			pg.drawImage(doubledBuffer, 0, i + 1, Graphics.TOP | Graphics.LEFT);
		}
		pg.setClip(0, ((height - 1) << 1), width << 1, 2);
		pg.drawImage(doubledBuffer, 0, height, Graphics.TOP | Graphics.LEFT);
		pg.drawImage(doubledBuffer, 0, height - 1, Graphics.TOP | Graphics.LEFT);

	}

}
