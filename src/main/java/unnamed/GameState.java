package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The blocks of the field. Each cell is {hits left, x, y, effect ticks, picture, look}, where the
 * look is 0 for gone, 1 for standing and 2 while the hit effect plays. A client needs only x, y,
 * picture and look, which RemoteGame packs into one int a cell.
 */
public final class GameState
{
    public int[][] cells = new int[24][6];

    // Probes each block the way a type 0 sprite bounces a ball off itself.
    private final GameSprite probe = new GameSprite();

    /**
     * Lays out pairs of blocks turned round about the field's centre, so both sides face the same
     * field: 4 pairs on planet 0, one more on each later planet, in rows 54 to 134 between the
     * cannons. The planet and rally pick the places, so each rally has its own layout. Later
     * planets' blocks take more hits.
     */
    public final void setup(int planet, int rally)
    {
        Random random = new Random(planet * 31 + rally * 7 + 1);
        int pairs = 4 + planet;
        if (pairs > cells.length >> 1)
        {
            pairs = cells.length >> 1;
        }
        for (int i = 0; i < cells.length; i++)
        {
            cells[i][0] = 0;
            cells[i][1] = 12;
            cells[i][2] = 22;
            cells[i][3] = 0;
            cells[i][4] = 0;
            cells[i][5] = 0;
        }
        for (int i = 0; i < pairs; i++)
        {
            int x;
            int y;
            // Columns 16 to 144 in 16 px steps, rows 54 to 94 in 8 px steps; the pair's other
            // block sits at (160 - x, 188 - y). Row 94 is its own mirror, so it is left out.
            do
            {
                x = 16 + (Math.abs(random.nextInt()) % 9) * 16;
                y = 54 + (Math.abs(random.nextInt()) % 5) * 8;
            }
            while (intersects(x, y, 16, 8));
            int picture = (planet + rally + i) % 7;
            setCell(i << 1, x, y, picture, 1);
            setCell((i << 1) + 1, 160 - x, 188 - y, picture, 1);
            cells[i << 1][0] = 1 + planet / 4;
            cells[(i << 1) + 1][0] = 1 + planet / 4;
        }
    }

    public final void setCell(int i, int x, int y, int picture, int look)
    {
        cells[i][1] = x;
        cells[i][2] = y;
        cells[i][4] = picture;
        cells[i][5] = look;
    }

    /**
     * A ball meeting a standing block bounces off it and the block takes a hit; the last hit
     * starts its effect. A hit credits save slot slot with 10, or no slot when slot is -1.
     */
    public final boolean hitBlock(Ball ball, int slot)
    {
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i][5] == 1)
            {
                probe.setType(0);
                probe.active = true;
                probe.setPosition(cells[i][1], cells[i][2]);
                if (probe.bounceOff(ball))
                {
                    cells[i][0]--;
                    if (cells[i][0] <= 0)
                    {
                        cells[i][5] = 2;
                        cells[i][3] = 4;
                    }
                    else
                    {
                        // A block that still stands shows the cracked picture.
                        cells[i][4] = 6;
                    }
                    if (slot >= 0)
                    {
                        GameData.getInstance().slots[slot].count += 10;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void update()
    {
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i][5] == 2 && --cells[i][3] <= 0)
            {
                cells[i][5] = 0;
            }
        }
    }

    public final boolean intersects(int x, int y, int w, int h)
    {
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i][5] != 0 && x < cells[i][1] + 16 && y < cells[i][2] + 8 && x + w > cells[i][1]
                    && y + h > cells[i][2])
            {
                return true;
            }
        }
        return false;
    }

    public final void draw(Graphics g)
    {
        for (int i = 0; i < cells.length; i++)
        {
            drawCell(g, i, cells[i][1], cells[i][2]);
        }
    }

    public final void drawMirrored(Graphics g)
    {
        for (int i = 0; i < cells.length; i++)
        {
            drawCell(g, i, 164 - (cells[i][1] - 12) - 16, 22 + (174 - (cells[i][2] + 8)));
        }
    }

    private void drawCell(Graphics g, int i, int x, int y)
    {
        if (cells[i][5] == 1)
        {
            g.drawRegion(ImageBank.getInstance().blocks, cells[i][4] * 16, 0, 16, 8, Sprite.TRANS_NONE, x, y, 0);
        }
        else if (cells[i][5] == 2)
        {
            g.drawRegion(ImageBank.getInstance().blockEffect, 0, 0, 16, 8, Sprite.TRANS_NONE, x, y, 0);
        }
    }
}
