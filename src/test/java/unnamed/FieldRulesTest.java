/*
 * Unit tests for BalanceTable and GameState on the shared GameData singleton, calling the public
 * methods as keys, ticks and collisions would, then checking the cannon's place, aim, held ball
 * and item effects and the six fields of the block cells. The numbers follow from clear and
 * setLevel, which centre both 40 by 12 cannons at x 68 with the bottom one at y 158 and the top at
 * y 26, and from setup's mirrored layout. @Before restores both cannons and installs fresh slots,
 * so counts credited by block hits start over in each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The two cannons (keys, aim, serve, items, the computer's play) and the blocks (layouts, hits,
 * credit to the save slot).
 */
public class FieldRulesTest
{
    private GameData data;
    private BalanceTable pool;
    private BalanceTable spare;

    @Before
    public void field()
    {
        data = GameData.getInstance();
        pool = data.pool;
        spare = data.spare;
        // setLevel also switches off the computer an earlier test may have started on spare.
        pool.setLevel(0, true);
        spare.setLevel(0, false);
        for (int i = 0; i < data.slots.length; i++)
        {
            // Fresh reset slots replace any loaded or credited ones, so the hit test can expect a
            // count of exactly 10 after one credit.
            data.slots[i] = new Slot();
            data.slots[i].reset();
        }
    }

    private static void repeat(int times, Runnable action)
    {
        for (int i = 0; i < times; i++)
        {
            action.run();
        }
    }

    private static Ball ball(int x, int y, boolean down)
    {
        Ball ball = new Ball();
        // Pattern (1, 1), with movingRight left at its default.
        ball.setup(0, 0, 0, x, y, 1, 1, 0);
        ball.movingDown = down;
        return ball;
    }

    @Test
    public void keysMoveTheCannonInsideTheWallsAndTurnItsAimWithinZeroToNine()
    {
        int x = pool.posX;
        // From the centre at 68 one LEFT press reaches 63, and step() then brings it back to 68.
        pool.slideLeft();
        assertEquals(x - 5, pool.posX);
        assertEquals(5, step());
        // 40 presses of 5 px exceed the 51 px to the left wall, so the cannon ends clamped at 12;
        // to the right it stops at 164 - 40 = 124.
        repeat(40, () -> {
            pool.slideLeft();
            assertTrue(pool.posX >= 12);
        });
        assertEquals(12, pool.posX);
        repeat(40, () -> {
            pool.slideRight();
            assertTrue(pool.posX + pool.width <= 164);
        });
        assertEquals(164 - pool.width, pool.posX);
        // Twelve presses more than cover the nine steps between ends, so the clamps at 0 and 9 are
        // reached.
        repeat(12, pool::aimLeft);
        assertEquals(0, pool.angle);
        repeat(12, pool::aimRight);
        assertEquals(9, pool.angle);
    }

    @Test
    public void aHeldBallMovesWithTheCannonAndLeavesAlongTheAimAndFireWithoutOneHitsHard()
    {
        Ball ball = ball(0, 0, true);
        pool.attach(ball);
        assertTrue(pool.canLaunch() && ball.stopped);
        pool.slideLeft();
        // Only tick moves the held ball, through placeHeld, which centres it: x = posX + (width -
        // ball width) / 2 and y = posY - ball height.
        pool.tick();
        assertEquals(pool.posX + (pool.width - ball.width) / 2, ball.posX);
        assertEquals(pool.posY - ball.height, ball.posY);
        // Angle 7 gives steep 9 - 7 = 2 and pattern 3 + 2 = 5, which the ball turns into 4 by 5
        // steps; 7 is at least 5, so it goes right.
        pool.setAngle(7);
        pool.launch();
        assertFalse(pool.canLaunch() || ball.stopped);
        assertFalse("the bottom cannon serves upwards", ball.movingDown);
        assertTrue("aim 7 goes right", ball.movingRight);
        assertArrayEquals(new int[] {4, 5}, new int[] {ball.totalStepsX, ball.totalStepsY});
        // The serve branch clears held without setting hardHit, though firing is left true.
        assertFalse("a serve is no hard hit", pool.hardHit);

        Ball top = ball(0, 0, false);
        spare.attach(top);
        // The top cannon holds its ball below itself, at posY + height = 38.
        assertEquals(spare.posY + spare.height, top.posY);
        // clear left the aim at 4: steep 4 gives pattern 8, steps (1, 8), and an angle below 5
        // sends the ball left.
        spare.launch();
        assertTrue("the top cannon serves downwards", top.movingDown);
        assertFalse("aim 4 goes left", top.movingRight);
        assertArrayEquals(new int[] {1, 8}, new int[] {top.totalStepsX, top.totalStepsY});
        int x = ball.posX;
        pool.slideRight();
        pool.tick();
        assertEquals("a launched ball no longer follows", x, ball.posX);
        // With no ball held, launch takes the other branch and sets hardHit.
        pool.launch();
        assertTrue("fire without a ball makes the next return hard", pool.hardHit && pool.firing);
        pool.release();
        assertFalse(pool.hardHit || pool.firing);
    }

    @Test
    public void caughtItemsChangeTheCannonUntilTheyRunOut()
    {
        int[] steps = new int[4];
        Runnable[] items = {pool::applyFast, pool::applySlow, pool::applyFreeze, pool::applyReverse};
        for (int i = 0; i < items.length; i++)
        {
            // clear ends the last item and centres the cannon, so each item is measured alone from
            // x 68, far from both walls.
            pool.clear();
            items[i].run();
            steps[i] = step();
        }
        // step(5) gives fast 5 + 3 = 8, slow (5 + 1) >> 1 = 3, frozen 0, and reversed turns RIGHT
        // into -5.
        assertArrayEquals("fast, slow, frozen, reversed", new int[] {8, 3, 0, -5}, steps);

        pool.clear();
        pool.applyStick();
        Ball ball = ball(pool.posX + 10, pool.posY - 4, true);
        // bounceBall under item 9 with no ball held attaches the ball instead of returning it.
        assertTrue("the sticky cannon holds the ball it meets", ball.checkPaddleHit() && pool.canLaunch() && ball.stopped);

        pool.clear();
        pool.applyFast();
        // startEffect sets 100 ticks; 99 ticks leave 1, and the 100th reaches 0 and clears the
        // effect.
        repeat(99, pool::tick);
        assertEquals("still fast after 99 ticks", 8, step());
        pool.tick();
        assertEquals("run out after 100", 5, step());
    }

    /** How far one press of RIGHT moves the player's cannon. */
    private int step()
    {
        int x = pool.posX;
        pool.slideRight();
        return pool.posX - x;
    }

    @Test
    public void theComputerFollowsABallComingItsWayAndServesByItself()
    {
        // Planet 0 at class 0 gives speed 4 + 0, so a frame moves at most step(4 >> 1) = 2 px.
        spare.setComputer(0, 0);
        Ball ball = ball(130, 100, true);
        spare.nearestBall = ball;
        int x = spare.posX;
        // movingDown true is a ball going away from the top cannon, so play returns before moving.
        spare.tick();
        assertEquals("a ball going away is left alone", x, spare.posX);
        ball.movingDown = false;
        spare.tick();
        assertEquals("at most half its speed a frame", x + 2, spare.posX);
        // The rest of the gap between centres closes 2 px a tick, and the last move takes only
        // what is left, so the centres end level.
        repeat(40, spare::tick);
        assertEquals(ball.posX + ball.width / 2, spare.posX + spare.width / 2);

        Ball held = ball(0, 0, true);
        // With a ball held, play counts serveDelay from the 0 that clear left and serves on the
        // 16th tick with a random aim, well within 30.
        spare.attach(held);
        for (int i = 0; i < 30 && spare.canLaunch(); i++)
        {
            spare.tick();
        }
        assertTrue(!spare.canLaunch() && !held.stopped && held.movingDown);

        // setLevel sets computer to false, so later ticks neither chase the ball at x 20 nor serve
        // the held one.
        spare.setLevel(0, false);
        x = spare.posX;
        ball.posX = 20;
        spare.nearestBall = ball;
        spare.attach(ball(0, 0, true));
        repeat(30, spare::tick);
        assertEquals("setLevel switches the computer off", x, spare.posX);
        assertTrue(spare.canLaunch());
    }

    private static int[][] layout(int planet, int rally)
    {
        // A new GameState each call leaves the singleton's cells untouched.
        GameState state = new GameState();
        state.setup(planet, rally);
        return state.cells;
    }

    /** Where the standing blocks are. */
    private static String places(int planet, int rally)
    {
        StringBuilder places = new StringBuilder();
        for (int[] c : layout(planet, rally))
        {
            // Gone cells show as "-", so two strings match only when the same cells stand in the
            // same places.
            places.append(c[5] == 0 ? "-" : c[1] + "," + c[2] + " ");
        }
        return places.toString();
    }

    @Test
    public void layoutsDifferByPlanetAndRallyAndStayInsideBetweenTheCannonsTurnedRound()
    {
        // The seed is planet * 31 + rally * 7 + 1: 1 for planet 0 rally 0, 280 for planet 9, 8 for
        // rally 1.
        assertNotEquals(places(0, 0), places(9, 0));
        assertNotEquals(places(0, 0), places(0, 1));
        // Over five rallies planet 0 stands 4 pairs each, 40 blocks; planet 9 would have 13 pairs
        // but the 24 cells cap it at 12, 120 blocks.
        int[] standing = new int[10];
        for (int planet = 0; planet < 10; planet++)
        {
            for (int rally = 0; rally < 5; rally++)
            {
                int[][] cells = layout(planet, rally);
                for (int i = 0; i < cells.length; i++)
                {
                    int[] c = cells[i];
                    if (c[5] == 0)
                    {
                        continue;
                    }
                    standing[planet]++;
                    String where = planet + "/" + rally + " " + Arrays.toString(c);
                    // x must lie from 12 to 148 and y between the top cannon's lower edge at 38
                    // and the bottom cannon's top at 158; the picture (planet + rally + i) % 7 is
                    // at most 6.
                    assertTrue(where, c[5] == 1 && c[0] > 0 && c[4] <= 6 && c[1] >= 12 && c[1] + 16 <= 164
                            && c[2] >= spare.posY + spare.height && c[2] + 8 <= pool.posY);
                    boolean mirrored = false;
                    for (int j = 0; j < cells.length; j++)
                    {
                        // The partner sits at (160 - x, 188 - y): a block at (16, 54) pairs with
                        // one at (144, 134).
                        mirrored |= cells[j][5] == 1 && cells[j][1] == 160 - c[1] && cells[j][2] == 188 - c[2];
                        // Two 16 by 8 boxes may touch at an edge but must not overlap.
                        assertTrue(where, j == i || cells[j][5] == 0 || c[1] + 16 <= cells[j][1]
                                || cells[j][1] + 16 <= c[1] || c[2] + 8 <= cells[j][2] || cells[j][2] + 8 <= c[2]);
                    }
                    assertTrue(where + " turned round about the centre", mirrored);
                }
            }
        }
        assertTrue(Arrays.toString(standing), standing[0] > 0 && standing[9] > standing[0]);
    }

    @Test
    public void aBallBouncesOffAStandingBlockWhichTakesTheHitAndCreditsOnlyASlot()
    {
        GameState state = data.state;
        // On planet 0 each block takes 1 + 0 / 4 = 1 hit, so one hit starts its effect.
        state.setup(0, 0);
        int x = state.cells[0][1];
        int y = state.cells[0][2];
        // The ball starts 4 px in from the block's left and 6 px below its top, going up into its
        // lower edge.
        Ball ball = ball(x + 4, y + 6, false);
        assertTrue(state.hitBlock(ball, 1) && ball.movingDown);
        assertEquals(10, data.slots[1].count);
        assertEquals(0, data.slots[0].count);
        assertEquals("the effect plays", 2, state.cells[0][5]);
        // The hit set 4 effect ticks; intersects still counts look 2, and the 4th update brings
        // the ticks to 0 and the look to 0.
        for (int i = 0; i < 4; i++)
        {
            assertTrue(state.intersects(x, y, 16, 8));
            state.update();
        }
        assertEquals("then the block is gone", 0, state.cells[0][5]);
        assertFalse(state.intersects(x, y, 16, 8) || hit(state, 0, 1));
        // Cell 1 is block 0's mirrored partner; slot -1 credits nothing, so the total stays 10.
        assertTrue(hit(state, 1, -1));
        assertEquals("multiplayer credits no slot", 10, data.slots[0].count + data.slots[1].count + data.slots[2].count);
        GameState one = new GameState();
        // This block covers x 40 to 56 and y 60 to 68.
        one.setCell(0, 40, 60, 0, 1);
        // The box at (55, 67) overlaps it by one px on each axis.
        assertTrue(one.intersects(55, 67, 8, 8));
        // x 56 equals the block's right edge and the comparisons are strict, so there is no
        // overlap; likewise y 52 + 8 = 60 only meets its top.
        assertFalse("a box only touching a block does not meet it", one.intersects(56, 60, 8, 8));
        assertFalse(one.intersects(40, 52, 8, 8));

        // Planet 4 blocks take 1 + 4 / 4 = 2 hits: the first leaves the block standing with
        // picture 6, and the second starts its effect.
        state.setup(4, 0);
        assertTrue(hit(state, 0, 0));
        assertEquals("a stronger block stands cracked", 1, state.cells[0][5]);
        assertEquals(6, state.cells[0][4]);
        assertTrue(hit(state, 0, 0));
        assertEquals(2, state.cells[0][5]);
    }

    /** A ball coming up into the bottom edge of block i. */
    private static boolean hit(GameState state, int i, int slot)
    {
        return state.hitBlock(ball(state.cells[i][1] + 4, state.cells[i][2] + 6, false), slot);
    }
}
