import java.util.Random;

public final class FrameTimer {
	private static final Random random = new Random();

	/** The frame delay asked for by GameMenu.initMenus, in milliseconds; nothing reads it yet. */
	public static long delay;

	public static void sleep(long ms) {
		try {
			// An interrupt only ends the sleep early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A random int from 0 to n inclusive. */
	public static int randomInt(int n) {
		// >>> 1 clears the sign bit, so the remainder lies from 0 to n; n + 1 must be positive.
		return (random.nextInt() >>> 1) % (n + 1);
	}

	public static void setDelay(long ms) {
		delay = ms;
	}
}
