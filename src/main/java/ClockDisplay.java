/*
 * Countdown clock drawn at the top centre of the screen. setTime clamps to zero, stores the
 * remaining milliseconds and formats them as m:ss. start shows the clock and addTime moves it by a
 * delta. save and load keep remaining and then visible, in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class ClockDisplay implements GameData
{

	boolean visible = false;

	int remaining;

	private String timeText;

	static Background textRenderer;

	private void setTime(int remainingMs)
	{
		if (remainingMs < 0)
		{
			remainingMs = 0;
		}

		// Below ten seconds the clock blinks
		if (remainingMs >= 10000 || (remainingMs / 200) % 2 != 0)
		{
			// Under ten seconds the text alternates every 200 ms: 9100 gives 45 (odd, shown) and
			// 9300 gives 46 (even, blank). 75300 ms shows 1:15.
			int totalSeconds = remainingMs / 1000;
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;
			String timeString = minutes + ":";
			if (seconds < 10)
			{
				timeString += "0";
			}

			timeString += seconds;
			timeText = timeString;
		}
		else
		{
			timeText = "";
		}

		remaining = remainingMs;
	}

	public final void addTime(int deltaMs)
	{
		setTime(remaining + deltaMs);
	}

	public final void render(Graphics g)
	{
		if (visible)
		{
			textRenderer.drawText(g, new StringBuffer(timeText), AppRuntime.halfWidth, 7);
		}
	}

	public final void start(int initialMs)
	{
		setTime(initialMs);
		visible = true;
	}

	public final void save(DataOutputStream out) throws IOException
	{
		out.writeInt(remaining);
		out.writeBoolean(visible);
	}

	public final void load(DataInputStream in) throws IOException
	{
		setTime(in.readInt());
		visible = in.readBoolean();
	}

}
