/*
 * Plays the game through its keypad, as a player would, on a fresh headless phone for each test,
 * and checks the result in the game's fields read by reflection. Before each test the emulator's
 * device is swapped for a proxy that counts vibrate calls, the title is waited for, and FIRE is
 * pressed until state 4, where menuItem picks entries. After each test the game loop is ended. The
 * steps move between the numbered values of GameView.state through go and waitState.
 * forgetSaveData restarts the MIDlet, so any assert after it reads only what the record stores
 * kept.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * New game, load game, level select, a match against the computer, the in-game menu, records,
 * leaving and returning, music and vibration: each from the MIDlet's start in the headless phone.
 */
public class SinglePlayerJobsTest
{
    private Phone phone;
    /**
     * Incremented from the proxy device on each vibrate call. JUnit makes a new instance for every
     * test, so each test counts from 0.
     */
    private int vibrations;

    @Before
    public void startToMenu()
    {
        phone = Phone.start();
        // The phone's vibrator, counted: everything else goes to the emulator's device.
        Device device = DeviceFactory.getDevice();
        // The proxy passes every call, vibrate included, on to the device the emulator had. It is
        // installed before any play that could vibrate.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate"))
                    {
                        vibrations++;
                    }
                    return method.invoke(device, args);
                }));
        phone.waitState(2);
        phone.go(Phone.FIRE, 4);
    }

    @After
    public void close()
    {
        phone.close();
    }

    private void menuItem(int item, int state)
    {
        // Presses DOWN until menuIndex equals item, then FIRE until the given state, so the item
        // must be reachable by moving down. A wrong state fails after the 20 s timeout.
        phone.pressUntil(Phone.DOWN, "menu item " + item, () -> phone.number("game.menuScreen.menuIndex") == item);
        phone.go(Phone.FIRE, state);
    }

    /**
     * New game in slot 0: class 1, picture 1, the name "Ab" typed with caps and delete; the intro,
     * skipped with 0, leads to the level select.
     */
    private void newGame()
    {
        menuItem(0, 10);
        // FIRE on slot 0 leads to state 11, where DOWN picks the class, then 12, where RIGHT picks
        // the picture, then 13, the name keyboard.
        phone.go(Phone.FIRE, 11);
        phone.pressUntil(Phone.DOWN, "class 1", () -> phone.number("game.menuScreen.itemIndex") == 1);
        phone.go(Phone.FIRE, 12);
        phone.pressUntil(Phone.RIGHT, "picture 1", () -> phone.number("game.menuScreen.slot") == 1);
        phone.go(Phone.FIRE, 13);
        typeKey(1);
        phone.pressUntil(Phone.RIGHT, "letter B", () -> phone.number("game.menuScreen.cursorCol") == 1);
        typeKey(2);
        phone.pressUntil(Phone.UP, "the option row", () -> phone.number("game.menuScreen.cursorRow") == 5);
        phone.pressUntil(Phone.RIGHT, "delete", () -> phone.number("game.menuScreen.keyIndex") == 1);
        // Back on the option row, delete takes the name from AB to A, so typeKey(1) waits for the
        // length to fall from 2 to 1.
        typeKey(1);
        phone.pressUntil(Phone.LEFT, "caps", () -> phone.number("game.menuScreen.keyIndex") == 0);
        phone.pressUntil(Phone.FIRE, "lower case on", () -> (Boolean) phone.get("game.menuScreen.lowerCase"));
        // On row 0 the column is still 1, so with lower case on, the next letter makes the name
        // Ab.
        phone.pressUntil(Phone.DOWN, "the letters", () -> phone.number("game.menuScreen.cursorRow") == 0);
        typeKey(2);
        phone.pressUntil(Phone.UP, "the option row", () -> phone.number("game.menuScreen.cursorRow") == 5);
        phone.pressUntil(Phone.RIGHT, "done", () -> phone.number("game.menuScreen.keyIndex") == 2);
        phone.go(Phone.FIRE, 3);
        phone.go(Phone.KEY_0, 21);
    }

    private void typeKey(int length)
    {
        // Waits for the length to equal the target whether a press adds a letter or deletes one.
        phone.pressUntil(Phone.FIRE, "name length " + length, () -> phone.number("game.menuScreen.length") == length);
    }

    /** The MIDlet anew, in a class loader of its own: all it knows comes from the record stores. */
    private void forgetSaveData()
    {
        // The record stores survive the restart, so every field read afterwards came through
        // loading.
        phone.restart();
        phone.waitState(2);
        phone.go(Phone.FIRE, 4);
    }

    @Test
    public void newGameSavesTheSlotThenIntroAndLevelSelect()
    {
        newGame();
        assertEquals("Ab", phone.get("data.slots.0.name"));
        forgetSaveData();
        assertEquals("Ab", phone.get("data.slots.0.name"));
        // Flags 0 to 2 at 0 and the rest at 1 are what a new slot gets, with planets 0 to 2 open
        // and the others locked.
        assertEquals(1, phone.number("data.slots.0.kind"));
        assertEquals(1, phone.number("data.slots.0.level"));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 1, 1, 1, 1, 1}, (byte[]) phone.get("data.slots.0.flags"));
        // A full slot asks before it is overwritten.
        menuItem(0, 10);
        phone.pressUntil(Phone.FIRE, "the overwrite prompt", () -> (Boolean) phone.get("game.menuScreen.submenuOpen"));
        // SOFT_LEFT on the prompt accepts the overwrite and goes on to state 11, as it would for
        // an empty slot.
        phone.go(Phone.SOFT_LEFT, 11);
    }

    @Test
    public void loadGameOpensAFullSlotAndAsksForAnEmptyOne()
    {
        newGame();
        // At the level select SOFT_LEFT opens the save prompt, and SOFT_LEFT again saves and
        // returns to state 4. Loading slot 0, now full, goes straight to state 21. Slot 1 is
        // empty, so FIRE there opens a prompt whose SOFT_LEFT starts a new game at state 11.
        phone.pressUntil(Phone.SOFT_LEFT, "the save prompt", () -> (Boolean) phone.get("game.matchScreen.subMenuOpen"));
        phone.go(Phone.SOFT_LEFT, 4);
        menuItem(1, 10);
        phone.go(Phone.FIRE, 21);
        phone.go(Phone.SOFT_LEFT, 4);
        menuItem(1, 10);
        phone.pressUntil(Phone.DOWN, "slot 1", () -> phone.number("game.menuScreen.cursor") == 1);
        phone.pressUntil(Phone.FIRE, "the new game prompt", () -> (Boolean) phone.get("game.menuScreen.submenuOpen"));
        phone.go(Phone.SOFT_LEFT, 11);
    }

    @Test
    public void levelSelectSkipsLockedPlanetsRefusesClearedOnesAndSaves()
    {
        newGame();
        // RIGHT must stop at planet 2, the last open one, since flag 1 marks planets 3 to 9 as
        // locked.
        phone.pressUntil(Phone.RIGHT, "the last unlocked planet", () -> phone.number("game.matchScreen.selected") == 2);
        phone.pressUntil(Phone.LEFT, "the first planet", () -> phone.number("game.matchScreen.selected") == 0);
        ((byte[]) phone.get("data.slots.0.flags"))[0] = 2;
        phone.hold(Phone.FIRE, 600);
        assertEquals("a cleared planet is refused", 21, phone.state());
        // Planet 1 is chosen and saved. After the restart the slot's state is 1, matching the
        // selected planet, and planet 0's cleared flag was stored too.
        phone.pressUntil(Phone.LEFT, "planet 1", () -> phone.number("game.matchScreen.selected") == 1);
        phone.pressUntil(Phone.SOFT_LEFT, "the save prompt", () -> (Boolean) phone.get("game.matchScreen.subMenuOpen"));
        phone.go(Phone.SOFT_LEFT, 4);
        forgetSaveData();
        assertEquals(1, phone.number("data.slots.0.state"));
        assertEquals(2, ((byte[]) phone.get("data.slots.0.flags"))[0]);
    }

    /**
     * From the level select, plays planet 0 against a computer whose cannon cannot move. A round
     * the player does not win by hits lasts the whole time limit (60 units of 15 frames, about 63
     * s), so three such rounds and a sudden death fit in the five minutes allowed.
     */
    private void winPlanetZero()
    {
        phone.go(Phone.FIRE, 22);
        phone.waitState(23);
        // Set once the match is running, in state 23.
        phone.set("data.spare.speed", 0);
        // Five minutes; the assert fails the test instead of looping on if the state stays 23.
        long end = System.currentTimeMillis() + 300000;
        while (phone.state() == 23)
        {
            assertTrue("the match ends", System.currentTimeMillis() < end);
            int ballX = phone.number("data.balls.0.posX");
            int cannonX = phone.number("data.pool.posX");
            // While pool.held is non-null, UP for 150 ms and then FIRE serve the ball. Once ball 0
            // is falling below y 90, the cannon is steered under it: a ball left of posX+12 gives
            // LEFT, right of posX+20 gives RIGHT, and in between gives UP. With posX 100, a ball
            // at 110 gives LEFT, 116 UP and 125 RIGHT.
            if (phone.get("data.pool.held") != null)
            {
                phone.hold(Phone.UP, 150);
                phone.hold(Phone.FIRE, 80);
            }
            else if ((Boolean) phone.get("data.balls.0.movingDown") && phone.number("data.balls.0.posY") > 90)
            {
                phone.hold(ballX < cannonX + 12 ? Phone.LEFT : ballX > cannonX + 20 ? Phone.RIGHT : Phone.UP, 60);
            }
            else
            {
                Phone.sleep(60);
            }
        }
    }

    @Test
    public void matchWonClearsThePlanetUnlocksTheNextGroupAndScores()
    {
        newGame();
        // flags is the slot's live array, so changes the game makes show in it without another
        // read. With planets 1 and 2 cleared, winning planet 0 clears the group 0 to 2 and opens 3
        // to 5, giving the 2,2,2,0,0,0 checked below.
        byte[] flags = (byte[]) phone.get("data.slots.0.flags");
        flags[1] = 2;
        flags[2] = 2;
        winPlanetZero();
        phone.waitState(24);
        assertEquals(2, phone.number("game.matchScreen.leftPoints"));
        assertArrayEquals(new byte[] {2, 2, 2, 0, 0, 0, 1, 1, 1, 1}, flags);
        phone.go(Phone.FIRE, 21);
        forgetSaveData();
        assertEquals(2, ((byte[]) phone.get("data.slots.0.flags"))[0]);
        // The records show the slot with the best count as its score.
        menuItem(4, 7);
        assertTrue(phone.number("data.slots.0.score") > 0);
    }

    @Test
    public void matchLostOffersTheTitleAndVibratesOnALostPoint()
    {
        newGame();
        phone.go(Phone.FIRE, 22);
        phone.waitState(23);
        // The player's cannon only serves and stays put, and the computer scores.
        phone.pressUntil(Phone.FIRE, "a point lost", () -> phone.number("game.matchScreen.rightHits") > 0);
        assertTrue(vibrations > 0);
        // With the computer given 1 point and 7 hits, the match is expected to reach state 24,
        // where SOFT_RIGHT goes back to the menu.
        phone.set("game.matchScreen.rightPoints", 1);
        phone.set("game.matchScreen.rightHits", 7);
        phone.waitState(24);
        phone.go(Phone.SOFT_RIGHT, 4);
    }

    @Test
    public void clearingPlanetNineShowsTheEnding()
    {
        newGame();
        ((byte[]) phone.get("data.slots.0.flags"))[9] = 0;
        phone.pressUntil(Phone.RIGHT, "planet 9", () -> phone.number("game.matchScreen.selected") == 9);
        phone.go(Phone.FIRE, 23);
        for (int round = 1; round <= 3; round++)
        {
            // Each round, leftHits is set to 7, then the loop waits until leftPoints equals the
            // round number, so the game has counted that round before the next one is forced.
            phone.set("game.matchScreen.leftHits", 7);
            int points = round;
            phone.waitFor("round " + round + " won", () -> phone.number("game.matchScreen.leftPoints") == points);
        }
        phone.waitState(24);
        // FIRE at state 24 leads to state 14, and KEY_0 leaves it for the menu.
        phone.go(Phone.FIRE, 14);
        phone.go(Phone.KEY_0, 4);
    }

    @Test
    public void inGameMenuResumesPagesTogglesSavesAndQuits()
    {
        newGame();
        phone.go(Phone.FIRE, 23);
        phone.go(Phone.SOFT_RIGHT, 25);
        // The waits on menuAnim reaching 60 let the menu finish opening before keys are sent to
        // it.
        phone.waitFor("the menu open", () -> phone.number("game.matchScreen.menuAnim") == 60);
        phone.pressUntil(Phone.DOWN, "pages", () -> phone.number("game.matchScreen.menuIndex") == 1);
        phone.pressUntil(Phone.FIRE, "the pages", () -> (Boolean) phone.get("game.matchScreen.inSettings"));
        phone.pressUntil(Phone.RIGHT, "page 2", () -> phone.number("game.matchScreen.settingIndex") == 1);
        phone.pressUntil(Phone.SOFT_LEFT, "the menu", () -> !(Boolean) phone.get("game.matchScreen.inSettings"));
        phone.pressUntil(Phone.DOWN, "music", () -> phone.number("game.matchScreen.menuIndex") == 2);
        // Menu entries by index: 0 resume, 1 pages, 2 music, 3 vibration, 4 save and exit, 5 quit.
        // FIRE on music toggles musicOn on the game's live SaveData.
        phone.pressUntil(Phone.FIRE, "music off", () -> !(Boolean) phone.get("save.musicOn"));
        phone.pressUntil(Phone.DOWN, "vibration", () -> phone.number("game.matchScreen.menuIndex") == 3);
        phone.pressUntil(Phone.FIRE, "vibration off", () -> !(Boolean) phone.get("save.vibrateOn"));
        phone.pressUntil(Phone.UP, "resume", () -> phone.number("game.matchScreen.menuIndex") == 0);
        phone.go(Phone.FIRE, 23);
        phone.go(Phone.SOFT_RIGHT, 25);
        phone.waitFor("the menu open", () -> phone.number("game.matchScreen.menuAnim") == 60);
        phone.pressUntil(Phone.DOWN, "save and exit", () -> phone.number("game.matchScreen.menuIndex") == 4);
        phone.pressUntil(Phone.FIRE, "the prompt", () -> (Boolean) phone.get("game.matchScreen.subMenuOpen"));
        phone.go(Phone.SOFT_LEFT, 4);
        forgetSaveData();
        // Both read false after the restart, so the toggles reached the settings store.
        assertFalse((Boolean) phone.get("save.musicOn"));
        assertFalse((Boolean) phone.get("save.vibrateOn"));
        menuItem(1, 10);
        phone.go(Phone.FIRE, 21);
        phone.go(Phone.FIRE, 23);
        phone.go(Phone.SOFT_RIGHT, 25);
        phone.waitFor("the menu open", () -> phone.number("game.matchScreen.menuAnim") == 60);
        phone.pressUntil(Phone.DOWN, "quit", () -> phone.number("game.matchScreen.menuIndex") == 5);
        phone.pressUntil(Phone.FIRE, "the prompt", () -> (Boolean) phone.get("game.matchScreen.subMenuOpen"));
        // Confirming quit ends the game loop and the MIDlet, so the close after the test finds
        // nothing running and does nothing.
        phone.pressUntil(Phone.SOFT_LEFT, "the MIDlet ended", () -> !phone.running());
    }

    @Test
    public void leavingPausesPlayAndStopsMusicReturningResumesAsShowNotifySays()
    {
        assertNotNull("the intro plays with music on", music());
        // pauseApp and startApp are called on the MIDlet directly, as the phone does when it hides
        // the game and shows it again.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull("hiding stops the music", music());
        startApp();
        assertNotNull("the menu music starts again on return", music());
        newGame();
        phone.go(Phone.FIRE, 23);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) phone.get("game.matchScreen.paused"));
        assertNull(music());
        startApp();
        // Gives the game time in which it must not unpause by itself.
        Phone.sleep(300);
        assertTrue("play stays paused on return", (Boolean) phone.get("game.matchScreen.paused"));
        assertNull(music());
        phone.pressUntil(Phone.SOFT_RIGHT, "resumed", () -> !(Boolean) phone.get("game.matchScreen.paused"));
        assertNotNull("the background music plays again", music());
        // With music off nothing plays on return.
        phone.set("save.musicOn", false);
        phone.go(Phone.SOFT_RIGHT, 25);
        MIDletBridge.getMIDletAccess().pauseApp();
        startApp();
        assertFalse((Boolean) phone.get("game.matchScreen.paused"));
        assertNull(music());
    }

    private Object music()
    {
        try
        {
            // Reads MusicPlayer.instance.player through the game's class loader; the asserts treat
            // null as nothing playing.
            Class<?> player = phone.get("game").getClass().getClassLoader().loadClass("unnamed.MusicPlayer");
            java.lang.reflect.Field instance = player.getDeclaredField("instance");
            instance.setAccessible(true);
            java.lang.reflect.Field field = player.getDeclaredField("player");
            field.setAccessible(true);
            return field.get(instance.get(null));
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private void startApp()
    {
        try
        {
            // The checked exception startApp can throw is rethrown as an AssertionError, so it
            // fails the test.
            MIDletBridge.getMIDletAccess().startApp();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
