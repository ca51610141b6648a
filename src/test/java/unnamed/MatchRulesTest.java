/*
 * Checks the single-player match rules on the headless phone by pressing keys and by writing game
 * fields at runtime, such as the hit counts and the time left. Each test then watches the banners
 * and state numbers that follow. Every test starts from the same loaded slot through play, then
 * reads the match screen's points and the slot's count, score and flags. see ends each banner at
 * once by setting its timer, so a test does not wait out the display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Scoring and round ends of a single-player match, played in the phone: a saved slot is loaded
 * from the menus, planet 0 started, and the hits of a rally or its time set as play would.
 */
public class MatchRulesTest
{
    /**
     * Shared by all tests: the first test starts the phone and later tests restart it, so each one
     * begins from the title.
     */
    private static Phone phone;

    /** Title, main menu, load game, slot 0 (saved with planets 1 and 2 cleared), planet 0, play. */
    @Before
    public void play() throws Exception
    {
        if (phone == null)
        {
            phone = Phone.start();
        }
        else
        {
            phone.restart();
        }
        phone.waitState(2);
        phone.go(Phone.FIRE, 4);
        Object slot = phone.get("data.slots.0");
        // Fills slot 0 before it is loaded; flags 1 and 2 are then set to 2 to mark those planets
        // cleared.
        slot.getClass().getMethod("assign", byte.class, String.class, byte.class).invoke(slot, (byte) 0, "TEST", (byte) 0);
        byte[] flags = (byte[]) phone.get("data.slots.0.flags");
        flags[1] = 2;
        flags[2] = 2;
        phone.pressUntil(Phone.DOWN, "load game", () -> phone.number("game.menuScreen.menuIndex") == 1);
        phone.go(Phone.FIRE, 10);
        phone.go(Phone.FIRE, 21);
        // FIRE is repeated until the loading state 21 is left. The match screen, state 23, must
        // then come up with planet 0 selected.
        phone.pressUntil(Phone.FIRE, "loading", () -> phone.state() != 21);
        phone.waitState(23);
        assertEquals(0, phone.number("game.matchScreen.selected"));
    }

    private String banner()
    {
        return (String) phone.get("game.matchScreen.banner");
    }

    /** Waits for the banner, lets it end at once and says what follows (a match end keeps it). */
    private String see(String text)
    {
        String expected = (String) phone.get("data." + text);
        phone.waitFor(text, () -> expected.equals(banner()));
        // Setting the timer to 16 ends the banner without waiting out its full time.
        phone.set("game.matchScreen.bannerTimer", 16);
        String[] next = new String[1];
        // The one-element array lets the lambda store the last banner it read. If the state leaves
        // 23 while the banner is unchanged, the returned text is still the expected one.
        phone.waitFor(text + " gone", () -> !expected.equals(next[0] = banner()) || phone.state() != 23);
        return next[0];
    }

    /** See the time-up banner and the one it leads to. */
    private void timeUp(String outcome)
    {
        assertEquals(phone.get("data." + outcome), see("timeUpText"));
        see(outcome);
    }

    /** The rally's opening banners, then play. */
    private void startPlay()
    {
        see("roundText");
        see("goText");
        phone.waitFor("play", () -> banner() == null);
    }

    private int points()
    {
        // Left points count in tens: 1 to 0 reads 10, 0 to 2 reads 2, and 1 to 1 reads 11.
        return phone.number("game.matchScreen.leftPoints") * 10 + phone.number("game.matchScreen.rightPoints");
    }

    private String flags()
    {
        return java.util.Arrays.toString((byte[]) phone.get("data.slots.0.flags"));
    }

    @Test
    public void sevenHitsWinARallyAndTwoRalliesClearThePlanetAndUnlockTheNextGroup()
    {
        startPlay();
        phone.set("game.matchScreen.leftHits", 7);
        see("pointWonText");
        phone.waitFor("the point", () -> points() == 10);
        // The first won rally puts 1000 in the slot's count.
        assertEquals(1000, phone.number("data.slots.0.count"));
        assertEquals(23, phone.state());
        assertEquals("the next rally", 1, phone.number("game.matchScreen.rally"));
        assertEquals("hits start again", 0, phone.number("game.matchScreen.leftHits"));
        startPlay();
        phone.set("game.matchScreen.leftHits", 7);
        see("pointWonText");
        phone.waitState(24);
        assertEquals(20, points());
        // Compared with the starting flags [0, 2, 2, 1, 1, 1, 1, 1, 1, 1], entry 0 becomes 2 and
        // entries 3 to 5 become 0.
        assertEquals("cleared, and planets 3 to 5 open", "[2, 2, 2, 0, 0, 0, 1, 1, 1, 1]", flags());
        int count = phone.number("data.slots.0.count");
        // Two won rallies at 1000 each give 2000, so anything above that is the bonus for time
        // left.
        assertTrue("the time left is a bonus: " + count, count > 2000);
        assertEquals("the win is saved with the count as score", count, phone.number("data.slots.0.score"));
    }

    @Test
    public void sevenHitsAgainstOrLessHitsAtTimeUpLoseARallyAndTwoLoseTheMatchWhichMayBeReplayed()
    {
        startPlay();
        phone.set("game.matchScreen.rightHits", 7);
        see("pointLostText");
        phone.waitFor("the point", () -> points() == 1);
        startPlay();
        phone.set("game.matchScreen.rightHits", 1);
        phone.set("game.matchScreen.timeLeft", 0);
        // One hit against none at time up loses the rally.
        timeUp("pointLostText");
        phone.waitState(24);
        assertEquals(2, points());
        assertEquals("nothing cleared", "[0, 2, 2, 1, 1, 1, 1, 1, 1, 1]", flags());
        assertEquals(0, phone.number("data.slots.0.count"));
        // SOFT_LEFT at the match end replays the match: state 23 again, with points and rally back
        // to 0.
        phone.go(Phone.SOFT_LEFT, 23);
        assertEquals(0, points());
        assertEquals(0, phone.number("game.matchScreen.rally"));
    }

    @Test
    public void aDrawAtTimeUpGoesToSuddenDeathAndTheLeaderAtTimeUpTakesTheRally()
    {
        startPlay();
        phone.set("game.matchScreen.leftHits", 2);
        phone.set("game.matchScreen.rightHits", 2);
        phone.set("game.matchScreen.timeLeft", 0);
        timeUp("suddenDeathText");
        phone.waitFor("play", () -> banner() == null);
        assertTrue((Boolean) phone.get("game.matchScreen.deuce"));
        // Half a second with level hits and no time left must award no point.
        Phone.sleep(500);
        assertEquals("sudden death has no end of its own", 0, points());
        assertEquals(23, phone.state());
        // One hit ahead ends sudden death, here for the right side.
        phone.set("game.matchScreen.rightHits", 3);
        see("pointLostText");
        phone.waitFor("the point", () -> points() == 1);
        assertEquals(false, phone.get("game.matchScreen.deuce"));

        startPlay();
        assertTrue("a new rally has its full time", phone.number("game.matchScreen.timeLeft") > 0);
        // One left hit at time up takes this rally for the left, bringing the points to 1 to 1.
        phone.set("game.matchScreen.leftHits", 1);
        phone.set("game.matchScreen.timeLeft", 0);
        timeUp("pointWonText");
        phone.waitFor("the point", () -> points() == 11);
    }
}
