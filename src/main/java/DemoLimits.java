/**
 * Enforces demo restrictions read from application properties: a count of plays kept as one byte
 * in record store 2, and a play time limit. runState builds the text screens for states 27, 31, 32
 * and 33 and returns the state it entered, or 0. update tracks elapsed play time and key presses
 * and returns the next state, or 0.
 */
public final class DemoLimits
{

	public static String upgradePrompt;

	public static String unavailableText;

	private static String demoUrl;

	public static String infoText;

	public static int gameLimit;

	private static int playsLeft;

	private static int playLimit;

	private static int timeLimit;

	public static String playExpiredText;

	public static String currentText;

	private static int elapsedTime;

	private static boolean playWarningShown = false;

	public static String pendingText;

	public static String timeExpiredPrompt;

	private static boolean wapType2 = false;

	/**
	 * State 27 spends one play, at most once while the app runs, then goes to 33 when plays are
	 * used up and to 31, the info screen, otherwise. 33 copies currentText into pendingText and
	 * shows it as 32. Example: with limit 3 and one play left, 27 stores 0 and still shows 31; the
	 * next launch reads 0 and shows the expired text.
	 */
	public static int runState(int state)
	{

		if (state != 27)
		{
			if (state != 31)
			{
				if (state != 32)
				{
					if (state == 33)
					{
						pendingText = currentText;
						return runState(32);
					}
				}
				else
				{
					wapType2 = "2".equals(AppRuntime.wapType);
					TextBox.show(pendingText, null, GameMenu.display, 0, GameMenu.textTop, GameMenu.textWidth, GameMenu.textHeight);
					SoftKeys.setLabels(3);
					return 32;
				}
			}
			else
			{
				final Object args[] = {infoText, "|", "\n"};

				// The "|" separators in the info text become newlines, then the play and time
				// messages fill its two placeholders.
				String text = Formatter.replaceAll((String) args[0], (String) args[1], (String) args[2]);

				String msg = "";

				String msg2 = "";
				if (playLimit > 0)
				{
					msg = Formatter.replaceArgs(Strings.getString(570360376), new String[]
					{
							String.valueOf(playsLeft)
					});
				}
				if (timeLimit > 0)
				{
					// Seconds left; for example, a limit of 120000 with 45500 elapsed gives 74.
					msg2 = Formatter.replaceArgs(Strings.getString(570360143), new String[]
					{
							String.valueOf((timeLimit - elapsedTime) / 1000)
					});
				}
				text = Formatter.replaceArgs(text, new String[]
				{
						msg, msg2
				});
				TextBox.show(text, null, GameMenu.display, 0, GameMenu.textTop, GameMenu.textWidth, GameMenu.textHeight);
				SoftKeys.setLabels(3);
				return 31;
			}
		}
		else
		{
			if (!playWarningShown && playsLeft > 0)
			{
				// The decrement is saved at once, so quitting mid-play still uses up the play.
				Flags.writeRecord(2, 1, new byte[]
				{
					(byte) --playsLeft
				});
				playWarningShown = true;
			}
			if (isPlayLimitReached())
			{
				currentText = playExpiredText;
				return runState(33);
			}
			return runState(31);
		}
		return 0;
	}

	public static void loadProperties()
	{
		demoUrl = AppRuntime.getProperty("Glu-Demo-URL", null);
		GameMenu.slots[3] = AppRuntime.getProperty("Glu-Demo-Menu", Strings.getString(570360375));

		playLimit = Integer.parseInt(AppRuntime.getProperty("Glu-Demo-Play-Limit", "0"));
		timeLimit = Integer.parseInt(AppRuntime.getProperty("Glu-Demo-Time-Limit", "0"));
		gameLimit = Integer.parseInt(AppRuntime.getProperty("Glu-Demo-Game-Limit", "0"));
		infoText = AppRuntime.getProperty("Glu-Demo-Info-Text", Strings.getString(570360150));
		playExpiredText = AppRuntime.getProperty("Glu-Demo-Play-Exp", Strings.getString(570360426));
		timeExpiredPrompt = AppRuntime.getProperty("Glu-Demo-Time-Exp-Prompt", Strings.getString(570360229));
		upgradePrompt = AppRuntime.getProperty("Glu-Demo-Upgrade-Prompt", Strings.getString(570360498));
		unavailableText = AppRuntime.getProperty("Glu-Demo-Unavailable-Text", Strings.getString(570360422));
	}

	public static void loadPlaysLeft()
	{
		if (Flags.hasRecords(2))
		{
			// Only the first byte of record 1 is read.
			playsLeft = Flags.readRecord(2, 1)[0];
		}
		else
		{
			// Without a saved record, the full playLimit is available.
			playsLeft = playLimit;
		}
	}

	public static boolean isPlayLimitReached()
	{
		// Once this run has spent a play it reports false, so the play in progress is not counted
		// as expired.
		if (playLimit > 0 && playsLeft <= 0 && !playWarningShown)
		{
			currentText = playExpiredText;
			return true;
		}
		return false;
	}

	public static int update(int deltaMs)
	{
		// run is 1 when input 16 or 1 << 22 is pressed.
		int run = (!SoftKeys.isPressed(16) && !SoftKeys.isPressed(1 << 22)) ? 0 : 1;
		if (GameMenu.currentState >= 100 && GameCore.state >= 102)
		{
			if (timeLimit > 0)
			{
				elapsedTime += deltaMs;
				// Expiry is held back while any background request thread is running.
				boolean expireFlag = (AppRuntime.runningThreads == 0) && (elapsedTime > timeLimit);

				if (expireFlag)
				{
					currentText = timeExpiredPrompt;
				}

				if (expireFlag)
				{
					currentText = timeExpiredPrompt;
					return 33;
				}
			}
		}
		else
		{
			// On the demo screens a press moves on. 31 stops audio and enters 100. 32 sets the
			// title to the demo URL and enters 36 or 38, depending on whether the wap type was "2"
			// when 32 was shown. 33 goes to 32.
			switch (GameMenu.currentState)
			{
				case 31:
				{
					if (run != 0)
					{
						AudioController.stop();
						return 100;
					}
					break;
				}
				case 32:
				{
					if (run != 0)
					{
						GameMenu.activeTitle = demoUrl;
						return wapType2 ? 36 : 38;
					}
					break;
				}
				case 33:
				{
					if (run != 0)
					{
						return 32;
					}
					break;
				}
			}
		}
		return 0;
	}
}
