/*
 * Runs a two-device match over a Bluetooth L2CAP link in lock step, with one side acting as host
 * and the other as client. Each frame, update dispatches on owner.state (31 lobby, 32 loading, 33
 * match, 34 round end, 35 options) and draw renders the matching screen. The host reads the
 * client's key packet, simulates only when localSeq equals remoteSeq, then sends its whole state
 * and bumps localSeq. The client reads that state, repeats the same message and round logic on it,
 * bumps remoteSeq and sends its own keys back. When no matching packet arrives, a wall-clock timer
 * shows a wait box after 3 seconds and disconnects after 15, and once running is false a waiting
 * screen only offers a way back to the menu.
 */
package unnamed;

import com.solvitec.midp.cannonball.Cannonball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Graphics;

public final class RemoteGame {
	/**
	 * The screen this game draws into; its state, ready, hidden and skipFrame fields and its key
	 * methods drive every update method here.
	 */
	private final GameView owner;
	/**
	 * Captured from owner once at construction; every draw method in this class paints through
	 * this reference.
	 */
	private final Graphics graphics;

	/**
	 * Refreshed from owner.tickBlink() on synced lobby, options and level-list frames; drawLobby
	 * and drawLabel read it to flash cursors and arrows.
	 */
	private boolean blink;
	/**
	 * Points in the current round, 0 to 7. On the host they grow in updateBalls; on the client
	 * they are overwritten from each state packet with the sides swapped.
	 */
	private int leftScore;
	private int rightScore;
	/**
	 * Rounds won in this match; compared against winsNeeded by isMatchOver, drawScores and the
	 * round-end screens.
	 */
	private int leftWins;
	private int rightWins;
	/**
	 * Picks which half of every update method runs: the host simulates and sends state, the client
	 * mirrors and sends keys.
	 */
	private boolean isServer;
	/**
	 * True when the host's side picks the level in the lobby, false when the client's side does.
	 * The round-end screen hands it to the match winner, and resetMatch reads it to choose who
	 * serves first.
	 */
	private boolean ready;
	/**
	 * Only its length is read, bounding selectedLevel to 0..9 when it wraps.
	 */
	private int[] slots;
	/**
	 * Null after disconnect; sendBytes and receiveBytes check it before each use.
	 */
	private L2CAPConnection connection;
	/**
	 * Wall-clock milliseconds when the current run of unsynced frames began; reset to 0 on every
	 * synced frame.
	 */
	private long startTime;
	private long elapsedSeconds;
	/**
	 * Loading stage, set to 0 when the lobby ends and advanced once per synced loading frame;
	 * drawLoading turns it into the progress bar.
	 */
	private int step;
	private boolean inSettings;
	private int menuIndex;
	/**
	 * Consecutive frames without a matching packet. Its first increment stamps startTime, and
	 * update only measures elapsed time while it is above 0.
	 */
	private int waitFrames;
	/**
	 * Level index 0..9. Level 9 needs three round wins and allows rounds up to 4; all others need
	 * two and stop at round 2.
	 */
	private int selectedLevel;
	/**
	 * The host's own keys, latched at the end of a synced frame and acted on in the next synced
	 * frame.
	 */
	private int keysDown;
	private int round;
	/**
	 * Set when time runs out on a tie. While it stays set the timer is not ticked and the first
	 * side to lead wins the round.
	 */
	private boolean roundEnded;
	/**
	 * Number of balls, counted from index 0, that updateBalls moves; resetRound sets it to 1 and
	 * item kinds 1 and 2 raise it.
	 */
	private int activeCount;
	private int winsNeeded;
	private boolean roundOver;
	/**
	 * Frames the current centre message has been shown. Each message advances once this passes 15.
	 */
	private int countdown;
	/**
	 * Round time limit, set only on the host from SaveData. updateTimer does nothing unless it is
	 * above 0, and drawScores shows unlimit when it is negative.
	 */
	private int startValue;
	/**
	 * Round clock in the same units as startValue. It counts down on the host and reaches the
	 * client through the score packet.
	 */
	private int timer;
	/**
	 * Chooses which cannon resetRound attaches the ball to, then toggles, so serves alternate
	 * between points.
	 */
	private boolean flip;
	/**
	 * Centre-screen message. It is compared by equals against the GameData strings to drive the
	 * round flow, and null means play is running.
	 */
	private String currentMessage;
	/**
	 * Lock-step counters. The host sends localSeq and reads the client's remoteSeq; the client
	 * reads the host's localSeq and sends remoteSeq. A frame proceeds only when they are equal.
	 */
	private int localSeq;
	private int remoteSeq;
	private int cursorA;
	private int cursorB;
	private boolean readyA;
	private boolean readyB;
	/**
	 * Mirrors the flag the peer sends each frame (hidden, pausePending or in a dialog or options);
	 * while set, simulation and menu input halt and music is stopped.
	 */
	private boolean paused;
	/**
	 * On the host, the client's keys read from its packet; on the client, its own keys latched for
	 * the next frame and sent to the host.
	 */
	private int remoteKeys;
	/**
	 * Set by the host when its left side scores and sent once with the next match packet, then
	 * cleared; the client vibrates on it if vibration is enabled.
	 */
	private boolean dirty;
	/**
	 * 1 on the frame an item is picked up, else 0; sent to the client in the match packet.
	 */
	private int hitFlag;
	private int optionIndex;
	/**
	 * Half-height of the options panel, 0..60. The panel accepts input only above 59 and hands
	 * back to the match at 0.
	 */
	private int slideY;
	/**
	 * Added to slideY each animating frame: +20 opens the panel, -20 closes it.
	 */
	private int slideSpeed;
	/**
	 * True while a quit or leave confirmation box is up in the lobby or options. The host reports
	 * it to the client as part of its paused flag in the lobby.
	 */
	private boolean dialogOpen;
	/**
	 * Highlight animation in drawSlider. slideX holds the bar's last drawn y and slideLabelY its
	 * last width, which are the starting points for the next slide.
	 */
	private boolean sliding;
	private int slideStep;
	private int slideX;
	private int slideLabelY;
	/**
	 * Cycles 0..5 inside drawSlider to swap the end-cap frames of the highlight bar.
	 */
	private int blinkFrame;
	/**
	 * Frames spent on the round-end screen. The host accepts the winner's confirm only after 40,
	 * and drawRoundEnd times the firecrackers from it.
	 */
	private int countdownFrame;
	/**
	 * Local pause. Set by key bit 0x8 in the match or by the app being hidden; cleared only by the
	 * resume keys, and sent to the peer as part of its paused flag.
	 */
	public boolean pausePending;
	private int tick;
	/**
	 * True from start until disconnect. When false, update and draw use the waiting screen only.
	 */
	private boolean running;

	/**
	 * Needs owner's graphics to exist already; the ten-entry slots array fixes the number of
	 * selectable levels.
	 */
	public RemoteGame(GameView owner) {
		this.owner = owner;
		graphics = owner.graphics;
		slots = new int[10];
	}

	/**
	 * Resets the session for one link. Host and client start one step apart in sequence numbers so
	 * the client's first key packet unlocks the host's first frame.
	 */
	public final void start(boolean host, L2CAPConnection c) {
		running = true;
		isServer = host;
		connection = c;
		waitFrames = 0;
		dialogOpen = false;
		startTime = -1L;
		elapsedSeconds = 0L;
		inSettings = false;
		paused = false;
		pausePending = false;
		ready = true;
		if (host) {
			// Only the host sets startValue and only the host runs updateTimer. The client's timer
			// comes from the host's packets.
			startValue = SaveData.VALUES[SaveData.getInstance().timeLimitIndex];
			// Host frame 0 waits for remoteSeq 0 from the client. After simulating it sends
			// localSeq 0, then moves to 1.
			localSeq = 0;
			remoteSeq = -1;
		} else {
			// The client starts unsynced until the host's first packet carries localSeq 0,
			// matching remoteSeq 0; then it advances remoteSeq to 1 and replies.
			localSeq = -1;
			remoteSeq = 0;
			// Primes the exchange: without this packet the host would never see remoteSeq 0 and
			// both sides would wait.
			sendInput();
		}
	}

	/**
	 * Runs one frame of the current screen, then checks how long the link has been silent. Over 3
	 * seconds the frame is marked ready so the loop keeps going while draw shows the wait box;
	 * over 15 seconds the link is closed.
	 */
	public final void update() {
		if (running) {
			switch (owner.state) {
			case 31:
				updateLobby();
				break;
			case 32:
				updateLoading();
				break;
			case 33:
				updateMatch();
				break;
			case 34:
				updateRoundEnd();
				break;
			case 35:
				updateOptions();
				break;
			}
			// elapsedSeconds is only recomputed while waiting; every synced frame zeroes it, so
			// the wait box vanishes as soon as packets resume.
			if (waitFrames > 0) {
				elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L;
				if (elapsedSeconds > 15L) {
					disconnect();
					owner.ready = true;
					return;
				}
				if (elapsedSeconds > 3L) {
					owner.ready = true;
					return;
				}
			}
		} else {
			updateWaiting();
		}
	}

	/**
	 * Draws the screen for owner.state. When the link has been silent for over 3 seconds, it
	 * paints a two-line wait box across the middle and clears owner.ready.
	 */
	public final void draw() {
		if (running) {
			switch (owner.state) {
			case 31:
				drawLobby();
				break;
			case 32:
				drawLoading();
				break;
			case 33:
				drawMatch();
				break;
			case 34:
				drawRoundEnd();
				break;
			case 35:
				drawOptions();
				break;
			}
			if (elapsedSeconds > 3L) {
				// Box height is two bold lines plus 20 px, centred on y 110. Anchors 33 and 17 are
				// Graphics BOTTOM|HCENTER and TOP|HCENTER, placing the two lines above and below y
				// 105..115.
				int boxH = (TextRenderer.getInstance().boldFont.getHeight() << 1) + 20;
				graphics.setColor(0);
				graphics.fillRect(0, 110 - (boxH >> 1), 176, boxH);
				graphics.setColor(0x60BF00);
				graphics.setFont(TextRenderer.getInstance().boldFont);
				graphics.drawString(GameData.getInstance().pleaseWaitText, 88, 105,
						33);
				graphics.setFont(TextRenderer.getInstance().plainFont);
				graphics.drawString(GameData.getInstance().waitingForPhoneText, 88, 115,
						17);
				owner.ready = false;
				return;
			}
		} else {
			drawWaiting();
		}
	}

	// Loads the match assets step by step, one step per synchronised frame.
	private void updateLoading() {
		// Both roles run the same six steps, so each device loads its own assets while the
		// exchange keeps them in step. Step starts at 0, which matches no case, so the first
		// synced frame only advances it to 1.
		if (isServer) {
			remoteKeys = 0;
			receiveInput();
			if (owner.ready)
				owner.ready = false;
			if (isSynced()) {
				// While this side is hidden or the peer reports a pause, step does not move but
				// packets keep flowing, so the other side waits at the same stage.
				if (!owner.hidden && !paused) {
					MusicPlayer.getInstance().shutdown();
					owner.consumeKeys();
					switch (step) {
					case 1:
						// Frees the lobby images and gives the garbage collector a moment before
						// the larger match images load in the next steps.
						ImageBank.getInstance().unloadBoard();
						try {
							System.gc();
							Thread.sleep(100);
						} catch (Exception exception) {
						}
						break;
					case 2:
						ImageBank.getInstance()
								.loadBackground(selectedLevel);
						try {
							Thread.sleep(100);
						} catch (Exception exception) {
						}
						break;
					case 3:
						ImageBank.getInstance().loadCannonBot();
						ImageBank.getInstance().loadBallAssets();
						break;
					case 4:
						ImageBank.getInstance().loadStadium();
						ImageBank.getInstance().loadItems();
						break;
					case 5:
						// Clears wins and round, sets the cannons and timer, then serves the first
						// ball. This must run after steps 2 to 4 have loaded the images the match
						// uses.
						resetMatch();
						setupRound();
						resetRound();
						break;
					case 6:
						if (SaveData.getInstance().musicOn)
							MusicPlayer.getInstance().playBackground();
						// Step 6 starts music if enabled and moves to the match; step then becomes
						// 7, which drawLoading shows as a full bar.
						owner.state = 33;
						owner.skipFrame = true;
						break;
					}
					step++;
				}
				// Common tail of every synced host frame. It sends the state for this frame, then
				// raises localSeq so the next frame waits for the client's reply. Keys pressed
				// during this frame are latched here for the next one.
				owner.ready = true;
				sendState();
				localSeq++;
				keysDown = owner.consumeKeys();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				// No matching packet yet: the frame is held and the first unsynced frame stamps
				// startTime for the timeout in update.
				owner.ready = false;
				if (waitFrames == 0)
					startTime = System.currentTimeMillis();
				waitFrames++;
			}
		} else {
			// receiveState overwrites localSeq with the host's number, so isSynced is true only
			// once the host has sent the frame this client expects.
			receiveState();
			if (owner.ready)
				owner.ready = false;
			if (isSynced()) {
				if (!owner.hidden && !paused) {
					MusicPlayer.getInstance().shutdown();
					owner.consumeKeys();
					switch (step) {
					case 1:
						ImageBank.getInstance().unloadBoard();
						try {
							System.gc();
							Thread.sleep(100);
						} catch (Exception exception) {
						}
						break;
					case 2:
						ImageBank.getInstance()
								.loadBackground(selectedLevel);
						try {
							Thread.sleep(100);
						} catch (Exception exception) {
						}
						break;
					case 3:
						ImageBank.getInstance().loadCannonBot();
						ImageBank.getInstance().loadBallAssets();
						break;
					case 4:
						ImageBank.getInstance().loadStadium();
						ImageBank.getInstance().loadItems();
						break;
					case 5:
						resetMatch();
						setupRound();
						resetRound();
						break;
					case 6:
						if (SaveData.getInstance().musicOn)
							MusicPlayer.getInstance().playBackground();
						owner.state = 33;
						owner.skipFrame = true;
						break;
					}
					step++;
				}
				owner.ready = true;
				// remoteSeq is raised before sending so the packet carries the number the host's
				// already advanced localSeq is waiting for.
				remoteSeq++;
				remoteKeys = owner.consumeKeys();
				sendInput();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0)
					startTime = System.currentTimeMillis();
				waitFrames++;
			}
		}
	}

	private void drawLoading() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(0xffffff);
		graphics.setFont(TextRenderer.getInstance().plainFont);
		graphics.drawString(UiText.loadingText, 88, 105, 33);
		// Bar width grows in sevenths of 156 px; at step 3 it is 3 * 156 / 7 = 66 px.
		int width = (step * 156) / 7;
		graphics.setColor(0);
		graphics.fillRect(10, 115, 156, 8);
		graphics.setColor(0xffffff);
		graphics.fillRect(11, 116, 154, 6);
		graphics.setColor(0xd48c6e);
		graphics.fillRect(12, 117, width, 4);
	}

	private void updateMatch() {
		// The host is the only side that simulates. Key bit 0x10 opens options, bit 0x8 pauses,
		// and otherwise, unless the peer is paused, the message flow or the play step runs.
		if (isServer) {
			remoteKeys = 0;
			receiveInput();
			if (owner.ready)
				owner.ready = false;
			if (isSynced()) {
				if (!owner.hidden) {
					if (!pausePending) {
						// Opens the options panel at slideY 1 growing by 20: it reaches 21, 41,
						// then 61 clamped to 60, after which it takes input. Music stops and the
						// state goes out as 35, which the peer reads as a pause.
						if ((keysDown & 0x10) != 0) {
							inSettings = false;
							dialogOpen = false;
							optionIndex = 0;
							slideY = 1;
							slideSpeed = 20;
							owner.state = 35;
							owner.skipFrame = true;
							MusicPlayer.getInstance().shutdown();
							owner.tickBlink();
						} else if ((keysDown & 0x8) != 0) {
							pausePending = true;
							MusicPlayer.getInstance().shutdown();
							owner.tickBlink();
						} else if (!paused) {
							// Each message stays up 17 frames: countdown counts 0 to 16 and the
							// message advances at 16. roundText leads to goText, then to play.
							// pointWonText awards the round to the left and pointLostText to the right.
							// timeUpText follows a timer of 0 and compares scores.
							if (currentMessage != null) {
								if (currentMessage
										.equals(GameData.getInstance().roundText)) {
									if (countdown > 15) {
										countdown = 0;
										currentMessage = GameData
												.getInstance().goText;
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().goText)) {
									if (countdown > 15) {
										countdown = 0;
										currentMessage = null;
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().pointWonText)) {
									if (countdown > 15) {
										leftWins++;
										roundEnded = false;
										roundOver = isMatchOver();
										currentMessage = null;
										// When the match is not yet won, the next round is
										// prepared at once and opens with roundText; otherwise
										// roundOver is handled on the next frame once the message
										// is cleared.
										if (!roundOver) {
											advanceRound();
											setupRound();
											resetRound();
										}
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().pointLostText)) {
									if (countdown > 15) {
										rightWins++;
										roundEnded = false;
										roundOver = isMatchOver();
										currentMessage = null;
										if (!roundOver) {
											advanceRound();
											setupRound();
											resetRound();
										}
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().timeUpText)) {
									if (countdown > 15) {
										if (leftScore > rightScore) {
											currentMessage = GameData
													.getInstance().pointWonText;
											countdown = 0;
										} else if (leftScore < rightScore) {
											currentMessage = GameData
													.getInstance().pointLostText;
											countdown = 0;
										} else {
											currentMessage = GameData
													.getInstance().suddenDeathText;
											countdown = 0;
											// On a tie after time runs out, roundEnded stays set
											// once suddenDeathText clears. Play then continues with the
											// timer no longer ticking, and the first point scored
											// picks the winner message at the roundEnded check.
											roundEnded = true;
										}
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().suddenDeathText)) {
									if (countdown > 15) {
										currentMessage = null;
									} else {
										countdown++;
									}
								}

							} else {
								// autoPlay stays true only when no message starts and the match is
								// not over. Only then are keys applied and the cannons, balls and
								// board stepped.
								boolean autoPlay = true;
								// Once the match is decided, the winner's count selects the
								// round-end screen. resetRound clears the field first, and both
								// ready flags are cleared for the confirm step there.
								if (roundOver) {
									if (leftWins >= winsNeeded) {
										resetRound();
										countdownFrame = 0;
										if (SaveData.getInstance().sfxOn) {
											MusicPlayer.getInstance();
										}
										owner.state = 34;
										owner.skipFrame = true;
										readyB = false;
										readyA = false;
									} else if (rightWins >= winsNeeded) {
										resetRound();
										countdownFrame = 0;
										if (SaveData.getInstance().sfxOn) {
											MusicPlayer.getInstance();
										}
										owner.state = 34;
										owner.skipFrame = true;
										readyB = false;
										readyA = false;
									}
									autoPlay = false;
								}
								if (roundEnded) {
									if (leftScore > rightScore) {
										currentMessage = GameData
												.getInstance().pointWonText;
										countdown = 0;
										autoPlay = false;
									} else if (leftScore < rightScore) {
										currentMessage = GameData
												.getInstance().pointLostText;
										countdown = 0;
										autoPlay = false;
									}
								} else {
									// The clock advances only outside sudden death. A timer at
									// exactly 0 takes priority over a 7-point score on the same
									// frame.
									updateTimer();
									if (isTimerExpired()) {
										currentMessage = GameData
												.getInstance().timeUpText;
										countdown = 0;
										autoPlay = false;
									} else if (leftScore >= 7) {
										currentMessage = GameData
												.getInstance().pointWonText;
										countdown = 0;
										autoPlay = false;
									} else if (rightScore >= 7) {
										currentMessage = GameData
												.getInstance().pointLostText;
										countdown = 0;
										autoPlay = false;
									}
								}
								if (autoPlay) {
									// Host keys drive pool directly. Client keys drive spare with
									// left and right and both aim directions swapped, because the
									// client draws the field mirrored.
									if ((keysDown & 0x4) != 0)
										GameData.getInstance().pool.slideLeft();
									if ((keysDown & 0x20) != 0)
										GameData.getInstance().pool.slideRight();
									if ((keysDown & 0x2) != 0)
										GameData.getInstance().pool.aimLeft();
									if ((keysDown & 0x40) != 0)
										GameData.getInstance().pool.aimRight();
									// Launch is called every frame the bit is held, and release on
									// every frame it is not.
									if ((keysDown & 0x100) != 0) {
										GameData.getInstance().pool.launch();
									} else {
										GameData.getInstance().pool.release();
									}
									if ((remoteKeys & 0x4) != 0)
										GameData.getInstance().spare.slideRight();
									if ((remoteKeys & 0x20) != 0)
										GameData.getInstance().spare.slideLeft();
									if ((remoteKeys & 0x2) != 0)
										GameData.getInstance().spare.aimRight();
									if ((remoteKeys & 0x40) != 0)
										GameData.getInstance().spare.aimLeft();
									if ((remoteKeys & 0x100) != 0) {
										GameData.getInstance().spare.launch();
									} else {
										GameData.getInstance().spare.release();
									}
									GameData.getInstance().pool.tick();
									GameData.getInstance().spare.tick();
									// Rounds 3 and 4 exist only on level 9 and use the shooter in
									// place of the item; those rounds also skip applyItem.
									if (round >= 3) {
										GameData.getInstance().shooter.update();
									} else {
										GameData.getInstance().item.update();
										applyItem();
									}
									// Balls move after the cannons tick, so a launch this frame is
									// seen at once. updateBalls may score a point and reset the
									// serve.
									updateBalls();
									GameData.getInstance().state.update();
								}
							}
						}
					} else if ((keysDown & 0x10) != 0) {
						// Resumes from a local pause. Music restarts only if it is enabled and the
						// peer is not paused.
						pausePending = false;
						if (SaveData.getInstance().musicOn && !paused)
							MusicPlayer.getInstance().playBackground();
					}
				} else {
					// Going to the background forces a local pause, which reaches the peer through
					// the next packet.
					pausePending = true;
				}
				// The match packet is sent even when nothing was simulated, so the client always
				// gets a fresh snapshot and the sequence advances.
				owner.ready = true;
				sendState();
				localSeq++;
				keysDown = owner.consumeKeys();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0)
					startTime = System.currentTimeMillis();
				waitFrames++;
			}
		} else {
			// The client uses remoteKeys, its own latched keys, for its local options and pause.
			// Its cannon moves only on the host, which gets these keys through sendInput.
			receiveState();
			if (owner.ready)
				owner.ready = false;
			if (isSynced()) {
				if (!owner.hidden) {
					if (!pausePending) {
						if ((remoteKeys & 0x10) != 0) {
							inSettings = false;
							dialogOpen = false;
							optionIndex = 0;
							slideY = 1;
							slideSpeed = 20;
							owner.state = 35;
							owner.skipFrame = true;
							MusicPlayer.getInstance().shutdown();
							owner.tickBlink();
						} else if ((remoteKeys & 0x8) != 0) {
							pausePending = true;
							MusicPlayer.getInstance().shutdown();
							owner.tickBlink();
						} else if (!paused) {
							if (currentMessage != null) {
								if (currentMessage
										.equals(GameData.getInstance().roundText)) {
									if (countdown > 15) {
										countdown = 0;
										currentMessage = GameData
												.getInstance().goText;
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().goText)) {
									if (countdown > 15) {
										countdown = 0;
										currentMessage = null;
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().pointWonText)) {
									if (countdown > 15) {
										roundEnded = false;
										leftWins++;
										roundOver = isMatchOver();
										currentMessage = null;
										if (!roundOver) {
											advanceRound();
											setupRound();
											resetRound();
										}
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().pointLostText)) {
									if (countdown > 15) {
										roundEnded = false;
										rightWins++;
										roundOver = isMatchOver();
										currentMessage = null;
										if (!roundOver) {
											advanceRound();
											setupRound();
											resetRound();
										}
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().timeUpText)) {
									if (countdown > 15) {
										if (leftScore > rightScore) {
											currentMessage = GameData
													.getInstance().pointWonText;
											countdown = 0;
										} else if (leftScore < rightScore) {
											currentMessage = GameData
													.getInstance().pointLostText;
											countdown = 0;
										} else {
											currentMessage = GameData
													.getInstance().suddenDeathText;
											countdown = 0;
											roundEnded = true;
										}
									} else {
										countdown++;
									}
								} else if (currentMessage
										.equals(GameData.getInstance().suddenDeathText)) {
									if (countdown > 15) {
										currentMessage = null;
									} else {
										countdown++;
									}
								}

							} else {
								// The client never simulates. It runs the same message and round
								// logic on the scores and timer it received, so both devices show
								// the same messages and win counts.
								if (roundOver) {
									if (leftWins >= winsNeeded) {
										resetRound();
										countdownFrame = 0;
										if (SaveData.getInstance().sfxOn) {
											MusicPlayer.getInstance();
										}
										owner.state = 34;
										owner.skipFrame = true;
										readyB = false;
										readyA = false;
									} else if (rightWins >= winsNeeded) {
										resetRound();
										countdownFrame = 0;
										if (SaveData.getInstance().sfxOn) {
											MusicPlayer.getInstance();
										}
										owner.state = 34;
										owner.skipFrame = true;
										readyB = false;
										readyA = false;
									}
								}
								if (roundEnded) {
									if (leftScore > rightScore) {
										currentMessage = GameData
												.getInstance().pointWonText;
										countdown = 0;
									} else if (leftScore < rightScore) {
										currentMessage = GameData
												.getInstance().pointLostText;
										countdown = 0;
									}
								} else if (isTimerExpired()) {
									currentMessage = GameData.getInstance().timeUpText;
									countdown = 0;
								} else if (leftScore >= 7) {
									currentMessage = GameData.getInstance().pointWonText;
									countdown = 0;
								} else if (rightScore >= 7) {
									currentMessage = GameData.getInstance().pointLostText;
									countdown = 0;
								}
							}
						}
					} else if ((remoteKeys & 0x10) != 0) {
						pausePending = false;
						if (SaveData.getInstance().musicOn && !paused)
							MusicPlayer.getInstance().playBackground();
					}
				} else {
					pausePending = true;
				}
				owner.ready = true;
				remoteSeq++;
				remoteKeys = owner.consumeKeys();
				sendInput();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0)
					startTime = System.currentTimeMillis();
				waitFrames++;
			}
		}
	}

	private void drawMatch() {
		graphics.setClip(0, 0, 176, 220);
		drawBackground();
		drawScores();
		// Host and client hold the same pieces under the same names, but the client draws each one
		// mirrored so its own cannon sits in the same place on its screen as the host's does on
		// the host's.
		if (isServer) {
			GameData.getInstance().state.draw(graphics);

			for (int i = 0; i < GameData.getInstance().balls.length; i++) {
				GameData.getInstance().balls[i].draw(graphics);
			}
			if (round >= 3) {
				GameData.getInstance().shooter.draw(graphics);
			} else {
				GameData.getInstance().item.draw(graphics);
			}
			GameData.getInstance().pool.draw(graphics);
			GameData.getInstance().spare.draw(graphics);
		} else {
			GameData.getInstance().state.drawMirrored(graphics);

			for (int i = 0; i < GameData.getInstance().balls.length; i++) {
				GameData.getInstance().balls[i].drawMirrored(graphics);
			}
			if (round >= 3) {
				GameData.getInstance().shooter.drawDisplay(graphics);
			} else {
				GameData.getInstance().item.drawMirrored(graphics);
			}
			GameData.getInstance().pool.drawMirrored(graphics);
			GameData.getInstance().spare.drawMirrored(graphics);
		}

		if (currentMessage != null) {
			TextRenderer.getInstance().style = 1;
			// roundText gets the 1-based round number appended, so round 0 shows as roundText plus
			// " 1".
			if (currentMessage.equals(GameData.getInstance().roundText)) {
				TextRenderer.getInstance().drawText(
						graphics,
						GameData.getInstance().roundText + UiText.space
								+ (round + 1), 88,
						110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
			} else {
				TextRenderer.getInstance().drawText(graphics, currentMessage, 88,
						110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
			}

		}

		// State 35 is skipped because drawOptions calls drawMatch as its backdrop and then draws
		// its own soft-key bar.
		if (running && owner.state != 35) {
			if (pausePending) {
				int boxH = TextRenderer.getInstance().boldFont.getHeight() + 10;
				graphics.setColor(0);
				graphics.fillRect(0, 110 - (boxH >> 1), 176, boxH);
				graphics.setFont(TextRenderer.getInstance().boldFont);
				graphics.setColor(0x60BF00);
				graphics.drawString("PAUSE", 88,
						110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
				owner.drawHud(ImageBank.NO_INDEX,
						ImageBank.INDEX_RESUME);
			} else {
				if (paused) {
					int boxH = TextRenderer.getInstance().boldFont.getHeight() + 10;
					graphics.setColor(0);
					graphics.fillRect(0, 110 - (boxH >> 1), 176, boxH);
					TextRenderer.getInstance().style = 1;
					TextRenderer.getInstance().drawText(graphics, GameData.getInstance().pleaseWaitText, 88,
							110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
				}

				owner.drawHud(ImageBank.INDEX_PAUSE, ImageBank.INDEX_OPTIONS);
			}
		}

	}

	/**
	 * Alternates between one and two spaces inside the arrows on each blink, so the arrows appear
	 * to pulse around the label.
	 */
	public final void drawLabel(Graphics g, String label, int y) {
		if(this.blink){
			TextRenderer.getInstance().drawText(g,
					"<  " + label + "  >",88, y, 17);
		}
		else {
			TextRenderer.getInstance().drawText(g,
					"< " + label + " >", 88, y, 17);
		}
	}

	/**
	 * Each device runs its own level list with its own keys: the host reads keysDown and the
	 * client reads remoteKeys, its own latched keys.
	 */
	private void updateLevelMenu() {

		int input;

		if (isServer) {
			input = keysDown;
		} else {
			input = remoteKeys;
		}

		// The left soft key leaves the list and returns to the options panel.
		if (owner.isLeftSoftKeyPressed(input)) {
			inSettings = false;
		}

		// Pages wrap at both ends: from the first page, left goes to the last one.
		if (owner.isLeftPressed(input)) {
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = UiText.categories.length - 1;
		}
		if (owner.isRightPressed(input)) {
			menuIndex++;
			if (menuIndex > UiText.categories.length - 1)
				menuIndex = 0;
		}

		blink = owner.tickBlink();

	}

	private void drawLevelMenu() {
		graphics.setClip(0, 0, 176, 220);

		graphics.setColor(0xd39400);
		graphics.drawLine(0, 0, 176, 0);
		graphics.drawLine(0, 1, 176, 1);
		graphics.drawLine(0, 219, 176, 219);
		graphics.drawLine(0, 220, 176, 220);

		graphics.drawRect(0, 2, 175, 216);

		graphics.setColor(0x655e77);

		graphics.fillRect(1, 3, 174, 215);

		TextRenderer.getInstance().style = 1;
		TextRenderer.getInstance().drawText(graphics, UiText.menuItems[3], 88,
				5, 17);
		TextRenderer.getInstance().style = 0;

		// For menuIndex 0 of three categories the label reads the first name followed by "(1/3)".
		int y = 60;
		drawLabel(
				graphics,
				UiText.categories[menuIndex] + "("
						+ (menuIndex + 1) + "/" + UiText.categories.length
						+ ")", 60);

		y += 20;

		for (int i = 0; i < UiText.categoryItems[menuIndex].length; i++) {
			TextRenderer.getInstance().drawText(graphics,
					UiText.categoryItems[menuIndex][i], 88,
					y, 17);
			y += 15;
		}
		owner.drawHud(ImageBank.INDEX_MENU, ImageBank.NO_INDEX);
	}

	private void drawScores() {
		int hundreds = 0;
		int tens = 0;
		// A negative time limit on the host, or a received -1 on the client, shows the unlimit
		// image instead of digits.
		if (startValue >= 0) {
			if (!isServer && timer < 0) {
				graphics.drawImage(ImageBank.getInstance().unlimit, 70, 2, 0);

			} else {
				// Splits the timer into three decimal digits, each a 13 px wide cell of the time
				// strip: 85 gives 0, 8 and 5 at x 68, 81 and 94.
				hundreds = timer / 100;
				tens = (timer - hundreds * 100) / 10;
				int units = timer - hundreds * 100 - tens * 10;

				graphics.drawRegion(ImageBank.getInstance().time,
						hundreds * 13, 0, 13, 15, 0, 68, 2, 0);
				graphics.drawRegion(ImageBank.getInstance().time, tens * 13,
						0, 13, 15, 0, 81, 2, 0);
				graphics.drawRegion(ImageBank.getInstance().time, units * 13,
						0, 13, 15, 0, 94, 2, 0);
			}
		} else {
			graphics.drawImage(ImageBank.getInstance().unlimit, 70, 2, 0);
		}
		int y = 20;

		int i;
		// Empty pips (7 - score) are drawn first, then filled ones, so the total is always 7 when
		// the score stays within 0..7.
		for (i = 0; i < 7 - leftScore; i++) {
			graphics.drawRegion(ImageBank.getInstance().score, 0, 0, 9, 14, 0,
					20 + i * 6, 2, 0);
			y += 6;
		}
		// Filled pips continue from the y where the empty ones ended, so the left column fills
		// from its lower end.
		for (i = 0; i < leftScore; i++) {
			graphics.drawRegion(ImageBank.getInstance().score, 9 + 9, 0,
					9, 14, 0, y, 2, 0);
			y += 6;
		}

		// The right column starts at y 156 and works upward, anchored by its right edge (anchor 24
		// is TOP|RIGHT).
		y = 156;
		for (i = 0; i < 7 - rightScore; i++) {
			graphics.drawRegion(ImageBank.getInstance().score, 9, 0, 9, 14, 0,
					y, 2, 24);
			y -= 6;
		}

		for (i = 0; i < rightScore; i++) {
			graphics.drawRegion(ImageBank.getInstance().score, 5 * 9, 0, 9,
					14, 0, y, 2, 24);
			y -= 6;
		}

		// Round-win markers stack upward from y 17 with BOTTOM|LEFT (36) and BOTTOM|RIGHT (40)
		// anchors. Won rounds use the top 5 px row of roundWin, and rounds still to win use the
		// row below.
		y = 17;

		for (i = 0; i < leftWins; i++) {
			graphics.drawRegion(ImageBank.getInstance().roundWin, 0, 0, 7, 5,
					0, 8, y, 36);
			y -= 6;
		}

		for (i = leftWins; i < winsNeeded; i++) {
			graphics.drawRegion(ImageBank.getInstance().roundWin, 0, 5, 7, 5,
					0, 8, y, 36);
			y -= 6;
		}

		y = 17;

		for (i = 0; i < rightWins; i++) {
			graphics.drawRegion(ImageBank.getInstance().roundWin, 0, 0, 7, 5,
					0, 168, y, 40);
			y -= 6;
		}

		for (i = rightWins; i < winsNeeded; i++) {
			graphics.drawRegion(ImageBank.getInstance().roundWin, 0, 5, 7, 5,
					0, 168, y, 40);
			y -= 6;
		}
	}

	private void updateLobby() {
		// The host owns all lobby choices. It applies its own keysDown to cursorA and the client's
		// remoteKeys to cursorB, and the level goes to whichever side ready names. The results
		// reach the client in the state packet.
		if (isServer) {
			remoteKeys = 0;
			receiveInput();
			if (owner.ready)
				owner.ready = false;

			if (isSynced()) {
				if (!owner.hidden) {
					// In the quit box, bit 8 closes the link and goes to the menu, and bit 16
					// dismisses the box and restarts the intro music if allowed.
					if (dialogOpen) {
						if ((keysDown & 8) != 0) {
							disconnect();
							returnToMenu();
							dialogOpen = false;
						}
						if ((keysDown & 16) != 0) {
							dialogOpen = false;
							if (SaveData.getInstance().musicOn && !paused)
								MusicPlayer.getInstance().playIntro();
						}
					} else if ((keysDown & 8) != 0) {
						dialogOpen = true;
						MusicPlayer.getInstance().shutdown();
					} else if (!paused) {
						// Both flags were set on earlier frames and already sent. The client runs
						// the same check on the flags it receives, so both devices leave the lobby
						// for loading with step at 0.
						if (readyA & readyB) {
							readyB = false;
							readyA = false;
							step = 0;
							owner.state = 32;
							owner.skipFrame = true;
						}
						if (!readyA) {
							if (ready) {
								if ((keysDown & 4) != 0) {
									selectedLevel++;
									if (selectedLevel > slots.length - 1)
										selectedLevel = 0;
								}
								if ((keysDown & 0x20) != 0) {
									selectedLevel--;
									if (selectedLevel < 0)
										selectedLevel = slots.length - 1;
								}
							}
							// Cursors wrap within 0..8, one per 40 px frame of cannonBotLower.
							if ((keysDown & 2) != 0) {
								cursorA++;
								if (cursorA > 8)
									cursorA = 0;
							}
							if ((keysDown & 0x40) != 0) {
								cursorA--;
								if (cursorA < 0)
									cursorA = 8;
							}
						}
						// The chooser may confirm only after the other side has confirmed, and
						// cannot take it back; the other side toggles freely. For example, with
						// ready true, the client must confirm first, then the host.
						if ((keysDown & 0x100) != 0 || (keysDown & 0x10) != 0) {
							if (ready) {
								if (readyB)
									readyA = true;
							} else {
								readyA = !readyA;
							}
						}
						// Mirror of the host's block for the client's keys. The level changes only
						// when ready names the client as chooser.
						if (!readyB) {
							if (!ready) {
								if ((remoteKeys & 4) != 0) {
									selectedLevel++;
									if (selectedLevel > slots.length - 1)
										selectedLevel = 0;
								}
								if ((remoteKeys & 0x20) != 0) {
									selectedLevel--;
									if (selectedLevel < 0)
										selectedLevel = slots.length - 1;
								}
							}
							if ((remoteKeys & 2) != 0) {
								cursorB++;
								if (cursorB > 8)
									cursorB = 0;
							}
							if ((remoteKeys & 0x40) != 0) {
								cursorB--;
								if (cursorB < 0)
									cursorB = 8;
							}
						}
						if ((remoteKeys & 0x100) != 0 || (remoteKeys & 0x10) != 0) {
							if (!ready) {
								if (readyA)
									readyB = true;
							} else {
								readyB = !readyB;
							}
						}
						blink = owner.tickBlink();
					}
				}
				owner.ready = true;
				sendState();
				localSeq++;
				keysDown = owner.consumeKeys();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0) {
					startTime = System.currentTimeMillis();
				}
				waitFrames++;
			}
		} else {
			// The client only reads the lobby choices from the host's packet. Its own presses
			// travel to the host as remoteKeys. Only its quit box is handled locally, and
			// confirming it closes the link.
			receiveState();
			if (owner.ready)
				owner.ready = false;

			if (isSynced()) {
				if (!owner.hidden) {
					if (dialogOpen) {
						if ((remoteKeys & 8) != 0) {
							disconnect();
							returnToMenu();
							dialogOpen = false;
						}
						if ((remoteKeys & 16) != 0) {
							dialogOpen = false;
							if (SaveData.getInstance().musicOn && !paused)
								MusicPlayer.getInstance().playIntro();
						}
					} else if ((remoteKeys & 8) != 0) {
						dialogOpen = true;
						MusicPlayer.getInstance().shutdown();
					} else if (!paused) {
						if (readyA & readyB) {
							readyB = false;
							readyA = false;
							step = 0;
							owner.state = 32;
							owner.skipFrame = true;
						}
						blink = owner.tickBlink();
					}
				}
				owner.ready = true;
				remoteSeq++;
				remoteKeys = owner.consumeKeys();
				sendInput();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0) {
					startTime = System.currentTimeMillis();
				}
				waitFrames++;
			}
		}
	}

	private void drawLobby() {
		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
		TextRenderer.getInstance().style = 1;
		TextRenderer.getInstance().drawText(graphics, GameData.getInstance().titleText, 88, 5, 17);
		graphics.drawImage(ImageBank.getInstance().planetLine, 0, 220, 36);
		// The chooser's cursor is always drawn. The other cursor blinks until it is
		// confirmed.
		if (ready) {
			// Cursor frames are 40 px wide cells of cannonBotLower, so cursor 3 reads from x 120.
			// Cursor A is drawn at x 81, cursor B at x 120.
			graphics.drawRegion(ImageBank.getInstance().cannonBotLower, cursorA * 40, 0, 40, 12, 0, 81, 47, 0);
		} else if (readyA || blink) {
			graphics.drawRegion(ImageBank.getInstance().cannonBotLower, cursorA * 40, 0, 40, 12, 0, 81, 47, 0);
		}
		if (!ready) {
			graphics.drawRegion(ImageBank.getInstance().cannonBotLower, cursorB * 40, 0, 40, 12, 0, 120, 47, 0);
		} else if (readyB || blink) {
			graphics.drawRegion(ImageBank.getInstance().cannonBotLower, cursorB * 40, 0, 40, 12, 0, 120, 47, 0);
		}
		TextRenderer.getInstance().style = 0;
		// The name of the chosen level is drawn at the top right, and below it ten planet icons;
		// the chosen one uses the column at x 37 of the planet sheet, and each level has its own
		// 27 px row.
		TextRenderer.getInstance().drawText(graphics, GameData.getInstance().menuItems[selectedLevel], 121, 33, 17);
		int iconX = 0;
		int iconY = 0;
		for (int i = 0; i < 10; i++) {
			int frameX;
			if (selectedLevel == i) {
				frameX = 37;
			} else {
				frameX = 0;
			}
			int frameY = i * 27;
			switch (i) {
			case 0:
				iconX = 156;
				iconY = 147;
				break;
			case 1:
				iconX = 116;
				iconY = 114;
				break;
			case 2:
				iconX = 102;
				iconY = 145;
				break;
			case 3:
				iconX = 30;
				iconY = 169;
				break;
			case 4:
				iconX = 62;
				iconY = 137;
				break;
			case 5:
				iconX = 56;
				iconY = 107;
				break;
			case 6:
				iconX = 22;
				iconY = 139;
				break;
			case 7:
				iconX = 34;
				iconY = 120;
				break;
			case 8:
				iconX = 18;
				iconY = 118;
				break;
			case 9:
				iconX = 0;
				iconY = 107;
				break;
			}
			graphics.drawRegion(ImageBank.getInstance().planet, frameX, frameY, 37, 27, 0, iconX, iconY, 0);
		}
		if (paused) {
			int boxH = TextRenderer.getInstance().boldFont.getHeight() + 10;
			graphics.setColor(0);
			graphics.fillRect(0, 110 - (boxH >> 1), 176, boxH);
			TextRenderer.getInstance().style = 1;
			TextRenderer.getInstance().drawText(graphics, GameData.getInstance().pleaseWaitText, 88,
					110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
		}
		// Skipped after disconnect so drawWaiting can put its own soft-key bar over this screen.
		if (running) {
			if (dialogOpen) {
				graphics.setColor(0);
				graphics.drawRect(20, 70, 136, 66);
				graphics.setColor(0xffffff);
				graphics.drawRect(21, 71, 134, 64);
				graphics.setColor(0x655e77);
				graphics.fillRect(22, 72, 133, 63);
				TextRenderer.getInstance().style = 0;
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().quitGameText, 88, 102, 33);
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().confirmText, 88, 106, 17);
				graphics.setClip(0, 0, 176, 220);
				owner.drawHud(ImageBank.INDEX_YES, ImageBank.INDEX_NO);
				return;
			}
			graphics.setClip(0, 0, 176, 220);
			owner.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
		}
	}

	private void drawOptions() {
		// Draws the match as backdrop, then a panel centred on y 110 whose height is 2 * slideY,
		// with option rows 14 px apart from y 70. The panel shows the level list instead when
		// inSettings is set.
		if (!inSettings) {
			if (slideSpeed < 0) {
				graphics.setClip(0, 0, 176, 220);
			} else {
				graphics.setClip(0, 201, 176, 7);
			}
			drawMatch();
			// slideY 60 gives a panel from y 50 to 170; slideY 20 gives y 90 to 130.
			int base = 110 - slideY;
			int boxH = slideY << 1;
			int labelY = 70;
			String valueText = null;
			TextRenderer.getInstance().style = 0;
			graphics.setColor(0xd39400);
			graphics.drawLine(0, base - 2, 176, base - 2);
			graphics.drawLine(0, base - 1, 176, base - 1);
			graphics.drawLine(0, base + boxH + 1, 176, base + boxH + 1);
			graphics.drawLine(0, base + boxH + 2, 176, base + boxH + 2);

			graphics.drawRect(0, base, 175, boxH);

			graphics.setColor(0x655e77);

			graphics.fillRect(1, base + 1, 174, boxH - 1);
			// Clipping to the panel interior hides rows that fall outside while the panel is still
			// opening or closing.
			graphics.setClip(0, base + 2, 176, boxH - 4);
			// First pass draws only the highlight bar under the selected row, sized to that row's
			// full text; rows 2 and 3 include their ON or OFF value.
			for (int i = 0; i < GameData.getInstance().optionItems.length; i++) {
				valueText = null;
				switch (i) {
				case 2:
					if (SaveData.getInstance().musicOn) {
						valueText = SaveData.ON_LABEL;
						break;
					}
					valueText = SaveData.OFF_LABEL;
					break;

				case 3:
					if (SaveData.getInstance().vibrateOn) {
						valueText = SaveData.ON_LABEL;
						break;
					}
					valueText = SaveData.OFF_LABEL;
					break;
				}

				if (i == optionIndex) {
					if (i >= 2 && i <= 3) {
						drawSlider(
								88,
								labelY,
								TextRenderer.getInstance().measureWidth(
										GameData.getInstance().optionItems[i]
												+ UiText.space + valueText));
					} else if (i == GameData.getInstance().optionItems.length - 1) {
						drawSlider(
								88,
								labelY,
								TextRenderer.getInstance().measureWidth(
										GameData.getInstance().optionItems[i]));
					} else {
						drawSlider(
								88,
								labelY,
								TextRenderer.getInstance().measureWidth(
										GameData.getInstance().optionItems[i]));
					}
				}
				labelY += 14;
			}
			// Second pass draws every row's text over the highlight, with the same value suffix
			// for rows 2 and 3.
			labelY = 70;
			for (int j = 0; j < GameData.getInstance().optionItems.length; j++) {
				valueText = null;
				switch (j) {
				case 2:
					if (SaveData.getInstance().musicOn) {
						valueText = SaveData.ON_LABEL;
						break;
					}
					valueText = SaveData.OFF_LABEL;
					break;

				case 3:
					if (SaveData.getInstance().vibrateOn) {
						valueText = SaveData.ON_LABEL;
						break;
					}
					valueText = SaveData.OFF_LABEL;
					break;
				}

				if (j >= 2 && j <= 3) {
					TextRenderer.getInstance().drawText(
							graphics,
							GameData.getInstance().optionItems[j]
									+ UiText.space + valueText, 88,
							labelY, 17);
				} else if (j == GameData.getInstance().optionItems.length - 1) {
					TextRenderer.getInstance().drawText(
							graphics,
							GameData.getInstance().optionItems[j], 88,
							labelY, 17);
				} else {
					TextRenderer.getInstance().drawText(
							graphics,
							GameData.getInstance().optionItems[j], 88,
							labelY, 17);
				}

				labelY += 14;
			}

		} else {
			drawLevelMenu();
		}

		// Option 4's dialog asks to quit the game; any other index shows the leave text.
		if (dialogOpen) {
			graphics.setColor(0);
			graphics.drawRect(0, 70, 176, 66);
			graphics.setColor(0xffffff);
			graphics.drawRect(1, 71, 174, 64);
			graphics.setColor(0x655e77);
			graphics.fillRect(2, 72, 173, 63);
			if (optionIndex == 4) {
				TextRenderer.getInstance().style = 0;
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().quitGameText, 88, 102, 33);
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().confirmText, 88, 106, 17);
			} else {
				TextRenderer.getInstance().style = 0;
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().leaveGameText, 88, 102, 33);
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().confirmText, 88, 106, 17);
			}
			graphics.setClip(0, 0, 176, 220);
			owner.drawHud(ImageBank.INDEX_YES,
					ImageBank.INDEX_NO);
		} else {
			graphics.setClip(0, 0, 176, 220);
			owner.drawHud(ImageBank.NO_INDEX,
					ImageBank.INDEX_OK);
		}
	}

	private void resetRound() {
		// Puts one fresh ball at index 0 and deactivates the rest, so multi-ball from items ends
		// with each point.
		activeCount = 1;
		GameData.getInstance().balls[0].setup(0, selectedLevel, 0, 0, 0, 0, 0, 0);
		for (int i = activeCount; i < GameData.getInstance().balls.length; i++) {
			GameData.getInstance().balls[i].deactivate();
		}
		GameData.getInstance().pool.clear();
		GameData.getInstance().spare.clear();
		// The ball starts on spare moving down, or on pool moving up; the choice alternates on
		// every call.
		if (flip) {
			GameData.getInstance().spare.attach(GameData.getInstance().balls[0]);
			GameData.getInstance().balls[0].movingDown = true;
			flip = false;
		} else {
			GameData.getInstance().pool.attach(GameData.getInstance().balls[0]);
			GameData.getInstance().balls[0].movingDown = false;
			flip = true;
		}
	}

	private void resetMatch() {
		GameData.getInstance().item.setLevel(selectedLevel);
		// With the host choosing, both devices serve the host's cannon first: the host serves pool
		// with flip false, and the client serves spare with flip true. Otherwise flip keeps its
		// value from before.
		if (ready) {
			if (isServer) {
				flip = false;
			} else {
				flip = true;
			}
		}
		roundOver = false;
		roundEnded = false;
		currentMessage = null;
		round = 0;
		rightWins = 0;
		leftWins = 0;
		// Level 9 is a best of five needing three wins; all others need two.
		if (selectedLevel == 9) {
			winsNeeded = 3;
			return;
		}
		winsNeeded = 2;
	}

	private void setupRound() {
		// pool is always this device's own cannon and spare the opponent's. The host's own cursor
		// is cursorA and the client's is cursorB, so the true argument goes to the host's cannon
		// on both devices.
		if (isServer) {
			GameData.getInstance().pool.setLevel(cursorA, true);
			GameData.getInstance().spare.setLevel(cursorB, false);
		} else {
			GameData.getInstance().spare.setLevel(cursorA, true);
			GameData.getInstance().pool.setLevel(cursorB, false);
		}
		GameData.getInstance().state.setup(selectedLevel, round);
		rightScore = 0;
		leftScore = 0;
		// Each round restarts scores and the clock, and opens with roundText for 17 frames before
		// goText.
		timer = startValue;
		currentMessage = GameData.getInstance().roundText;
		countdown = 0;
		// Rounds 3 and 4 set a shooter mode instead of resetting the item.
		if (round == 3) {
			GameData.getInstance().shooter.setKind(0);
			return;
		}
		if (round == 4) {
			GameData.getInstance().shooter.setKind(1);
			return;
		}
		GameData.getInstance().item.reset();
	}

	/**
	 * The lock-step gate: a frame runs only when the peer's packet carries the number this side
	 * expects.
	 */
	private boolean isSynced() {
		if (localSeq == remoteSeq)
			return true;
		return false;
	}

	// Client side: reads the host's frame state; positions are packed as decimal digits.
	private void receiveState() {
		// Fields must be read in exactly the order sendState writes them. The state number selects
		// the layout, and a null or empty packet leaves every field as it was.
		byte[] data = receiveBytes();
		try {
			if (data != null) {
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(stream);
				localSeq = in.readInt();
				int remoteState = in.readInt();
				// This is the host's hidden, pausePending and dialogOpen combined in state 31, fewer of
				// them in states 32 to 34, and always true in state 35. Any change stops or restarts this side's music.
				boolean remotePaused = in.readBoolean();
				// In the lobby the client takes level, both cursors and both ready flags from the
				// host, so both screens agree.
				if (remoteState == 31) {
					if (paused != remotePaused) {
						paused = remotePaused;
						if (paused) {
							MusicPlayer.getInstance().shutdown();
						} else if (SaveData.getInstance().musicOn && !pausePending && owner.state != 35) {
							MusicPlayer.getInstance().playIntro();
						}
					}
					selectedLevel = in.readInt();
					cursorA = in.readInt();
					cursorB = in.readInt();
					readyA = in.readBoolean();
					readyB = in.readBoolean();
				} else if (remoteState == 32) {
					if (paused != remotePaused) {
						paused = remotePaused;
						if (paused) {
							MusicPlayer.getInstance().shutdown();
						} else if (SaveData.getInstance().musicOn && !pausePending && owner.state != 35) {
							MusicPlayer.getInstance().playIntro();
						}
					}
				} else if (remoteState == 33) {
					if (paused != remotePaused) {
						paused = remotePaused;
						if (paused) {
							MusicPlayer.getInstance().shutdown();
						} else if (SaveData.getInstance().musicOn && !pausePending && owner.state != 35) {
							MusicPlayer.getInstance().playBackground();
						}
					}
					// While the client has its own options open or the host is paused, the rest of
					// the snapshot is left unread and the picture stays frozen.
					if (owner.state != 35 && !paused) {
						// Always 4 from the host. A stored value v decodes as v * 100 / 4 * 4 /
						// 100 + offset, which gives back v exactly: 38 becomes 3800 / 100 = 38,
						// then x 38 + 12 = 50.
						int scale = in.readInt();
						int packed = in.readInt();
						timer = packed % 1000;
						// 999 is the sentinel the host writes for a negative timer. Restoring -1
						// makes drawScores show unlimit.
						if (timer == 999) {
							timer = -1;
						}
						// The host's leftScore lands in the client's rightScore and the reverse,
						// so each device counts its own side as left. For 53085, packed becomes
						// 53, rightScore is 3 and leftScore is 5.
						packed /= 1000;
						rightScore = packed % 10;
						leftScore = packed / 10 % 10;

						// The host's pool arrives first and becomes this device's spare, so the
						// opponent is always spare locally. Digits, low to high: armed flag,
						// angle, three of x, three of y, firing flag.
						packed = in.readInt();
						if (packed % 10 == 1) {
							GameData.getInstance().spare.armed = true;
						} else {
							GameData.getInstance().spare.armed = false;
						}
						packed /= 10;
						GameData.getInstance().spare.setAngle(packed % 10);
						packed /= 10;
						int posX = packed % 1000 * 100 / scale * 4 / 100 + 12;
						packed /= 1000;
						int posY = packed % 1000 * 100 / scale * 4 / 100 + 22;
						packed /= 1000;
						GameData.getInstance().spare.moveTo(posX, posY);
						if (packed % 10 == 1) {
							GameData.getInstance().spare.firing = true;
						} else {
							GameData.getInstance().spare.firing = false;
						}

						packed = in.readInt();
						if (packed % 10 == 1) {
							GameData.getInstance().pool.armed = true;
						} else {
							GameData.getInstance().pool.armed = false;
						}
						packed /= 10;
						GameData.getInstance().pool.setAngle(packed % 10);
						packed /= 10;
						posX = packed % 1000 * 100 / scale * 4 / 100 + 12;
						packed /= 1000;
						posY = packed % 1000 * 100 / scale * 4 / 100 + 22;
						packed /= 1000;
						GameData.getInstance().pool.moveTo(posX, posY);
						if (packed % 10 == 1) {
							GameData.getInstance().pool.firing = true;
						} else {
							GameData.getInstance().pool.firing = false;
						}

						// One int per ball. Low digit 1 means active, then three digits each of x
						// and y, one of frame, and one impact type, where 4 means no impact.
						for (int i = 0; i < GameData.getInstance().balls.length; i++) {
							packed = in.readInt();
							if (packed % 10 == 1) {
								GameData.getInstance().balls[i].active = true;
								packed /= 10;
								posX = packed % 1000 * 100 / scale * 4 / 100 + 12;
								packed /= 1000;
								posY = packed % 1000 * 100 / scale * 4 / 100 + 22;
								packed /= 1000;
								int frame = packed % 10;
								int impactType = packed / 10 % 10;
								boolean impact;
								if (impactType == 1) {
									impact = true;
								} else if (impactType == 2) {
									if (SaveData.getInstance().sfxOn) {
										MusicPlayer.getInstance();
									}
									impact = true;
								} else if (impactType == 3) {
									if (SaveData.getInstance().sfxOn) {
										MusicPlayer.getInstance();
									}
									impact = true;
								} else {
									impact = false;
								}
								GameData.getInstance().balls[i].setPosition(posX, posY);
								GameData.getInstance().balls[i].frame = frame;
								GameData.getInstance().balls[i].setAppearance(impact, impactType);
							} else {
								GameData.getInstance().balls[i].active = false;
							}
						}

						// Item digits: active flag, type, three of x, three of y, then frame.
						packed = in.readInt();
						if (packed % 10 == 1) {
							GameData.getInstance().item.active = true;
							packed /= 10;
							int kind = packed % 10;
							packed /= 10;
							posX = packed % 1000 * 100 / scale * 4 / 100 + 12;
							packed /= 1000;
							posY = packed % 1000 * 100 / scale * 4 / 100 + 22;
							packed /= 1000;
							int frame = packed % 10;
							GameData.getInstance().item.setType(kind);
							GameData.getInstance().item.setPosition(posX, posY);
							GameData.getInstance().item.frame = frame;
						} else {
							GameData.getInstance().item.active = false;
						}

						// One int per board cell: three digits each of x and y, then two
						// single-digit values passed to setCell.
						for (int i = 0; i < GameData.getInstance().state.cells.length; i++) {
							packed = in.readInt();
							posX = packed % 1000 * 100 / scale * 4 / 100 + 12;
							packed /= 1000;
							posY = packed % 1000 * 100 / scale * 4 / 100 + 22;
							packed /= 1000;
							int first = packed % 10;
							int second = packed / 10 % 10;
							GameData.getInstance().state.setCell(i, posX, posY, first, second);
						}

						// Shooter position and frame are always sent and read, even in rounds that
						// use the item.
						packed = in.readInt();
						posX = packed % 1000 * 100 / scale * 4 / 100 + 12;
						packed /= 1000;
						posY = packed % 1000 * 100 / scale * 4 / 100 + 22;
						packed /= 1000;
						GameData.getInstance().shooter.setPosition(posX, posY);
						GameData.getInstance().shooter.frame = packed % 10;

						hitFlag = in.readInt();
						if (hitFlag == 1 && SaveData.getInstance().sfxOn) {
							MusicPlayer.getInstance();
						}
						// The host's dirty flag, set when its left side scored, makes the client
						// vibrate when vibration is on.
						if (in.readBoolean() && SaveData.getInstance().vibrateOn) {
							Cannonball.instance.vibrate();
						}
					}
				} else if (remoteState == 34) {
					// The round-end layout puts the ready flags after the pause flag; both are
					// read before the pause handling.
					readyA = in.readBoolean();
					readyB = in.readBoolean();
					if (paused != remotePaused) {
						paused = remotePaused;
						if (paused) {
							MusicPlayer.getInstance().shutdown();
						} else if (SaveData.getInstance().musicOn && !pausePending && owner.state != 35) {
							MusicPlayer.getInstance().playBackground();
						}
					}
				} else if (remoteState == 35 && paused != remotePaused) {
					paused = remotePaused;
					if (paused && owner.state != 35) {
						MusicPlayer.getInstance().shutdown();
					}
				}
				stream.close();
				in.close();
				return;
			}
		} catch (Exception e) {
			// Any decoding failure, including a short packet, ends the session.
			disconnect();
		}
	}

	// Host side: sends the frame state, padded with zero bytes.
	private void sendState() {
		// Packet layout: sequence, state, then a pause flag and fields that depend on the state.
		// State 33 packs positions as decimal digits with x stored minus 12 and y minus 22, so
		// each must fall within 0..999 to decode.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		try {
			out.writeInt(localSeq);
			out.writeInt(owner.state);
			// In the lobby the flag also covers the quit box, so opening it freezes the client's
			// lobby too.
			if (owner.state == 31) {
				out.writeBoolean(owner.hidden | pausePending | dialogOpen);
				out.writeInt(selectedLevel);
				out.writeInt(cursorA);
				out.writeInt(cursorB);
				out.writeBoolean(readyA);
				out.writeBoolean(readyB);
			} else if (owner.state == 32) {
				out.writeBoolean(owner.hidden | pausePending);
			} else if (owner.state == 33) {
				out.writeBoolean(pausePending);
				out.writeInt(4);
				int shownTimer;
				if (timer >= 0) {
					shownTimer = timer;
				} else {
					shownTimer = 999;
				}
				// The timer and both scores share one int. The timer takes the low three digits,
				// leftScore the thousands digit and rightScore the ten-thousands digit. Timer 85
				// with leftScore 3 and rightScore 5 is sent as 53085. This only decodes while each
				// score is a single digit and the timer stays at or below 998. A negative timer
				// goes out as 999.
				out.writeInt(shownTimer + leftScore * 1000 + rightScore * 10000);

				int packed;
				// Flags are stored as 1 or 2, never 0, so a set and a clear flag always differ in
				// that digit. For example, armed, angle 3, x 50, y 100 and firing encode as 1 + 30
				// + 3800 + 7800000 + 100000000 = 107803831.
				if (GameData.getInstance().pool.armed) {
					packed = 1;
				} else {
					packed = 2;
				}
				packed = packed + GameData.getInstance().pool.angle * 10
						+ (GameData.getInstance().pool.posX - 12) * 100
						+ (GameData.getInstance().pool.posY - 22) * 100000;
				if (GameData.getInstance().pool.firing) {
					packed += 100000000;
				} else {
					packed += 200000000;
				}
				out.writeInt(packed);

				if (GameData.getInstance().spare.armed) {
					packed = 1;
				} else {
					packed = 2;
				}
				packed = packed + GameData.getInstance().spare.angle * 10
						+ (GameData.getInstance().spare.posX - 12) * 100
						+ (GameData.getInstance().spare.posY - 22) * 100000;
				if (GameData.getInstance().spare.firing) {
					packed += 100000000;
				} else {
					packed += 200000000;
				}
				out.writeInt(packed);

				for (int i = 0; i < GameData.getInstance().balls.length; i++) {
					if (GameData.getInstance().balls[i].active) {
						packed = 1 + (GameData.getInstance().balls[i].posX - 12) * 10
								+ (GameData.getInstance().balls[i].posY - 22) * 10000
								+ GameData.getInstance().balls[i].frame * 10000000;
						// The top digit becomes the ball's variant when flipped, otherwise 4,
						// which the client treats as no impact. The largest value, 4xx,xxx,xxx,
						// still fits in an int.
						if (GameData.getInstance().balls[i].flipped) {
							packed += 100000000 * GameData.getInstance().balls[i].variant;
						} else {
							packed += 400000000;
						}
					} else {
						packed = 2;
					}
					out.writeInt(packed);
				}

				if (GameData.getInstance().item.active) {
					packed = 1 + GameData.getInstance().item.type * 10
							+ (GameData.getInstance().item.posX - 12) * 100
							+ (GameData.getInstance().item.posY - 22) * 100000
							+ GameData.getInstance().item.frame * 100000000;
				} else {
					packed = 2;
				}
				out.writeInt(packed);

				// Writes each cell's entries 1 and 2 as position and entries 4 and 5 as two single
				// digits, in the order receiveState reads them.
				for (int i = 0; i < GameData.getInstance().state.cells.length; i++) {
					out.writeInt(GameData.getInstance().state.cells[i][1] - 12
							+ (GameData.getInstance().state.cells[i][2] - 22) * 1000
							+ GameData.getInstance().state.cells[i][4] * 1000000
							+ GameData.getInstance().state.cells[i][5] * 10000000);
				}

				out.writeInt(GameData.getInstance().shooter.x - 12
						+ (GameData.getInstance().shooter.y - 22) * 1000
						+ GameData.getInstance().shooter.frame * 1000000);
				out.writeInt(hitFlag);
				// dirty goes out once: it is cleared right after writing so one score causes one
				// vibration on the client.
				out.writeBoolean(dirty);
				dirty = false;
			} else if (owner.state == 34) {
				out.writeBoolean(owner.hidden | pausePending);
				out.writeBoolean(readyA);
				out.writeBoolean(readyB);
			} else if (owner.state == 35) {
				// Options writes only the paused flag, which the client reads as a pause.
				out.writeBoolean(true);
			}
			out.flush();
			stream.flush();
			// Short packets are padded up to 200 bytes. The reader stops after its last field, so
			// the padding is never parsed.
			if (stream.size() < 200) {
				out.write(new byte[200 - stream.size()]);
				out.flush();
				stream.flush();
			}
			sendBytes(stream.toByteArray());
			stream.close();
			out.close();
		} catch (Exception e) {
			disconnect();
		}
	}

	private void receiveInput() {
		byte[] data = receiveBytes();
		try {
			if (data != null) {
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(stream);
				// Only the host calls this; it reads the client's sequence number and keys, then
				// its paused flag.
				if (isServer) {
					remoteSeq = in.readInt();
					remoteKeys = in.readInt();
				} else {
					localSeq = in.readInt();
					keysDown = in.readInt();
				}
				// The client's hidden, pause, dialog or options state pauses the host. Resuming
				// restarts the intro in the lobby and the background music elsewhere.
				boolean remotePaused = in.readBoolean();
				if (owner.state == 31) {
					if (paused != remotePaused) {
						paused = remotePaused;
						if (paused) {
							MusicPlayer.getInstance().shutdown();
						} else if (SaveData.getInstance().musicOn && owner.state != 35 && !pausePending) {
							MusicPlayer.getInstance().playIntro();
						}
					}
				} else if (paused != remotePaused) {
					paused = remotePaused;
					if (paused) {
						MusicPlayer.getInstance().shutdown();
					} else if (SaveData.getInstance().musicOn && owner.state != 35 && !pausePending) {
						MusicPlayer.getInstance().playBackground();
					}
				}
				stream.close();
				in.close();
				return;
			}
		} catch (Exception e) {
			disconnect();
		}
	}

	private void sendInput() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		try {
			// Nine bytes: sequence, keys and paused flag. In options the flag is always true, so
			// the host halts while the client's menu is open.
			out.writeInt(remoteSeq);
			out.writeInt(remoteKeys);
			if (owner.state == 35) {
				out.writeBoolean(true);
			} else {
				out.writeBoolean(owner.hidden | pausePending | dialogOpen);
			}
			out.flush();
			stream.flush();
			sendBytes(stream.toByteArray());
			stream.close();
			out.close();
		} catch (Exception e) {
			disconnect();
		}
	}

	private boolean sendBytes(byte[] data) {
		try {
			// A packet longer than the transmit MTU is not sent and false is returned. Any I/O
			// exception closes the link.
			if (connection != null && connection.getTransmitMTU() > 0 && data.length <= connection.getTransmitMTU()) {
				connection.send(data);
				return true;
			}
			return false;
		} catch (Exception e) {
			disconnect();
			return false;
		}
	}

	private byte[] receiveBytes() {
		try {
			// Never blocks: when ready() reports nothing pending it returns null, and the caller's
			// sequence numbers stay apart so the frame counts as unsynced.
			if (connection != null && connection.getReceiveMTU() > 0 && connection.ready()) {
				// Reads into a buffer of the full receive MTU, then copies out only the bytes
				// actually received.
				byte[] buffer = new byte[connection.getReceiveMTU()];
				int length = connection.receive(buffer);
				byte[] data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
				return data;
			}
			return null;
		} catch (Exception e) {
			disconnect();
			return null;
		}
	}

	private void updateBalls() {
		// Moves each of the first activeCount balls in small steps until the distance moved
		// reaches its timer. It ends the walk on the first wall, block, paddle or item contact and
		// records the impact type sent to the client.
		int topY = 208;
		for (int i = 0; i < activeCount; i++) {
			if (GameData.getInstance().balls[i].active) {
				GameData.getInstance().balls[i].setAppearance(false, 0);
				if (!GameData.getInstance().balls[i].stopped) {
					int moved = 0;
					// step() returns the distance covered, so a ball with timer 6 and steps of 2
					// checks collisions three times per frame unless it hits something.
					while (moved < GameData.getInstance().balls[i].timer) {
						moved += GameData.getInstance().balls[i].step();
						// Impact types 1 (wall or item), 2 (block) and 3 (paddle) are the values
						// the client decodes from each ball's top digit.
						if (GameData.getInstance().balls[i].bounceOffWalls()) {
							GameData.getInstance().balls[i].setAppearance(true, 1);
							break;
						}
						if (GameData.getInstance().state.hitBlock(GameData.getInstance().balls[i], -1)) {
							if (SaveData.getInstance().sfxOn) {
								MusicPlayer.getInstance();
							}
							GameData.getInstance().balls[i].setAppearance(true, 2);
							break;
						}
						if (GameData.getInstance().balls[i].checkPaddleHit()) {
							if (SaveData.getInstance().sfxOn) {
								MusicPlayer.getInstance();
							}
							GameData.getInstance().balls[i].setAppearance(true, 3);
							break;
						}
						// In shooter rounds, a shooter collision does not end the walk; the ball
						// keeps stepping.
						if (round >= 3) {
							GameData.getInstance().balls[i].collideWith(GameData.getInstance().shooter);
							continue;
						}
						if (GameData.getInstance().item.bounceOff(GameData.getInstance().balls[i])) {
							GameData.getInstance().balls[i].setAppearance(true, 1);
							break;
						}
					}
					// Leaving the top edge scores for the left side, and passing 174 at the bottom
					// scores for the right. Either resets the serve and returns, so at most one
					// point is scored per frame.
					if (GameData.getInstance().balls[i].posY < 22) {
						leftScore++;
						dirty = true;
						resetRound();
						return;
					}
					if (GameData.getInstance().balls[i].posY + GameData.getInstance().balls[i].height > 174) {
						rightScore++;
						resetRound();
						if (SaveData.getInstance().vibrateOn) {
							Cannonball.instance.vibrate();
							return;
						}
						return;
					}
				}
				// spare.nearestBall ends up as the active ball with the smallest y, starting from 208.
				if (GameData.getInstance().balls[i].posY < topY) {
					topY = GameData.getInstance().balls[i].posY;
					GameData.getInstance().spare.nearestBall = GameData.getInstance().balls[i];
				}
			}
		}
	}

	// Applies an item picked up by either cannon.
	private void applyItem() {
		// hitFlag is cleared every frame, so the client sees 1 only on the frame of a pickup.
		hitFlag = 0;
		if (GameData.getInstance().item.active) {
			// The cannon that touches the item gets its effect. For ball items, the picker's own
			// cannon launches first if it can, then the other one.
			if (GameData.getInstance().item.collidesWith(GameData.getInstance().pool)) {
				hitFlag = 1;
				if (SaveData.getInstance().sfxOn) {
					MusicPlayer.getInstance();
				}
				switch (GameData.getInstance().item.type) {
				case 1:
					// Kind 1 adds one ball and kind 2 adds two. Both keep activeCount at or below
					// balls.length - 2, and kind 2 falls back to one ball when only one slot is
					// left. With 7 balls, activeCount 3 becomes 5, and 4 becomes 5.
					if (activeCount < GameData.getInstance().balls.length - 2) {
						for (int i = activeCount; i < activeCount + 1; i++) {
							copyFirstBall(i);
						}
						activeCount++;
					}
					if (GameData.getInstance().pool.canLaunch()) {
						GameData.getInstance().pool.launch();
						break;
					}
					if (GameData.getInstance().spare.canLaunch()) {
						GameData.getInstance().spare.launch();
					}
					break;
				case 2:
					if (activeCount < GameData.getInstance().balls.length - 3) {
						for (int i = activeCount; i < activeCount + 2; i++) {
							copyFirstBall(i);
						}
						activeCount += 2;
					} else if (activeCount < GameData.getInstance().balls.length - 2) {
						for (int i = activeCount; i < activeCount + 1; i++) {
							copyFirstBall(i);
						}
						activeCount++;
					}
					if (GameData.getInstance().pool.canLaunch()) {
						GameData.getInstance().pool.launch();
						break;
					}
					if (GameData.getInstance().spare.canLaunch()) {
						GameData.getInstance().spare.launch();
					}
					break;
				case 5:
					GameData.getInstance().pool.applyFast();
					break;
				case 6:
					GameData.getInstance().pool.applySlow();
					break;
				case 7:
					GameData.getInstance().pool.applyFreeze();
					break;
				case 8:
					GameData.getInstance().pool.applyReverse();
					break;
				case 9:
					GameData.getInstance().pool.applyStick();
					break;
				}
				GameData.getInstance().item.reset();
			}
			// Same effects for spare. Kinds 5 to 9 call the matching apply method on the cannon
			// that picked the item up.
			if (GameData.getInstance().item.collidesWith(GameData.getInstance().spare)) {
				hitFlag = 1;
				if (SaveData.getInstance().sfxOn) {
					MusicPlayer.getInstance();
				}
				switch (GameData.getInstance().item.type) {
				case 1:
					if (activeCount < GameData.getInstance().balls.length - 2) {
						for (int i = activeCount; i < activeCount + 1; i++) {
							copyFirstBall(i);
						}
						activeCount++;
					}
					if (GameData.getInstance().spare.canLaunch()) {
						GameData.getInstance().spare.launch();
						break;
					}
					if (GameData.getInstance().pool.canLaunch()) {
						GameData.getInstance().pool.launch();
					}
					break;
				case 2:
					if (activeCount < GameData.getInstance().balls.length - 3) {
						for (int i = activeCount; i < activeCount + 2; i++) {
							copyFirstBall(i);
						}
						activeCount += 2;
					} else if (activeCount < GameData.getInstance().balls.length - 2) {
						for (int i = activeCount; i < activeCount + 1; i++) {
							copyFirstBall(i);
						}
						activeCount++;
					}
					if (GameData.getInstance().spare.canLaunch()) {
						GameData.getInstance().spare.launch();
						break;
					}
					if (GameData.getInstance().pool.canLaunch()) {
						GameData.getInstance().pool.launch();
					}
					break;
				case 5:
					GameData.getInstance().spare.applyFast();
					break;
				case 6:
					GameData.getInstance().spare.applySlow();
					break;
				case 7:
					GameData.getInstance().spare.applyFreeze();
					break;
				case 8:
					GameData.getInstance().spare.applyReverse();
					break;
				case 9:
					GameData.getInstance().spare.applyStick();
					break;
				}
				GameData.getInstance().item.reset();
			}
		}
	}

	private void copyFirstBall(int i) {
		// Clones ball 0's timer, position, frame and direction. The step totals are offset by the
		// slot index, so copy 1 gets +1 and copy 2 gets +2, and the copies spread apart.
		GameData.getInstance().balls[i].setup(0, selectedLevel,
				GameData.getInstance().balls[0].timer, GameData.getInstance().balls[0].posX,
				GameData.getInstance().balls[0].posY, GameData.getInstance().balls[0].totalStepsX + i,
				GameData.getInstance().balls[0].totalStepsY + i, GameData.getInstance().balls[0].frame);
		GameData.getInstance().balls[i].movingRight = GameData.getInstance().balls[0].movingRight;
		GameData.getInstance().balls[i].movingDown = GameData.getInstance().balls[0].movingDown;
	}

	private void advanceRound() {
		// Level 9 plays rounds 0 to 4, the others 0 to 2. Past the last round the index stays at
		// the cap.
		round++;
		if (selectedLevel == 9) {
			if (round > 4) {
				round = 4;
				return;
			}
		} else if (round > 2) {
			round = 2;
		}
	}

	private void updateOptions() {
		// Each device runs its own options panel from its own keys. slideY animates open and
		// closed, and the rows take input only when fully open.
		if (isServer) {
			remoteKeys = 0;
			receiveInput();
			if (owner.ready)
				owner.ready = false;
			if (isSynced()) {
				if (!owner.hidden) {
					if (inSettings) {
						updateLevelMenu();
					} else {
						// Fully open is 60. Closing sets 59 with speed -20, so the next frames go
						// 39, 19, then -1 clamped to 0, and the frame after that returns to the
						// match.
						if (slideY > 59) {
							if (dialogOpen) {
								// In the confirm box, bit 0x100 or 8 confirms and 0x10 cancels.
								if ((keysDown & 0x100) != 0 || (keysDown & 8) != 0) {
									if (SaveData.getInstance().sfxOn) {
										MusicPlayer.getInstance();
									}
									if (optionIndex == 4) {
										disconnect();
										returnToMenu();
									} else {
										owner.stop();
									}
									dialogOpen = false;
								}
								if ((keysDown & 0x10) != 0) {
									dialogOpen = false;
								}
							} else {
								// Up and down move the highlight within the rows without wrapping,
								// and each move restarts the slide animation.
								if ((keysDown & 2) != 0 && optionIndex > 0) {
									optionIndex--;
									startSlide();
								}
								if ((keysDown & 0x40) != 0 && optionIndex < GameData.getInstance().optionItems.length - 1) {
									optionIndex++;
									startSlide();
								}
								if ((keysDown & 0x100) != 0 || (keysDown & 0x10) != 0) {
									if (SaveData.getInstance().sfxOn) {
										MusicPlayer.getInstance();
									}
									// Index 0 closes the panel and restarts music, 1 opens the
									// level list, and 2 toggles music and always clears sfxOn. 3
									// toggles vibration, and both toggles are saved. 4 and 5 open
									// the dialog. Confirming it with 4 closes the link and returns
									// to the menu, and with any other index calls owner.stop.
									switch (optionIndex) {
									case 0:
										slideY = 59;
										slideSpeed = -20;
										if (SaveData.getInstance().musicOn && !paused) {
											MusicPlayer.getInstance().playBackground();
										}
										break;
									case 1:
										menuIndex = 0;
										inSettings = true;
										break;
									case 2:
										SaveData.getInstance().musicOn = !SaveData.getInstance().musicOn;
										SaveData.getInstance().sfxOn = false;
										SaveData.getInstance().save();
										break;
									case 3:
										SaveData.getInstance().vibrateOn = !SaveData.getInstance().vibrateOn;
										SaveData.getInstance().save();
										break;
									case 4:
										dialogOpen = true;
										break;
									case 5:
										dialogOpen = true;
										break;
									}
								}
							}
						} else if (slideY == 0) {
							// At 0 the panel is fully closed; the state returns to 33, and the
							// peer sees the pause flag clear with the next packet.
							owner.state = 33;
							owner.skipFrame = true;
						} else {
							// Opening from 1 gives 21, 41, then 61 clamped to 60.
							slideY += slideSpeed;
							if (slideY > 60) {
								slideY = 60;
							} else if (slideY < 0) {
								slideY = 0;
							}
						}
						blink = owner.tickBlink();
					}
				}
				owner.ready = true;
				sendState();
				localSeq++;
				keysDown = owner.consumeKeys();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0)
					startTime = System.currentTimeMillis();
				waitFrames++;
			}
		} else {
			receiveState();
			if (owner.ready)
				owner.ready = false;
			if (isSynced()) {
				if (!owner.hidden) {
					if (inSettings) {
						updateLevelMenu();
					} else {
						if (slideY > 59) {
							if (dialogOpen) {
								// The client's panel works like the host's but reads remoteKeys,
								// its own latched keys.
								if ((remoteKeys & 0x100) != 0 || (remoteKeys & 8) != 0) {
									if (SaveData.getInstance().sfxOn) {
										MusicPlayer.getInstance();
									}
									if (optionIndex == 4) {
										disconnect();
										returnToMenu();
									} else {
										owner.stop();
									}
									dialogOpen = false;
								}
								if ((remoteKeys & 0x10) != 0) {
									dialogOpen = false;
								}
							} else {
								if ((remoteKeys & 2) != 0 && optionIndex > 0) {
									optionIndex--;
									startSlide();
								}
								if ((remoteKeys & 0x40) != 0 && optionIndex < GameData.getInstance().optionItems.length - 1) {
									optionIndex++;
									startSlide();
								}
								if ((remoteKeys & 0x100) != 0 || (remoteKeys & 0x10) != 0) {
									switch (optionIndex) {
									case 0:
										if (SaveData.getInstance().musicOn && !paused) {
											MusicPlayer.getInstance().playBackground();
										}
										slideY = 59;
										slideSpeed = -20;
										break;
									case 1:
										inSettings = true;
										break;
									case 2:
										SaveData.getInstance().musicOn = !SaveData.getInstance().musicOn;
										SaveData.getInstance().sfxOn = false;
										SaveData.getInstance().save();
										break;
									case 3:
										SaveData.getInstance().vibrateOn = !SaveData.getInstance().vibrateOn;
										SaveData.getInstance().save();
										break;
									case 4:
										dialogOpen = true;
										break;
									case 5:
										dialogOpen = true;
										break;
									}
								}
								// On the client, bit 8 also starts closing the panel.
								if ((remoteKeys & 8) != 0) {
									slideY = 59;
									slideSpeed = -20;
								}
							}
						} else if (slideY == 0) {
							owner.state = 33;
							owner.skipFrame = true;
						} else {
							slideY += slideSpeed;
							if (slideY > 60) {
								slideY = 60;
							} else if (slideY < 0) {
								slideY = 0;
							}
						}
						blink = owner.tickBlink();
					}
				}
				owner.ready = true;
				remoteSeq++;
				remoteKeys = owner.consumeKeys();
				sendInput();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0)
					startTime = System.currentTimeMillis();
				waitFrames++;
			}
		}
	}

	private void startSlide() {
		// Starts a three-frame move of the highlight from where it was last drawn to the newly
		// selected row.
		sliding = true;
		slideStep = 0;
	}

	private void drawSlider(int cx, int targetY, int targetW) {
		int sy, sw;
		// While sliding, y and width step from their last values toward the target in halves: from
		// y 70 to 84 the half is 7, giving frames at 70, 77, then 84. With an odd gap the last
		// frame lands one short, and later still draws go straight to the target.
		if (sliding) {

			int xStepY = (targetY - slideX) >> 1;
			int wStepX = (targetW - slideLabelY) >> 1;
			sy = slideX + xStepY * slideStep;
			sw = slideLabelY + wStepX * slideStep;
			// After the third frame the reached values become the new starting point.
			if (slideStep == 2) {
				sliding = false;
				slideX = sy;
				slideLabelY = sw;
			}
			slideStep++;
		} else {
			sw = targetW;
			sy = targetY;
			slideX = sy;
			slideLabelY = sw;
		}
		// The bar is a 14-line band from ty - 3 to ty + 10 spanning the text width plus 8 px on
		// each side, shaded in four yellow tones.
		int ty = sy + 4;
		int lx = cx - (sw >> 1);

		graphics.setColor(0xFFDD00);

		graphics.drawLine(lx - 8, ty + 6, (lx + sw + 7), ty + 6);
		graphics.drawLine(lx - 8, ty + 7, (lx + sw + 7), ty + 7);
		graphics.drawLine(lx - 8, ty + 8, (lx + sw + 7), ty + 8);
		graphics.drawLine(lx - 8, ty + 9, (lx + sw + 7), ty + 9);

		graphics.setColor(0xFFEE41);

		graphics.drawLine(lx - 8, ty - 3, (lx + sw + 7), ty - 3);

		graphics.drawLine(lx - 8, ty + 3, (lx + sw + 7), ty + 3);
		graphics.drawLine(lx - 8, ty + 4, (lx + sw + 7), ty + 4);
		graphics.drawLine(lx - 8, ty + 5, (lx + sw + 7), ty + 5);

		graphics.setColor(0xFFFF81);

		graphics.drawLine(lx - 8, ty - 2, (lx + sw + 7), ty - 2);
		graphics.drawLine(lx - 8, ty - 1, (lx + sw + 7), ty - 1);
		graphics.drawLine(lx - 8, ty, (lx + sw + 7), ty);
		graphics.drawLine(lx - 8, ty + 1, (lx + sw + 7), ty + 1);
		graphics.drawLine(lx - 8, ty + 2, (lx + sw + 7), ty + 2);

		graphics.setColor(0xE9B900);

		graphics.drawLine(lx - 8, ty + 10, (lx + sw + 7), ty + 10);

		// End caps alternate every three draws: frames 0..2 use cells 0 and 33 of selectBar, and
		// frames 3..5 use cells 11 and 22, after which the counter goes back to 0.
		if (blinkFrame <= 2) {
			graphics.drawRegion(ImageBank.getInstance().selectBar, 0, 0, 11,
					22, 0, lx - 8, ty - 7, 24);

			graphics.drawRegion(ImageBank.getInstance().selectBar, 33, 0, 11,
					22, 0, lx + sw + 8, ty - 7, 20);
			blinkFrame++;
		} else if (blinkFrame < 5) {

			graphics.drawRegion(ImageBank.getInstance().selectBar, 11, 0, 11,
					22, 0, lx - 8, ty - 7, 24);

			graphics.drawRegion(ImageBank.getInstance().selectBar, 22, 0, 11,
					22, 0, lx + sw + 8, ty - 7, 20);
			blinkFrame++;
		} else if (blinkFrame >= 5) {
			graphics.drawRegion(ImageBank.getInstance().selectBar, 11, 0, 11,
					22, 0, lx - 8, ty - 7, 24);

			graphics.drawRegion(ImageBank.getInstance().selectBar, 22, 0, 11,
					22, 0, lx + sw + 8, ty - 7, 20);
			blinkFrame = 0;
		}

	}

	/**
	 * True once either side reaches winsNeeded; checked right after a round's win is counted.
	 */
	private boolean isMatchOver() {
		if (leftWins >= winsNeeded)
			return true;
		if (rightWins >= winsNeeded)
			return true;
		return false;
	}

	private void updateRoundEnd() {
		// Only the winner's confirm leaves the screen: the host's keys if its left side won,
		// otherwise the client's. The winner's side is stored in ready so it picks the next level.
		if (isServer) {
			remoteKeys = 0;
			receiveInput();
			if (owner.ready)
				owner.ready = false;
			if (isSynced()) {
				if (!owner.hidden) {
					if (!pausePending) {
						if (!paused) {
							// The first 40 synced frames show the result and firecrackers without
							// taking input.
							if (countdownFrame < 40) {
								countdownFrame++;
							} else if (readyB | readyA) {
								readyB = false;
								readyA = false;
								ImageBank.getInstance().unloadGame();
								ImageBank.getInstance().loadBoard();
								ImageBank.getInstance().loadSplashBg();
								owner.state = 31;
								owner.skipFrame = true;
								if (SaveData.getInstance().musicOn)
									MusicPlayer.getInstance().playIntro();
							} else {
								if (leftWins >= winsNeeded) {
									if ((keysDown & 0x100) != 0
											|| (keysDown & 0x10) != 0) {
										readyA = true;
										ready = true;
									}
								} else {
									if ((remoteKeys & 0x100) != 0
											|| (remoteKeys & 0x10) != 0) {
										if (SaveData.getInstance().sfxOn)
											MusicPlayer.getInstance();
										readyB = true;
										ready = false;
									}
								}
							}
						}
					} else if (owner.isRightSoftKeyPressed(keysDown)) {
						pausePending = false;
						if (SaveData.getInstance().musicOn)
							MusicPlayer.getInstance().playBackground();
					}
				}
				owner.ready = true;
				sendState();
				localSeq++;
				keysDown = owner.consumeKeys();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0)
					startTime = System.currentTimeMillis();
				waitFrames++;
			}
		} else {
			receiveState();
			if (owner.ready)
				owner.ready = false;
			if (isSynced()) {
				if (!owner.hidden) {
					if (!pausePending) {
						if (!paused) {
							// The client counts frames only for the animation and leaves as soon
							// as a packet carries a ready flag. It sets ready false when it won,
							// so the client chooses, and true when the host won.
							countdownFrame++;
							if (readyB | readyA) {
								readyB = false;
								readyA = false;
								if (leftWins >= winsNeeded) {
									ready = false;
								} else {
									ready = true;
								}
								ImageBank.getInstance().unloadGame();
								ImageBank.getInstance().loadBoard();
								ImageBank.getInstance().loadSplashBg();
								owner.state = 31;
								owner.skipFrame = true;
								if (SaveData.getInstance().musicOn)
									MusicPlayer.getInstance().playIntro();
							}
						}
					} else if (owner.isRightSoftKeyPressed(remoteKeys)) {
						pausePending = false;
						if (SaveData.getInstance().musicOn)
							MusicPlayer.getInstance().playBackground();
					}
				}
				owner.ready = true;
				remoteSeq++;
				remoteKeys = owner.consumeKeys();
				sendInput();
				waitFrames = 0;
				startTime = 0L;
				elapsedSeconds = 0L;
			} else {
				owner.ready = false;
				if (waitFrames == 0)
					startTime = System.currentTimeMillis();
				waitFrames++;
			}
		}
	}

	private void drawBackground() {
		// Paints the level backdrop inside the stadium frame. The bottom piece is anchored
		// BOTTOM|LEFT at y 185 and the right piece TOP|RIGHT at x 176.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.drawImage(ImageBank.getInstance().backgrounds[selectedLevel],
				7, 10, 0);
		graphics.drawImage(ImageBank.getInstance().stadiumTop, 0, 0, 0);
		graphics.drawImage(ImageBank.getInstance().stadiumBottom, 0, 185, 36);
		graphics.drawImage(ImageBank.getInstance().stadiumLeft, 0, 22, 0);
		graphics.drawImage(ImageBank.getInstance().stadiumRight, 176, 22, 24);
	}

	private void drawRoundEnd() {
		graphics.setClip(0, 0, 176, 220);
		drawBackground();
		if (isServer) {
			GameData.getInstance().pool.draw(graphics);
			GameData.getInstance().spare.draw(graphics);
		} else {
			GameData.getInstance().pool.drawMirrored(graphics);
			GameData.getInstance().spare.drawMirrored(graphics);
		}
		drawScores();

		// The winner's screen plays a firecracker animation over its first 25 frames, drawing 51
		// by 47 cells of the firecracker strip centred (anchor 3) at several points; the loser
		// sees only loseText.
		if (countdownFrame < 40) {
			if (leftWins >= winsNeeded) {

				// Each branch picks the strip cell by countdownFrame, so each burst moves through
				// cells 0 to 3 over a few frames.
				if (countdownFrame <= 1) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 67, 100, 3);
				} else if (countdownFrame <= 3) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 67, 100, 3);
				} else if (countdownFrame <= 5) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 67, 100, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 114, 55, 3);
				} else if (countdownFrame <= 6) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 67, 100, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 114, 55, 3);
				} else if (countdownFrame <= 8) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 114, 55, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 50, 120, 3);
				} else if (countdownFrame <= 9) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 114, 55, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 50, 120, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 60, 160, 3);
				} else if (countdownFrame <= 10) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 114, 55, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 50, 120, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 60, 160, 3);
				} else if (countdownFrame <= 11) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 114, 55, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 50, 120, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 60, 160, 3);
				} else if (countdownFrame <= 12) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 114, 55, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 50, 120, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 60, 160, 3);
				} else if (countdownFrame <= 13) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 50, 120, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 60, 160, 3);
				} else if (countdownFrame <= 14) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 50, 120, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 60, 160, 3);
				} else if (countdownFrame <= 16) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 50, 120, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 110, 140, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 60, 160, 3);
				} else if (countdownFrame <= 18) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 110, 140, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 30, 45, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 60, 160, 3);
				} else if (countdownFrame <= 20) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 110, 140, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 30, 45, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 88, 90, 3);
				} else if (countdownFrame <= 22) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 30, 45, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 88, 90, 3);
				} else if (countdownFrame <= 24) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 2, 0, 51, 47, 0, 88, 90, 3);
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 30, 45, 3);
				} else if (countdownFrame <= 25) {
					graphics.drawRegion(ImageBank.getInstance().firecracker, 51 * 3, 0, 51, 47, 0, 88, 90, 3);
				}

				TextRenderer.getInstance().style = 1;
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().winText, 88,
						110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
			} else {
				TextRenderer.getInstance().style = 1;
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().loseText, 88,
						110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
			}

		} else {
			// After 40 frames the OK prompt appears only on the winner's screen, since only the
			// winner's keys are read in updateRoundEnd.
			if (leftWins >= winsNeeded) {
				TextRenderer.getInstance().style = 1;
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().winText, 88,
						110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);

				if (running) {
					if (pausePending) {
						int boxH = TextRenderer.getInstance().boldFont
								.getHeight() + 10;
						TextRenderer.getInstance().style = 1;
						graphics.setColor(0);

						graphics.fillRect(0, 110 - (boxH >> 1), 176, boxH);
						graphics.setFont(TextRenderer.getInstance().boldFont);
						graphics.setColor(0x60BF00);
						graphics.drawString("PAUSE", 88,
								110 - (TextRenderer.getInstance().boldFont
										.getHeight() >> 1), 17);
						owner.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_RESUME);
					} else {
						owner.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_OK);
					}
				}
			} else {
				TextRenderer.getInstance().style = 1;
				TextRenderer.getInstance().drawText(graphics,
						GameData.getInstance().loseText, 88,
						110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
				if (pausePending) {
					int boxH = TextRenderer.getInstance().boldFont.getHeight() + 10;
					TextRenderer.getInstance().style = 1;
					graphics.setColor(0);

					graphics.fillRect(0, 110 - (boxH >> 1), 176, boxH);
					graphics.setFont(TextRenderer.getInstance().boldFont);
					graphics.setColor(0x60BF00);
					graphics.drawString("PAUSE", 88,
							110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
					owner.drawHud(ImageBank.NO_INDEX,
							ImageBank.INDEX_RESUME);
				}
			}
		}

		// Covers the centre with pleaseWaitText while the peer reports a pause and this side is
		// not paused itself.
		if (running && !pausePending && paused) {
			int boxH = TextRenderer.getInstance().boldFont.getHeight() + 10;
			graphics.setColor(0);

			graphics.fillRect(0, 110 - (boxH >> 1), 176, boxH);

			TextRenderer.getInstance().style = 1;
			TextRenderer.getInstance().drawText(graphics,
					GameData.getInstance().pleaseWaitText, 88,
					110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
		}
	}

	private void updateWaiting() {
		// Runs after disconnect. Keys are drained every frame; while visible, bit 8 returns to the
		// menu, and the frame is always marked ready.
		int keys = owner.consumeKeys();
		if (owner.hidden) {
			owner.discardKeys();
		} else if ((keys & 8) != 0) {
			returnToMenu();
		}
		owner.ready = true;
	}

	private void drawWaiting() {
		// Redraws the last screen as backdrop; options shows the match only. Then it covers the
		// centre with waitingText and offers the back key.
		switch (owner.state) {
		case 31:
			drawLobby();
			break;
		case 32:
			drawLoading();
			break;
		case 33:
		case 35:
			drawMatch();
			break;
		case 34:
			drawRoundEnd();
			break;
		}
		int boxH = TextRenderer.getInstance().boldFont.getHeight() + 10;

		graphics.setColor(0);
		graphics.fillRect(0, 110 - (boxH >> 1), 176, boxH);

		TextRenderer.getInstance().style = 1;
		TextRenderer.getInstance().drawText(graphics,
				GameData.getInstance().waitingText, 88,
				110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
		owner.drawHud(ImageBank.INDEX_BACK, ImageBank.NO_INDEX);
	}

	private void updateTimer() {
		// Removes one timer unit every 15 calls, as tick runs 0..14, and stops at 0. A limit of 90
		// lasts 90 * 15 = 1350 frames.
		if (startValue > 0) {
			if (tick == 14) {
				if (timer > 0)
					timer--;
				tick = 0;
			} else {
				tick++;
			}
		}
	}

	/**
	 * Only exactly 0 counts: the unlimited -1 never expires.
	 */
	private boolean isTimerExpired() {
		if (timer == 0)
			return true;
		return false;
	}

	/**
	 * Frees the match images and switches to state 1 with the menu screen set to load from step 0.
	 */
	public final void returnToMenu() {
		ImageBank.getInstance().unloadGame();
		owner.menuScreen.nested = true;
		owner.menuScreen.step = 0;
		owner.menuScreen.loadProgress = 0;
		owner.skipFrame = true;
		owner.state = 1;
		owner.tickBlink();
	}

	/**
	 * Closes the link and the shared Keys server and scanner. running ends false whether or not
	 * closing throws, so update and draw switch to the waiting screen.
	 */
	public final void disconnect() {
		try {
			if (connection != null)
				connection.close();
			Keys.server.close();
			Keys.scanner.stopScan();
			connection = null;
			running = false;
		} catch (Exception e) {
			running = false;
		}
	}
}
