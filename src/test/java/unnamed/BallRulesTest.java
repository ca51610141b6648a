/*
 * Unit tests that drive Ball, Shooter and GameSprite on the field of the shared GameData
 * singleton, with both cannons put back at their start places: bottom at x 68, y 158 and top at x
 * 68, y 26. Each test builds balls with a chosen place, step pattern and direction, calls one rule
 * method and checks places, flags and return values, so the numbers asserted here pin down the
 * field's geometry. @Before restores the cannons and removes every block so one test's leftovers
 * cannot change another's.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * What moves on the field: the ball's steps and bounces, the shooter of the last rallies, and the
 * item sprite that spawns beside the blocks and turns into an item when hit.
 */
public class BallRulesTest
{
    private GameData data;

    @Before
    public void field()
    {
        // setLevel runs clear, so each test starts with centred, unarmed cannons and no item
        // effect.
        data = GameData.getInstance();
        data.pool.setLevel(0, true);
        data.spare.setLevel(0, false);
        for (int i = 0; i < data.state.cells.length; i++)
        {
            // Look 0 marks a cell gone; blocks left by another test would otherwise bounce balls
            // or stop the item sprite from spawning.
            data.state.cells[i][5] = 0;
        }
    }

    private static void repeat(int times, Runnable action)
    {
        for (int i = 0; i < times; i++)
        {
            action.run();
        }
    }

    private static Ball ball(int x, int y, int stepsX, int stepsY, boolean right, boolean down)
    {
        Ball ball = new Ball();
        ball.setup(0, 0, 0, x, y, stepsX, stepsY, 0);
        ball.movingRight = right;
        ball.movingDown = down;
        return ball;
    }

    private static int[] at(Ball ball)
    {
        return new int[] {ball.posX, ball.posY};
    }

    @Test
    public void stepMovesAlongTheLongerAxisThenDiagonallyAndRefillsAfterTheCycle()
    {
        // With pattern (2, 1) the first step moves x alone and the second moves both axes, and
        // step returns 1 then 2.
        Ball ball = ball(50, 60, 2, 1, true, true);
        assertEquals(1, ball.step());
        assertArrayEquals(new int[] {51, 60}, at(ball));
        assertEquals(2, ball.step());
        assertArrayEquals(new int[] {52, 61}, at(ball));
        // A new pattern waits for the cycle to end; (1, 8) is y-first.
        ball.movingRight = false;
        ball.movingDown = false;
        // From (52, 61), now going left and up, this step moves x alone to (51, 61), and the next
        // one, though pattern 8 is already set, still finishes the (2, 1) cycle diagonally at (50,
        // 60).
        assertEquals(1, ball.step());
        ball.setSpeedPattern(8);
        assertEquals(2, ball.step());
        assertArrayEquals(new int[] {50, 60}, at(ball));
        // Only now does pattern 8 apply, moving y alone from 60 to 59.
        assertEquals(1, ball.step());
        assertArrayEquals(new int[] {50, 59}, at(ball));
    }

    @Test
    public void wallsClampTheBallInsideAndTurnItBack()
    {
        // x 10 is left of the wall at 12, so the ball is clamped to 12 and turned right.
        Ball ball = ball(10, 60, 1, 1, false, true);
        assertTrue(ball.bounceOffWalls() && ball.posX == 12 && ball.movingRight);
        // 157 lies past the right limit, which the assertion puts at 156.
        ball.posX = 157;
        assertTrue(ball.bounceOffWalls() && ball.posX == 156 && !ball.movingRight);
        // A ball already between 12 and 156 gives false and keeps its place.
        assertFalse("inside the walls nothing changes", ball.bounceOffWalls());
        assertArrayEquals(new int[] {156, 60}, at(ball));
    }

    @Test
    public void onlyTheCannonInTheDirectionOfTravelReturnsTheBall()
    {
        BalanceTable pool = data.pool;
        BalanceTable spare = data.spare;
        // The bottom cannon is at (68, 158), so this ball starts at (78, 154), 4 px above its top
        // edge and within its width.
        Ball ball = ball(pool.posX + 10, pool.posY - 4, 1, 1, true, false);
        assertFalse("a ball going up passes the bottom cannon", ball.checkPaddleHit());
        ball.movingDown = true;
        // hardHit set before the hit makes the return a hard one: frame up by 1 and timer up by 2.
        pool.hardHit = true;
        int timer = ball.timer;
        assertTrue(ball.checkPaddleHit() && !ball.movingDown && ball.bouncedOffPaddle);
        assertEquals(pool.posY - ball.height, ball.posY);
        assertEquals("a hard hit advances the frame", 1, ball.frame);
        assertEquals(timer + 2, ball.timer);

        // The top cannon spans y 26 to 38, so the ball starts 4 px inside it at y 30 and after the
        // hit lies at 38.
        ball.setPosition(spare.posX + 10, spare.posY + 4);
        ball.movingDown = true;
        assertFalse("a ball going down passes the top cannon", ball.checkPaddleHit());
        ball.movingDown = false;
        spare.hardHit = true;
        // The top cannon's return leaves bouncedOffPaddle false, and its hard hit takes frame from
        // 1 to 2.
        assertTrue(ball.checkPaddleHit() && ball.movingDown && !ball.bouncedOffPaddle);
        assertEquals(spare.posY + spare.height, ball.posY);
        assertEquals(2, ball.frame);
        pool.hardHit = false;
        // The ball now moves down again, so it can meet the bottom cannon; without hardHit the
        // frame stays at 2.
        ball.setPosition(pool.posX + 10, pool.posY - 4);
        assertTrue(ball.checkPaddleHit());
        assertEquals("no hard hit without fire", 2, ball.frame);
    }

    @Test
    public void lockingShooterPullsTheBallToTheCentreAndReleasesIt()
    {
        Shooter shooter = data.shooter;
        shooter.setKind(0);
        Ball ball = ball(92, 80, 2, 1, true, true);
        assertTrue(ball.collideWith(shooter) && ball.stopped);
        Ball other = ball(90, 82, 2, 1, true, true);
        assertTrue("one ball at a time is held", other.collideWith(shooter) && !other.stopped);
        // Each update must bring each axis 1 px nearer (83, 100) and stop there; the final check
        // holds x only, since the release may come before y gets there.
        int updates = 0;
        while (ball.stopped)
        {
            int dx = Math.abs(ball.posX - 83);
            int dy = Math.abs(ball.posY - 100);
            shooter.update();
            updates++;
            if (ball.stopped)
            {
                assertEquals(Math.max(dx - 1, 0), Math.abs(ball.posX - 83));
                assertEquals(Math.max(dy - 1, 0), Math.abs(ball.posY - 100));
            }
            assertTrue("released after its delay", updates <= 20);
        }
        assertTrue("held at least 10 updates", updates > 10);
        assertEquals(83, ball.posX);
    }

    @Test
    public void slidingShooterBouncesBetweenTheWallsAndReflectsBalls()
    {
        Shooter shooter = data.shooter;
        // The sliding shooter is 24 px wide, so it moves between x 12 and x 140 inside the walls.
        shooter.setKind(1);
        int ends = 0;
        for (int i = 0; i < 100; i++)
        {
            shooter.update();
            assertTrue(shooter.x + "", shooter.x >= 12 && shooter.x + 24 <= 164);
            // Bit 1 records a visit to the left end and bit 2 to the right, so 3 means both were
            // reached.
            ends |= shooter.x == 12 ? 1 : shooter.x == 140 ? 2 : 0;
        }
        assertEquals("both walls reached", 3, ends);

        shooter.setPosition(80, 90);
        assertFalse(ball(60, 90, 1, 1, true, true).collideWith(shooter));
        // Into the shooter's left side (its box is x 81..103).
        Ball ball = ball(75, 95, 1, 1, true, false);
        // Moving right into the left side turns the ball left and puts it back from 75 to 74.
        assertTrue(ball.collideWith(shooter) && !ball.movingRight);
        assertEquals(74, ball.posX);
        assertFalse("it only turns the side that was met, and holds nothing", ball.movingDown || ball.stopped);
    }

    @Test
    public void itemSpawnsAfterItsDelayOnlyWhereNoBlockStands()
    {
        GameSprite sprite = data.item;
        sprite.setLevel(0);
        sprite.reset();
        // Updates 1 to 214 leave the sprite inactive; update 215 spawns it.
        repeat(214, sprite::update);
        assertFalse(sprite.active);
        sprite.update();
        assertTrue(sprite.active && sprite.posY == 94);
        // Spawn places lie on row 94 in eight columns 16 px apart, x 12, 28 and so on up to 124.
        assertTrue(sprite.posX >= 12 && sprite.posX <= 124 && (sprite.posX - 12) % 16 == 0);

        // Blocks on every column of the spawn row but x 92.
        for (int i = 0; i < 8; i++)
        {
            // Cell i sits at x 12 + 16i, so cell 5 is column 92; look 0 leaves it gone and its
            // column the only free place.
            data.state.setCell(i, 12 + i * 16, 94, 0, i == 5 ? 0 : 1);
        }
        sprite.reset();
        repeat(214, sprite::update);
        // After the 214-update delay the spawn may need more tries before it lands on column 92,
        // so up to 500 more are allowed.
        for (int i = 0; i < 500 && !sprite.active; i++)
        {
            sprite.update();
        }
        assertTrue(sprite.active && sprite.posX == 92);
        // With cell 5 standing again every column is covered, and 1000 updates never spawn.
        data.state.cells[5][5] = 1;
        sprite.reset();
        repeat(1000, sprite::update);
        assertFalse("never on a block", sprite.active);
    }

    private GameSprite standingBlock()
    {
        GameSprite sprite = new GameSprite();
        sprite.reset();
        // An active sprite at (60, 94), which bounceOff treats as a standing block that turns into
        // an item.
        sprite.setPosition(60, 94);
        sprite.active = true;
        return sprite;
    }

    @Test
    public void aHitBlockTurnsIntoAnItemThatDriftsTheWayTheBallWasGoingAndResetsPastTheEdge()
    {
        Set<Integer> types = new HashSet<Integer>();
        for (int i = 0; i < 200; i++)
        {
            GameSprite sprite = standingBlock();
            // Coming up into the block's bottom.
            Ball ball = ball(64, 100, 1, 1, true, false);
            // Alternating bouncedOffPaddle tries each drift direction 100 times.
            ball.bouncedOffPaddle = i % 2 == 0;
            assertTrue(sprite.bounceOff(ball) && ball.movingDown);
            // The ball going up is turned down and placed at y 101, one px below where it started.
            assertEquals(101, ball.posY);
            types.add(sprite.type);
            assertFalse("an item is hit once", sprite.bounceOff(ball(64, 100, 1, 1, true, false)));
            // The ball's bouncedOffPaddle after the hit picks the drift: true moves the item 4 px
            // down an update toward the bottom cannon, false 4 px up toward the top one.
            boolean down = ball.bouncedOffPaddle;
            boolean caught = false;
            int y = sprite.posY;
            sprite.update();
            assertEquals(down ? y + 4 : y - 4, sprite.posY);
            while (sprite.type != 0)
            {
                caught |= sprite.collidesWith(down ? data.pool : data.spare);
                // y keeps the place before the update that reset the item, the first place past
                // the edge that the assertion below checks.
                y = sprite.posY;
                sprite.update();
            }
            assertTrue("the cannon on its way can catch it", caught && !sprite.active);
            assertTrue("reset at the first step past the edge: " + y, down ? y > 160 && y < 174 : y < 22 && y >= 18);
        }
        // 200 conversions must give 9 different types, 1 and 9 among them.
        assertEquals(9, types.size());
        assertTrue(types.contains(1) && types.contains(9));

        GameSprite sprite = standingBlock();
        Ball hard = ball(64, 100, 1, 1, true, false);
        hard.frame = 5;
        assertTrue("a hard ball still converts the block", sprite.bounceOff(hard));
        // Frame 5 still turns the block into an item, but the ball keeps going up instead of
        // bouncing.
        assertFalse("and goes through", hard.movingDown);
        // A ball at x 30 is clear of the block at x 60.
        assertFalse("a ball beside the block meets nothing", standingBlock().bounceOff(ball(30, 100, 1, 1, true, false)));
    }
}
