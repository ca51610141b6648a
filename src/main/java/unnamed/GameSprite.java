/*
 * Runs one falling-block or item object on the playing field. setLevel sets how many updates a
 * block waits before it spawns, reset and setType fix its size and animation length for each type,
 * and update advances the spawn delay, the animation frame and the vertical drift on each tick.
 * bounceOff tests a Ball against an active type-0 block, reflects the ball and turns the block
 * into a new type that drifts until update sees it leave rows 22 to 174 and resets it. draw and
 * drawMirrored paint the current type from ImageBank sheets, the second one flipped across the
 * field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameSprite
{
	/**
	 * Number of update calls a block counts up before each spawn attempt. Only setLevel sets it,
	 * so a level outside 0 to 9 keeps the earlier value.
	 */
	private int speed;
	public int type;
	public boolean active;
	private int yDrift;
	public int frame;
	public int posX;
	public int posY;
	private int width;
	private int height;
	/**
	 * Counts update calls toward speed. Once it equals speed it stops growing, so every later
	 * update of an inactive block retries the spawn. Only reset sets it back to 0.
	 */
	private int delayCounter;
	/**
	 * Animation length for the current type. A value of 0 or 1 keeps frame at 0, because update
	 * only advances frame while it is below frameCount - 1.
	 */
	private int frameCount;

	/**
	 * Width, height, frameCount and delayCounter are left unchanged here, so a full block state
	 * also needs reset or setType(0).
	 */
	public final void setLevel(int level)
	{
		active = false;
		type = 0;
		
		switch (level)
		{
			case 0 :
			case 1 :
			case 2 :
				speed = 214;
				break;
			case 3 :
			case 4 :
			case 5 :
			case 6 :
				speed = 171;
				break;
			case 7 :
			case 8 :
			case 9 :
				speed = 142;
				break;
		}
	}

	public final void reset()
	{
		frameCount = 6;
		frame = 0;
		delayCounter = 0;
		active = false;
		type = 0;
		width = 16;
		height = 8;
		yDrift = 0;
	}

	/**
	 * Only the size and frame count change here. active, position and yDrift are kept, so a block
	 * hit in bounceOff carries on from where it was. A type outside 0 to 9 keeps the previous
	 * size.
	 */
	public final void setType(int objectType)
	{
		type = objectType;
		
		switch (type)
		{
			case 0 :
				frameCount = 6;
				width = 16;
				height = 8;
				break;
			case 1 :
				frameCount = 4;
				height = 14;
				width = 14;
				break;
			case 2 :
				frameCount = 3;
				height = 14;
				width = 14;
				break;
			case 3 :
				frameCount = 0;
				width = 11;
				height = 11;
				break;
			case 4 :
				frameCount = 0;
				width = 11;
				height = 11;
				break;
			case 5 :
			case 8 :
				frameCount = 2;
				width = 13;
				height = 8;
				break;
			case 6 :
			case 7 :
			case 9 :
				frameCount = 0;
				width = 14;
				height = 14;
				break;
		}
		
		frame = 0;
	}

	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public final void update()
	{
		// update sprite
		
		if (type == 0)
		{
			// The counter reaches speed at one step per update. After that, each update picks a
			// column and tries to appear.
			if (!active)
			{
				if (delayCounter == speed)
				{
					// If randomInt returns 3, posX is 3 * 16 + 12 = 60 with the 16-pixel block
					// width. posY is 9 * 8 + 22 = 94 with the 8-pixel height.
					posX = randomInt(8) * width + 12;
					posY = (9 * height) + 22;
					
					// If the spot overlaps what GameData's state reports, the block stays inactive
					// and the next update tries another column.
					if (!GameData.getInstance().state.intersects(posX, posY, width, height))
					{
						active = true;
					}
				}
				else
				{
					delayCounter++;
				}
			}
		}
		else
		{
			// An item is reset to an inactive block once its top goes above 22 or its bottom
			// passes 174.
			if (posY < 22)
			{
				reset();
			}
			else if (posY + height > 174)
			{
				reset();
			}
		}
		
		if (frame < (frameCount - 1))
		{
			frame++;
		}
		else
		{
			frame = 0;
		}

		// Drift is applied after the bounds check. An item moves out of range on one update and is
		// reset on the next, and after reset its yDrift of 0 keeps it still.
		posY += yDrift;
	}

	/**
	 * Tests this object's box against the BalanceTable's box whatever active or type is. Boxes
	 * that only share an edge do not count.
	 */
	public final boolean collidesWith(BalanceTable other)
	{
		// determine if bounds collide or intersect - bounding box algo
		
		int aLeft = other.posX;
		int aTop = other.posY;
		int aRight = aLeft + other.width;
		int aBottom = aTop + other.height;

		int bLeft = posX;
		int bTop = posY;
		int bRight = bLeft + width;
		int bBottom = bTop + height;
		
		if (overlaps(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom))
		{
			return true;
		}
		
		return false;
	}

	public final void draw(Graphics graphics)
	{
		if (active)
		{
			switch (type)
			{
				case 0 :
					// frame / 2 maps the six frames to sheet columns 7, 8 and 9, at x 112, 128 and
					// 144.
					graphics.drawRegion(ImageBank.getInstance().blocks, (7 + (frame / 2)) * 16, 0, width, height, Sprite.TRANS_NONE, posX, posY, 0);
					break;
				case 1 :
					graphics.drawRegion(ImageBank.getInstance().multiball2, frame * width, 0, width, height, Sprite.TRANS_NONE, posX, posY, 0);
					break;
				case 2 :
					graphics.drawRegion(ImageBank.getInstance().multiball3, frame * width, 0, width, height, Sprite.TRANS_NONE, posX, posY, 0);
					break;
				case 3 :
					graphics.drawImage(ImageBank.getInstance().coinGold, posX, posY, 0);
					break;
				case 4 :
					graphics.drawImage(ImageBank.getInstance().coinSilver, posX, posY, 0);
					break;
				case 5 :
					graphics.drawRegion(ImageBank.getInstance().size, 0, frame * height, width, height, Sprite.TRANS_NONE, posX, posY, 0);
					break;
				case 6 :
					graphics.drawRegion(ImageBank.getInstance().item, 0, 0, width, height, Sprite.TRANS_NONE, posX, posY, 0);
					break;
				case 7 :
					graphics.drawRegion(ImageBank.getInstance().item, width, 0, width, height, Sprite.TRANS_NONE, posX, posY, 0);
					break;
				case 8 :
					graphics.drawRegion(ImageBank.getInstance().size, width, frame * height, width, height, Sprite.TRANS_NONE, posX, posY, 0);
					break;
				case 9 :
					graphics.drawRegion(ImageBank.getInstance().item, 2 * width, 0, width, height, Sprite.TRANS_NONE, posX, posY, 0);
					break;
			}
		}
	}
	
	public final void drawMirrored(Graphics graphics)
	{
		// Reflects x within the strip that starts at 12 and reflects y between 22 and 174. For
		// example, a 16x8 block at posX 12, posY 22 is drawn at x 148, y 166.
		if (active)
		{
			// reverse items
			int x = 164 - (posX - 12) - width;
			int y = 22 + (174 - (posY + height));
			
			switch (type)
			{
				case 0 : graphics.drawRegion(ImageBank.getInstance().blocks, (7 + (frame / 2)) * 16, 0, width, height, Sprite.TRANS_NONE, x, y, 0); break;
				case 1 : graphics.drawRegion(ImageBank.getInstance().multiball2, frame * width, 0, width, height, Sprite.TRANS_NONE, x, y, 0); break;
				case 2 : graphics.drawRegion(ImageBank.getInstance().multiball3, frame * width, 0, width, height, Sprite.TRANS_NONE, x, y, 0); break;
				case 3 : graphics.drawImage(ImageBank.getInstance().coinGold, x, y, 0); break;
				case 4 : graphics.drawImage(ImageBank.getInstance().coinSilver, x, y, 0); break;
				case 5 : graphics.drawRegion(ImageBank.getInstance().size, 0, frame * height, width, height, Sprite.TRANS_NONE, x, y, 0); break;
				case 6 : graphics.drawRegion(ImageBank.getInstance().item, 0, 0, width, height, Sprite.TRANS_NONE, x, y, 0); break;
				case 7 : graphics.drawRegion(ImageBank.getInstance().item, width, 0, width, height, Sprite.TRANS_NONE, x, y, 0); break;
				case 8 : graphics.drawRegion(ImageBank.getInstance().size, width, frame * height, width, height, Sprite.TRANS_NONE, x, y, 0); break;
				case 9 : graphics.drawRegion(ImageBank.getInstance().item, 2 * width, 0, width, height, Sprite.TRANS_NONE, x, y, 0); break;
			}
		}
	}

	/**
	 * Returns true only when the ball overlaps the active block and at least one side probe fires.
	 * An overlap with no side flagged leaves both the ball and the block unchanged.
	 */
	public final boolean bounceOff(Ball ball)
	{
		// determine if ball hit obj and calculate reflection angles - box collision
		
		if (type == 0 && active)
		{
			int ballLeft = ball.posX + ball.offsetX;
			int ballTop = ball.posY + ball.offsetY;
			int ballRight = ballLeft + ball.hitWidth;
			int ballBottom = ballTop + ball.hitHeight;
			int blockLeft = posX;
			int blockTop = posY;
			int blockRight = (blockLeft + width) - 1;
			int blockBottom = (blockTop + height) - 1;
			boolean hitBottom = false;
			boolean hitTop = false;
			boolean hitRight = false;
			boolean hitLeft = false;
			
			if (overlaps(ballLeft, ballTop, ballRight, ballBottom, blockLeft, blockTop, blockRight, blockBottom))
			{
				if (ball.movingRight)
				{
					// Each probe is the block shifted one block width or height toward the ball's
					// approach and inset 1 pixel on the other axis. A side counts only if the ball
					// overlaps this shifted box as well as the block.
					if (overlaps(ballLeft, ballTop, ballRight, ballBottom, blockLeft - width, blockTop + 1, blockRight - width, blockBottom - 1))
					{
						hitLeft = true;
					}
				}
				else
				{
					if (overlaps(ballLeft, ballTop, ballRight, ballBottom, blockLeft + width, blockTop + 1, blockRight + width, blockBottom - 1))
					{
						hitRight = true;
					}
				}
				
				if (ball.movingDown)
				{
					if (overlaps(ballLeft, ballTop, ballRight, ballBottom, blockLeft + 1, blockTop - height, blockRight - 1, blockBottom - height))
					{
						hitTop = true;
					}
				}
				else
				{
					if (overlaps(ballLeft, ballTop, ballRight, ballBottom, blockLeft + 1, blockTop + height, blockRight - 1, blockBottom + height))
					{
						hitBottom = true;
					}
				}
			}
	
			// reflect the ball unless its frame is 5
			
			if (ball.frame != 5)
			{
				// A horizontal flag and a vertical flag can both be set, which reverses both
				// directions. Each reversal also nudges the ball 1 pixel.
				if (hitLeft)
				{
					ball.movingRight = false;
					ball.setPosition(ball.posX - 1, ball.posY);
				}
				
				if (hitRight)
				{
					ball.movingRight = true;
					ball.setPosition(ball.posX + 1, ball.posY);
				}
				
				if (hitTop)
				{
					ball.movingDown = false;
					ball.setPosition(ball.posX, ball.posY - 1);
				}
				
				if (hitBottom)
				{
					ball.movingDown = true;
					ball.setPosition(ball.posX, ball.posY + 1);
				}
			}
	
			if (hitLeft | hitRight | hitTop | hitBottom) // turn the block into a random item and set its fall drift
			{
				// The block keeps its position and active flag and then drifts 4 pixels per
				// update: down when ball.bouncedOffPaddle is set, up otherwise.
				setType(randomInt(9) + 1);
				
				if (ball.bouncedOffPaddle) // fall direction depends on the ball
				{
					yDrift = 4;
				}
				else
				{
					yDrift = -4;
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The comparisons are strict, so boxes that touch only at an edge do not overlap. For example,
	 * aRight 20 with bLeft 20 gives false.
	 */
	private boolean overlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom)
	{
		if ((bLeft < aRight) && (bTop < aBottom) && (bRight > aLeft) && (bBottom > aTop))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Draws from GameData's shared random and returns bits % n, drawing again while bits - val +
	 * (n - 1) is negative. A zero or negative n throws. For n = 8 and bits = 21, the result is 5.
	 */
	public final int randomInt(int n)
	{
		// return a random integer modulo n

		if (n <= 0)
		{
			throw new IllegalArgumentException("n must be positive");
		}

		int bits, val;

		do
		{
			bits = GameData.getInstance().random.nextInt();
			val = bits % n;
		}
		while (bits - val + (n - 1) < 0);

		return val;
	}
}
