/*
 * Obstacle with two kinds chosen by setKind, advanced one tick per update() and drawn by draw or,
 * mirrored, by drawDisplay. Kind 0 stays centred. Once lockTarget hands it a ball, it pulls the
 * ball toward (83, 100), relaunches it in random directions and releases it after it leaves the
 * hit box. Kind 1 slides sideways 4 pixels per tick, bouncing between x 12 and 164. randomInt
 * draws from GameData's shared Random.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Shooter
{
    public int kind;
    public int hitX, hitY, hitWidth, hitHeight;
    public int velocity;
    public int frame;
    private int targetDelay;
    private Ball target;
    private int timer;
    private int waitCount;
    public int x;
    public int y;
    private int width;
    private int height;

    public final void setKind(int k)
    {
        kind = k;
        frame = 0;
        target = null;
        waitCount = 0;

        // A kind other than 0 or 1 changes only the fields reset above.
        switch (kind)
        {
            case 0:
                width = 48;
                height = 48;
                hitX = 11;
                hitY = 11;
                hitWidth = 24;
                hitHeight = 24;
                // Centres the sprite on (88, 98): for kind 0, x = 88 - 24 = 64 and y = 98 - 24 =
                // 74.
                x = 88 - (width >> 1);
                y = 98 - (height >> 1);
                break;
            case 1:
                width = 24;
                height = 24;
                hitX = 1;
                hitY = 1;
                hitWidth = 22;
                hitHeight = 22;
                x = 88 - (width >> 1);
                y = 98 - (height >> 1);
                velocity = -4;
                break;
        }
    }

    public final void update()
    {
        // Any kind other than 0 takes the kind 1 path.
        if (kind == 0)
        {
            frame++;
            if (frame == 8)
            {
                frame = 0;
            }

            if (target != null)
            {
                // On the tick where timer equals targetDelay the ball gets random directions and a
                // random speed pattern and is unfrozen; timer then passes targetDelay, so this
                // runs once per lock.
                if (timer == targetDelay)
                {
                    if (randomInt(2) == 0)
                    {
                        target.movingRight = true;
                    }
                    else
                    {
                        target.movingRight = false;
                    }

                    if (randomInt(2) == 0)
                    {
                        target.movingDown = true;
                    }
                    else
                    {
                        target.movingDown = false;
                    }

                    target.setSpeedPattern(randomInt(6) + 3);
                    target.stopped = false;

                    timer++;
                }
                else if (timer > targetDelay)
                {
                    // After launch the ball stays targeted until it no longer overlaps; releasing
                    // it lets lockTarget take a new ball. The third release in a row (counts 0, 1,
                    // 2) advances the ball's frame and restarts the count.
                    if (!hitsTarget())
                    {
                        if (waitCount == 2)
                        {
                            target.advanceFrame();
                            waitCount = 0;
                        }
                        else
                        {
                            waitCount++;
                        }
                        target = null;
                    }
                }
                else
                {
                    // Before launch the ball moves one pixel per axis per tick; from (90, 95) it
                    // reaches (85, 100) after five ticks.
                    if (target.posX > 83)
                    {
                        target.setPosition(target.posX - 1, target.posY);
                    }
                    else if (target.posX < 83)
                    {
                        target.setPosition(target.posX + 1, target.posY);
                    }
                    if (target.posY > 100)
                    {
                        target.setPosition(target.posX, target.posY - 1);
                    }
                    else if (target.posY < 100)
                    {
                        target.setPosition(target.posX, target.posY + 1);
                    }

                    timer++;
                }
            }
        }
        else
        {
            frame++;
            if (frame == 5)
            {
                frame = 0;
            }

            x += velocity;
            // Overshoot is clamped and velocity flipped; with width 24 x stays in 12..140.
            if (x < 12)
            {
                velocity = 4;
                x = 12;
            }
            else if (x + width > 164)
            {
                velocity = -4;
                x = 164 - width;
            }
        }
    }

    /**
     * Strict comparisons mean boxes that only share an edge do not overlap.
     */
    private boolean overlaps(int ax, int ay, int ax2, int ay2, int bx, int by, int bx2, int by2)
    {
        if (bx < ax2 && by < ay2 && bx2 > ax && by2 > ay)
        {
            return true;
        }
        return false;
    }

    public final boolean hitsTarget()
    {
        // Each hit box is its owner's position plus an offset, extended by its hit size; a target
        // must be locked.
        int x1 = target.posX + target.offsetX, y1 = target.posY + target.offsetY, x2 = x1 + target.hitWidth, y2 = y1 + target.hitHeight;
        int x3 = x + hitX, y3 = y + hitY, x4 = x3 + hitWidth, y4 = y3 + hitHeight;

        if (overlaps(x1, y1, x2, y2, x3, y3, x4, y4))
        {
            return true;
        }
        return false;
    }

    public final int randomInt(int n)
    {
        if (n <= 0)
        {
            throw new IllegalArgumentException("n must be positive");
        }
        
        int nextInt, modulus;
        // Redraws while nextInt minus its remainder plus n - 1 is negative. With n = 2 and nextInt
        // -3, the remainder is -1 and -3 + 1 + 1 = -1, so it draws again.
        do
        {
            nextInt = GameData.getInstance().random.nextInt();
            modulus = nextInt % n;
        }
        while (nextInt - modulus + (n - 1) < 0);

        return modulus;
    }

    public final void draw(Graphics g)
    {
        if (kind == 0)
        {
            // Frames sit side by side in one strip, so frame f starts at f * width.
            g.drawRegion(ImageBank.getInstance().specialType1, frame * width, 0, width, height, 0, x, y, 0);
        }
        else
        {
            g.drawRegion(ImageBank.getInstance().specialType2, frame * width, 0, width, height, 0, x, y, 0);
        }
    }

    public final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    public final void drawDisplay(Graphics g)
    {
        // Mirrors both axes: kind 1 at x 12 draws at 164 - 0 - 24 = 140, and kind 0 at y 74 draws
        // at 22 + 174 - 122 = 74.
        int dx = 164 - (x - 12) - width;
        int dy = 22 + (174 - (y + height));

        if (kind == 0)
        {
            g.drawRegion(ImageBank.getInstance().specialType1, frame * width, 0, width, height, 0, dx, dy, 0);
        }
        else
        {
            g.drawRegion(ImageBank.getInstance().specialType2, frame * width, 0, width, height, 0, dx, dy, 0);
        }
    }

    public final void lockTarget(Ball b)
    {
        // A call made while a ball is already held is ignored; the new ball is frozen and held for
        // targetDelay ticks.
        if (target == null)
        {
            target = b;
            target.stopped = true;
            timer = 0;
            targetDelay = randomInt(10) + 10;
        }
    }
}
