/*
 * A game ball that moves one pixel per step call along a repeating slope pattern, bounces off side
 * walls at x 12 and 164, and is drawn from one frame of the shared ball image. setup activates it;
 * checkPaddleHit and collideWith flip its direction flags when its hit box overlaps something, and
 * a Shooter hit also picks a new slope through setSpeedPattern.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Ball {
	public int posX;
	public int posY;
	public int width = 8;
	public int height = 8;
	public int totalStepsX;
	public int totalStepsY;
	public int timer;
	public boolean movingDown;
	public boolean movingRight;
	public boolean bouncedOffPaddle;
	/**
	 * Steps left in the current cycle on each axis; step counts them down and refills both from
	 * totalStepsX and totalStepsY once both reach zero.
	 */
	private int remainingX;
	private int remainingY;
	public int offsetX = 0;
	public int offsetY = 0;
	public int hitWidth = 8;
	public int hitHeight = 8;
	public boolean active = false;
	public boolean stopped;
	public int frame;
	public boolean flipped;
	public int variant;

	/**
	 * A zero timerValue falls back to 8 plus delay, so delay 4 gives 12. Both remaining counters
	 * are reloaded so step starts a new cycle; unusedArg is never read.
	 */
	public final void setup(int delay, int unusedArg, int timerValue, int startX, int startY, int stepsX, int stepsY,
			int frame) {
		flipped = false;
		active = true;
		stopped = false;
		if (timerValue != 0) {
			timer = timerValue;
		} else {
			timer = 8 + delay;
		}
		posX = startX;
		posY = startY;
		remainingX = stepsX;
		totalStepsX = stepsX;
		remainingY = stepsY;
		totalStepsY = stepsY;
		this.frame = frame;
	}

	public final void deactivate() {
		active = false;
		stopped = true;
		timer = 0;
		posX = 0;
		posY = 0;
	}

	public final void drawMirrored(Graphics graphics) {
		if (active) {
			// Draws the ball turned half a turn about the point (88, 98): x maps to 176 - posX -
			// width and y to 196 - posY - height, so a size-8 ball at (12, 22) lands at (156,
			// 166).
			int dx = 164 - (posX - 12) - width;
			int dy = 22 + (174 - (posY + height));
			// Frames sit two widths apart in the image, with the flipped image just after each:
			// frame 3 at width 8 starts at x 48, or 56 when flipped. Frames outside 0 to 5 reuse
			// frame 1's column.
			int srcX = width << 1;
			switch (frame) {
			case 0:
				srcX *= 0;
				break;
			case 1:
				srcX *= 1;
				break;
			case 2:
				srcX *= 2;
				break;
			case 3:
				srcX *= 3;
				break;
			case 4:
				srcX *= 4;
				break;
			case 5:
				srcX *= 5;
				break;
			default:
				break;
			}
			if (flipped) {
				srcX += width;
			}
			graphics.drawRegion(ImageBank.getInstance().ball, srcX, 0, width, height, 0, dx, dy, 0);
		}
	}

	public final void draw(Graphics graphics) {
		if (active) {
			int srcX = width << 1;
			switch (frame) {
			case 0:
				srcX *= 0;
				break;
			case 1:
				srcX *= 1;
				break;
			case 2:
				srcX *= 2;
				break;
			case 3:
				srcX *= 3;
				break;
			case 4:
				srcX *= 4;
				break;
			case 5:
				srcX *= 5;
				break;
			default:
				break;
			}
			if (flipped) {
				srcX += width;
			}
			graphics.drawRegion(ImageBank.getInstance().ball, srcX, 0, width, height, 0, posX, posY, 0);
		}
	}

	/**
	 * A Shooter of kind 0 just locks onto the ball. For any other kind, each probe shifts the
	 * Shooter's box one box size toward the side the ball comes from, one pixel narrower on the
	 * other axis so a corner touch is not taken as a side hit; a match reverses that direction and
	 * nudges the ball a pixel away.
	 */
	public final boolean collideWith(Shooter shooter) {
		int shooterX = shooter.x + shooter.hitX;
		int shooterY = shooter.y + shooter.hitY;
		int shooterRight = shooterX + shooter.hitWidth;
		int shooterBottom = shooterY + shooter.hitHeight;
		int ballLeft = posX + offsetX;
		int ballTop = posY + offsetY;
		int ballRight = ballLeft + hitWidth;
		int ballBottom = ballTop + hitHeight;
		if (overlaps(shooterX, shooterY, shooterRight, shooterBottom, ballLeft, ballTop, ballRight, ballBottom)) {
			if (shooter.kind == 0) {
				shooter.lockTarget(this);
				return true;
			}
			int setDown = 0;
			int setUp = 0;
			int setRight = 0;
			int setLeft = 0;
			if (movingRight) {
				if (overlaps(shooterX - shooter.hitWidth, shooterY + 1, shooterRight - shooter.hitWidth,
						shooterBottom - 1, ballLeft, ballTop, ballRight, ballBottom)) {
					setLeft = 1;
				}
			} else if (overlaps(shooterX + shooter.hitWidth, shooterY + 1, shooterRight + shooter.hitWidth,
					shooterBottom - 1, ballLeft, ballTop, ballRight, ballBottom)) {
				setRight = 1;
			}
			if (movingDown) {
				if (overlaps(shooterX + 1, shooterY - shooter.hitHeight, shooterRight - 1,
						shooterBottom - shooter.hitHeight, ballLeft, ballTop, ballRight, ballBottom)) {
					setUp = 1;
				}
			} else if (overlaps(shooterX + 1, shooterY + shooter.hitHeight, shooterRight - 1,
					shooterBottom + shooter.hitHeight, ballLeft, ballTop, ballRight, ballBottom)) {
				setDown = 1;
			}
			if (setLeft != 0) {
				movingRight = false;
				posX--;
			}
			if (setRight != 0) {
				movingRight = true;
				posX++;
			}
			if (setUp != 0) {
				movingDown = false;
				posY--;
			}
			if (setDown != 0) {
				movingDown = true;
				posY++;
			}
			// setSpeedPattern keeps the current slope for any value outside 3 to 8.
			setSpeedPattern(shooter.randomInt(6) + 3);
			return true;
		}
		return false;
	}

	public final void advanceFrame() {
		if (frame < 5) {
			frame++;
			timer += 2;
		}
	}

	/**
	 * Tests only the object the ball is heading toward: pool when moving down, spare when moving
	 * up. bounceBall runs while the old direction flags are still set; then the vertical direction
	 * flips, and bouncedOffPaddle records which of the two was hit.
	 */
	public final boolean checkPaddleHit() {
		if (movingDown) {
			int paddleX = GameData.getInstance().pool.posX;
			int paddleY = GameData.getInstance().pool.posY;
			int paddleRight = paddleX + GameData.getInstance().pool.width;
			int paddleBottom = paddleY + GameData.getInstance().pool.height;
			int ballX = posX + offsetX;
			int ballY = posY + offsetY;
			if (overlaps(paddleX, paddleY, paddleRight, paddleBottom, ballX, ballY, ballX + hitWidth, ballY + hitHeight)) {
				if (GameData.getInstance().pool.hardHit) {
					advanceFrame();
				}
				GameData.getInstance().pool.bounceBall(this);
				movingDown = false;
				bouncedOffPaddle = true;
				return true;
			}
		} else {
			int paddleX = GameData.getInstance().spare.posX;
			int paddleY = GameData.getInstance().spare.posY;
			int paddleRight = paddleX + GameData.getInstance().spare.width;
			int paddleBottom = paddleY + GameData.getInstance().spare.height;
			int ballX = posX + offsetX;
			int ballY = posY + offsetY;
			if (overlaps(paddleX, paddleY, paddleRight, paddleBottom, ballX, ballY, ballX + hitWidth, ballY + hitHeight)) {
				if (GameData.getInstance().spare.hardHit) {
					advanceFrame();
				}
				GameData.getInstance().spare.bounceBall(this);
				movingDown = true;
				bouncedOffPaddle = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Clamps the ball and turns it around: posX 10 becomes 12 moving right, and posX 160 at width
	 * 8 becomes 156 moving left. Only x is checked.
	 */
	public final boolean bounceOffWalls() {
		if (posX < 12) {
			posX = 12;
			movingRight = true;
			return true;
		}
		if (posX + width > 164) {
			posX = 164 - width;
			movingRight = false;
			return true;
		}
		return false;
	}

	/**
	 * Strict comparisons, so boxes that only share an edge do not overlap: a box ending at x 10
	 * and one starting at x 10 return false.
	 */
	private boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
		if (bx1 < ax2 && by1 < ay2 && bx2 > ax1 && by2 > ay1) {
			return true;
		}
		return false;
	}

	/**
	 * Moves on the axis with more steps left, or on both when the counts are equal, and returns
	 * the number of axes moved. With totals 5 and 4, one x-only call leaves 4 and 4, then four
	 * diagonal calls follow, giving 5 by 4 pixels per cycle.
	 */
	public final int step() {
		if (remainingX == 0 && remainingY == 0) {
			remainingX = totalStepsX;
			remainingY = totalStepsY;
		}
		int dirX;
		if (movingRight) {
			dirX = 1;
		} else {
			dirX = -1;
		}
		int dirY;
		if (movingDown) {
			dirY = 1;
		} else {
			dirY = -1;
		}
		int result;
		if (remainingX == remainingY) {
			posX += dirX;
			posY += dirY;
			remainingX--;
			remainingY--;
			result = 2;
		} else if (remainingX > remainingY) {
			posX += dirX;
			remainingX--;
			result = 1;
		} else {
			posY += dirY;
			remainingY--;
			result = 1;
		}
		return result;
	}

	/**
	 * The remaining counters are left alone, so the new slope takes effect when step next refills
	 * them.
	 */
	public final void setSpeedPattern(int pattern) {
		switch (pattern) {
		case 3:
			totalStepsX = 2;
			totalStepsY = 1;
			break;
		case 4:
			totalStepsX = 5;
			totalStepsY = 4;
			break;
		case 5:
			totalStepsX = 4;
			totalStepsY = 5;
			break;
		case 6:
			totalStepsX = 1;
			totalStepsY = 2;
			break;
		case 7:
			totalStepsX = 2;
			totalStepsY = 7;
			break;
		case 8:
			totalStepsX = 1;
			totalStepsY = 8;
			break;
		default:
			break;
		}
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public final void setAppearance(boolean flipped, int variant) {
		this.flipped = flipped;
		this.variant = variant;
	}
}
