import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Countdown clock drawn as m:ss, stored in milliseconds.
 */
final class ClockDisplay implements GameData
{

	boolean visible = false;

	int elapsed;

	private String timeText;

	static Background textRenderer;

	private void setTime(int elapsedMs)
	{
		// Negative time is clamped to 0 so the text never shows a minus sign.
		if (elapsedMs < 0)
		{
			elapsedMs = 0;
		}

		// Below ten seconds the clock blinks
		if (elapsedMs >= 10000 || (elapsedMs / 200) % 2 != 0)
		{
			int totalSeconds = elapsedMs / 1000;
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;
			// 75000 ms gives 1:15; 65000 ms gives 1:05 thanks to the zero padding.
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

		elapsed = elapsedMs;
	}

	public final void addTime(int deltaMs)
	{
		setTime(elapsed + deltaMs);
	}

	public final void render(javax.microedition.lcdui.Graphics g)
	{
		if (visible)
		{
			textRenderer.drawText(g, new StringBuffer(timeText), AppRuntime.halfWidth, 7);
		}
	}

	public final void start(int initialElapsedMs)
	{
		setTime(initialElapsedMs);
		visible = true;
	}

	/**
	 * load must read the same fields in the same order: int first, then boolean.
	 */
	public final void save(java.io.DataOutputStream out) throws IOException
	{
		out.writeInt(elapsed);
		out.writeBoolean(visible);
	}

	public final void load(java.io.DataInputStream in) throws IOException
	{
		setTime(in.readInt());
		visible = in.readBoolean();
	}

}
