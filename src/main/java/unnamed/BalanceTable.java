package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One cannon: the player's at the bottom of the field (x 12 to 164, y 22 to 174) or the
 * opponent's at the top. LEFT and RIGHT move it (slideLeft, slideRight), UP and DOWN turn its aim
 * (aimLeft, aimRight) through angles 0 to 9. In single player the top cannon is the computer,
 * whose strength on each planet is a row of values.
 */
public final class BalanceTable
{
    /**
     * values[planet][column]: the computer's speed (how fast it follows the ball) and acceleration
     * (how often it hits a return hard), drawn as bars on the level select screen at 3 and 2 px a
     * unit.
     */
    public static final int speedColumn = 0;
    public static final int accelColumn = 1;
    public static final int[][] values = {{4, 2}, {5, 3}, {5, 4}, {6, 5}, {7, 6}, {7, 7}, {8, 8},
                                          {9, 9}, {10, 10}, {12, 12}};

    // How long a caught item lasts, in ticks.
    private static final int EFFECT_TICKS = 100;

    public int posX;
    public int posY;
    public int width = 40;
    public int height = 12;
    public int angle;
    public boolean armed;
    public boolean firing;
    public boolean hardHit;
    public Ball nearestBall;

    private boolean bottom;
    private int look;
    private Ball held;
    private int effect;
    private int effectTicks;
    private boolean computer;
    private int speed;
    private int accel;
    private int serveDelay;

    /**
     * Picks the picture column and the side: true is the bottom cannon (the host's in
     * multiplayer). The computer's play is switched off until setComputer.
     */
    public final void setLevel(int picture, boolean lower)
    {
        look = picture;
        bottom = lower;
        computer = false;
        clear();
    }

    /**
     * Switches the computer's play on, stronger on later planets and against a higher class.
     */
    public final void setComputer(int kind, int planet)
    {
        computer = true;
        speed = values[planet][speedColumn] + kind;
        accel = values[planet][accelColumn];
    }

    /**
     * Centres the cannon on its side, drops a held ball and ends any item.
     */
    public final void clear()
    {
        posX = 88 - (width >> 1);
        if (bottom)
        {
            posY = 174 - height - 4;
        }
        else
        {
            posY = 22 + 4;
        }
        angle = 4;
        held = null;
        armed = false;
        firing = false;
        hardHit = false;
        effect = 0;
        effectTicks = 0;
        serveDelay = 0;
    }

    public final void attach(Ball ball)
    {
        held = ball;
        armed = true;
        ball.stopped = true;
        placeHeld();
    }

    public final boolean canLaunch()
    {
        return held != null;
    }

    /**
     * Sends a held ball off along the aim. Held without a ball, fire makes the next return a hard
     * one.
     */
    public final void launch()
    {
        firing = true;
        if (held != null)
        {
            aim(held);
            held.movingDown = !bottom;
            held.stopped = false;
            held = null;
            armed = false;
        }
        else
        {
            hardHit = true;
        }
    }

    public final void release()
    {
        firing = false;
        hardHit = false;
    }

    public final void slideLeft()
    {
        slide(effect == 8 ? step(5) : -step(5));
    }

    public final void slideRight()
    {
        slide(effect == 8 ? -step(5) : step(5));
    }

    public final void aimLeft()
    {
        setAngle(angle > 0 ? angle - 1 : 0);
    }

    public final void aimRight()
    {
        setAngle(angle < 9 ? angle + 1 : 9);
    }

    public final void setAngle(int a)
    {
        angle = a;
    }

    public final void moveTo(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final void applyFast()
    {
        startEffect(5);
    }

    public final void applySlow()
    {
        startEffect(6);
    }

    public final void applyFreeze()
    {
        startEffect(7);
    }

    public final void applyReverse()
    {
        startEffect(8);
    }

    public final void applyStick()
    {
        startEffect(9);
    }

    /**
     * Sends a ball that met the cannon back along the aim, or holds it while the sticky item
     * lasts. The caller sets the ball's vertical direction.
     */
    public final void bounceBall(Ball ball)
    {
        if (effect == 9 && held == null)
        {
            attach(ball);
            return;
        }
        aim(ball);
        if (bottom)
        {
            ball.posY = posY - ball.height;
        }
        else
        {
            ball.posY = posY + height;
        }
    }

    /**
     * One frame: items run out, the computer plays, and a held ball moves with the cannon.
     */
    public final void tick()
    {
        if (effectTicks > 0 && --effectTicks == 0)
        {
            effect = 0;
        }
        if (computer)
        {
            play();
        }
        if (held != null)
        {
            placeHeld();
        }
    }

    public final void draw(Graphics g)
    {
        drawAt(g, posX, posY, bottom, angle);
    }

    /**
     * Draws the cannon turned round with the field, as the other phone sees it.
     */
    public final void drawMirrored(Graphics g)
    {
        drawAt(g, 164 - (posX - 12) - width, 22 + (174 - (posY + height)), !bottom, 9 - angle);
    }

    private void drawAt(Graphics g, int x, int y, boolean lower, int aim)
    {
        // Row 1 of the 40x12 cells is the firing picture.
        int row = firing ? 12 : 0;
        if (lower)
        {
            g.drawRegion(ImageBank.getInstance().cannonBotLower, look * 40, row, width, height, 0, x, y, 0);
        }
        else
        {
            g.drawRegion(ImageBank.getInstance().cannonBotUpper, look * 40, row, width, height, 0, x, y, 0);
        }
        // The aim: angle 0 points far left, 9 far right.
        int cx = x + (width >> 1);
        int cy = lower ? y : y + height;
        g.setColor(armed ? 0xffffff : 0xffdd00);
        g.drawLine(cx, cy, cx + (aim - 4) * 3 - 1, lower ? cy - 8 : cy + 8);
    }

    /**
     * Aims 0 to 4 go left and 5 to 9 right; the middle ones steepest (speed pattern 3 to 8).
     */
    private void aim(Ball ball)
    {
        int steep = angle < 5 ? angle : 9 - angle;
        ball.movingRight = angle >= 5;
        ball.setSpeedPattern(steep == 4 ? 8 : 3 + steep);
    }

    /**
     * A step of the given size as the caught item changes it: fast, slow or frozen.
     */
    private int step(int size)
    {
        if (effect == 5)
        {
            return size + 3;
        }
        if (effect == 6)
        {
            return (size + 1) >> 1;
        }
        return effect == 7 ? 0 : size;
    }

    private void slide(int distance)
    {
        posX += distance;
        if (posX < 12)
        {
            posX = 12;
        }
        else if (posX + width > 164)
        {
            posX = 164 - width;
        }
    }

    private void startEffect(int kind)
    {
        effect = kind;
        effectTicks = EFFECT_TICKS;
    }

    private void placeHeld()
    {
        held.posX = posX + ((width - held.width) >> 1);
        held.posY = bottom ? posY - held.height : posY + height;
    }

    /**
     * The computer follows the ball nearest its side, serves a held ball after a short wait with
     * a random aim, and on stronger planets hits returns hard.
     */
    private void play()
    {
        GameSprite item = GameData.getInstance().item;
        if (held != null)
        {
            if (++serveDelay > 15)
            {
                serveDelay = 0;
                setAngle(item.randomInt(10));
                launch();
                release();
            }
            return;
        }
        Ball ball = nearestBall;
        // It moves only while the ball comes its way.
        if (ball == null || !ball.active || ball.movingDown)
        {
            return;
        }
        int offset = ball.posX + (ball.width >> 1) - (posX + (width >> 1));
        int most = step(speed >> 1);
        if (effect == 8)
        {
            offset = -offset;
        }
        slide(offset > most ? most : (offset < -most ? -most : offset));
        // A random aim, and a ball coming close is hit hard on accel chances in 20.
        setAngle(item.randomInt(10));
        hardHit = ball.posY < posY + 40 && item.randomInt(20) < accel;
    }
}
