/*
 * A full-screen canvas whose thread, started by start and ended by stop, loops: update advances
 * the current screen, then, once ready is set and no frame is skipped, the screen is rendered,
 * flushed and paced to 70 ms. Input comes from getKeyStates merged with keyMask, which keyPressed
 * sets for soft keys and '0'; pollKeys throttles it while consumeKeys reads it at once. hideNotify
 * and showNotify pause and resume the match and remote screens and the music.
 */
package unnamed;

import com.solvitec.midp.cannonball.Cannonball;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs the game loop on its own thread. state picks the screen that updates and renders: 0 is
 * startup, 21–25 go to matchScreen, 31–35 go to remoteGame, and every other value goes to
 * menuScreen.
 */
public final class GameView extends GameCanvas implements Runnable {
	private volatile Thread gameThread;
	public final Graphics graphics;
	private volatile boolean running;
	private int keyMask;
	private byte pollCount;
	public byte state;
	public boolean hidden;
	private byte startupStep;
	private int blinkCounter;
	private long lastFrameTime;
	public boolean skipFrame;
	public boolean ready;
	public MenuScreen menuScreen;
	public MatchScreen matchScreen;
	public RemoteGame remoteGame;

	public GameView() {
		super(false);
		ImageBank.getInstance().loadLogo();
		setFullScreenMode(true);
		graphics = getGraphics();
	}

	/**
	 * Exceptions are caught per iteration so one failed frame does not end the loop; the
	 * application exits only after running is cleared.
	 */
	public final void run() {
		try {
			state = 0;
			startupStep = 0;
			while (running) {
				try {
					update();
					if (ready) {
						if (!skipFrame) {
							render();
							flushGraphics();
							// Pacing example: 30 ms spent since the last frame gives a 40 ms wait;
							// the synchronized block is required to call wait on this.
							long elapsed = System.currentTimeMillis() - lastFrameTime;
							// outside the startup states, frames are held to at least 70 ms
							if (state > 1) {
								if (elapsed < 70L) {
									synchronized (this) {
										wait(70L - elapsed);
									}
								} else {
									Thread.yield();
								}
							}
							lastFrameTime = System.currentTimeMillis();
						} else {
							// A skipped frame is neither drawn nor paced, and lastFrameTime keeps
							// its old value.
							skipFrame = false;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Cannonball.instance.exit();
	}

	private void update() {
		switch (state) {
		case 0:
			advanceStartup();
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			matchScreen.tick();
			break;
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			remoteGame.update();
			break;
		default:
			menuScreen.update();
			break;
		}
	}

	private void render() {
		switch (state) {
		case 0:
			drawSplash();
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			matchScreen.render();
			break;
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			remoteGame.draw();
			break;
		default:
			menuScreen.render();
			break;
		}
	}

	public final boolean isLeftPressed(int keys) {
		if ((keys & LEFT_PRESSED) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isRightPressed(int keys) {
		if ((keys & RIGHT_PRESSED) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isLeftSoftKeyPressed(int keys) {
		if ((keys & 8) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isRightSoftKeyPressed(int keys) {
		if ((keys & 16) != 0) {
			return true;
		}
		return false;
	}

	public final void clearKeys() {
		getKeyStates();
		keyMask = 0;
	}

	/**
	 * Takes two calls: the first only moves startupStep to 1 so the logo gets drawn; the second
	 * loads text, the menu and images, moves to state 1 and skips that frame's render.
	 * getKeyStates discards keys latched during startup.
	 */
	private void advanceStartup() {
		System.out.println(startupStep);
		getKeyStates();
		if (startupStep == 0) {
			startupStep++;
		} else {
			try {
				UiText.load();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			menuScreen = new MenuScreen(this);
			ImageBank.getInstance().loadBeginEnd();
			state = 1;
			skipFrame = true;
		}
		ready = true;
	}

	private void drawSplash() {
		if (startupStep >= 1) {
			graphics.drawImage(ImageBank.getInstance().logo, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Throttles input: after a reset the next five calls return 0 and the sixth returns the keys;
	 * if any are down the count restarts, so a held key registers about every sixth call. keyMask
	 * is always cleared, dropping soft-key presses seen while throttled.
	 */
	public final int pollKeys() {
		int keys = getKeyStates() | keyMask;
		if (pollCount == 5) {
			if (keys != 0) {
				pollCount = 0;
			}
		} else {
			pollCount++;
			keys = 0;
		}
		keyMask = 0;
		return keys;
	}

	/**
	 * Reads without throttling and restarts the pollKeys count.
	 */
	public final int consumeKeys() {
		int keys = getKeyStates() | keyMask;
		pollCount = 0;
		keyMask = 0;
		return keys;
	}

	/**
	 * keyMask holds only the latest press, and any other key clears it, until a poll reads it.
	 */
	public final void keyPressed(int keyCode) {
		// soft keys and the '0' key are mapped onto extra bits of the key state
		switch (keyCode) {
		case -7:
			keyMask = 16;
			break;
		case -6:
			keyMask = 8;
			break;
		case KEY_NUM0:
			keyMask = 4096;
			break;
		default:
			keyMask = 0;
			break;
		}
	}

	public final void discardKeys() {
		pollKeys();
	}

	public final void hideNotify() {
		MusicPlayer.getInstance().shutdown();
		hidden = true;
		if (matchScreen != null) {
			matchScreen.paused = true;
		}
		if (remoteGame != null) {
			remoteGame.pausePending = true;
		}
	}

	public final void showNotify() {
		hidden = false;
		// Resumes only with music on and outside startup and states 23, 24, 25, 33, 34 and
		// 35. Only this path restarts the music.
		if (SaveData.getInstance().musicOn && state > 1 && state != 23 && state != 25 && state != 33 && state != 35
				&& state != 24 && state != 34) {
			if (matchScreen != null) {
				matchScreen.paused = false;
			}
			if (remoteGame != null) {
				remoteGame.pausePending = false;
			}
			MusicPlayer.getInstance().playIntro();
		}
		// These states unpause even with music off.
		if (state == 25 || state == 21 || state == 35 || state == 31) {
			if (matchScreen != null) {
				matchScreen.paused = false;
			}
			if (remoteGame != null) {
				remoteGame.pausePending = false;
			}
		}
		// Discards keys latched while hidden and any pending soft-key bit.
		getKeyStates();
		keyMask = 0;
	}

	/**
	 * Closes the remote link, persists SaveData, then stops the server, the scanner and the music
	 * player.
	 */
	public final void releaseResources() {
		if (remoteGame != null) {
			remoteGame.disconnect();
		}
		SaveData.getInstance().persist();
		if (Keys.server != null) {
			Keys.server.close();
		}
		if (Keys.scanner != null) {
			Keys.scanner.stopScan();
		}
		MusicPlayer.getInstance().closePlayer();
	}

	/**
	 * Splits the resource on CRLF into count entries read as ISO8859-1; the last entry runs to the
	 * next CRLF or to the end. Text a, CRLF, b, CRLF, c with count 3 gives a, b, c. With fewer
	 * lines than count, substring fails and the remaining entries stay null.
	 */
	public static final String[] readLines(String resourceName, int count) {
		String[] lines = new String[count];
		int lineIndex = 0;
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(resourceName));
		try {
			byte[] bytes = new byte[stream.available()];
			stream.readFully(bytes);
			String text = new String(bytes, "ISO8859-1");
			for (; lineIndex < lines.length - 1; lineIndex++) {
				int end = text.indexOf("\r\n");
				lines[lineIndex] = text.substring(0, end);
				text = text.substring(end + 2);
			}
			int end;
			if ((end = text.indexOf("\r\n")) > 0) {
				lines[lineIndex] = text.substring(0, end);
			} else {
				lines[lineIndex] = text;
			}
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lines;
	}

	public final void start() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
		lastFrameTime = System.currentTimeMillis();
	}

	public final void stop() {
		running = false;
	}

	public final void resetBlink() {
		blinkCounter = 0;
	}

	/**
	 * Ten-call cycle: calls 1 to 5 return true, calls 6 to 10 return false, and the tenth call
	 * resets the counter.
	 */
	public final boolean tickBlink() {
		blinkCounter++;
		if (blinkCounter <= 5) {
			return true;
		}
		if (blinkCounter == 10) {
			resetBlink();
		}
		return false;
	}

	/**
	 * Draws soft-key labels at the bottom corners; NO_INDEX leaves that side empty.
	 */
	public final void drawHud(int leftIndex, int rightIndex) {
		if (leftIndex != ImageBank.NO_INDEX) {
			graphics.drawImage(ImageBank.getInstance().subButtons[leftIndex], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightIndex != ImageBank.NO_INDEX) {
			graphics.drawImage(ImageBank.getInstance().subButtons[rightIndex], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
