import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas; it hands painting, keys, size and visibility to AppRuntime and runs
 * AppRuntime's main loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public GameCanvas() {
		// The whole display is used; GameScreen draws its own bars.
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		AppRuntime.paint(g);
	}

	public void keyPressed(int key) {
		// Devices that never send keyReleased get one simulated by runLoop.
		if (SoftKeys.simulateKeyRelease) {
			SoftKeys.pendingReleaseKey = key;
			// The press time lets runLoop decide when to simulate the release.
			SoftKeys.keyPressTime = System.currentTimeMillis();
		}
		if (SoftKeys.handleC6620Keys) {
			SoftKeys.pressCount++;
			SoftKeys.lastPressTime = System.currentTimeMillis();
		}
		SoftKeys.handleKey(key, true);
	}

	public void keyReleased(int key) {
		// A real release cancels the simulated one and the press count.
		SoftKeys.pendingReleaseKey = 0;
		SoftKeys.pressCount = 0;
		SoftKeys.handleKey(key, false);
	}

	protected void sizeChanged(int w, int h) {
		AppRuntime.onSizeChanged(w, h);
	}

	protected void hideNotify() {
		// While ignoreNotify is set, the canvas being hidden does not pause the game.
		if (!AppRuntime.ignoreNotify) {
			AppRuntime.pause(true);
		}
	}

	protected void showNotify() {
		if (!AppRuntime.ignoreNotify) {
			AppRuntime.resume();
		}
	}

	public void run() {
		AppRuntime.runLoop();
	}
}
