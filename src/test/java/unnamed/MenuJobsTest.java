/*
 * Drives the menus of the headless phone from a fresh start in each test. Keys are pressed until a
 * watched field, such as the menu index, reaches a value, and state numbers confirm which screen
 * is shown. The tests cover the start sequence, the rotating main menu, the records, settings,
 * help and about screens, and the quit dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Start, the main menu and the screens it opens, each from the MIDlet's start in the headless
 * phone.
 */
public class MenuJobsTest
{
    private Phone phone;

    @After
    public void close()
    {
        // Each test starts its own phone, and JUnit runs this after every test whatever its
        // outcome.
        phone.close();
    }

    private void toMenu()
    {
        phone = Phone.start();
        phone.waitState(2);
        // State 2 is the title, and FIRE leads from it to state 4, the main menu.
        phone.go(Phone.FIRE, 4);
    }

    private void menuItem(int item, int state)
    {
        // Only DOWN is pressed, so the item is reached by moving down from the current index.
        phone.pressUntil(Phone.DOWN, "menu item " + item, () -> phone.number("game.menuScreen.menuIndex") == item);
        phone.go(Phone.FIRE, state);
    }

    @Test
    public void startShowsLogoLoadingBarTitleThenMenu()
    {
        phone = Phone.start();
        assertNotNull(phone.get("bank.logo"));
        List<Integer> seen = new ArrayList<Integer>();
        phone.waitFor("the title", () -> {
            int state = phone.state();
            // A state is recorded only when it differs from the last one, so the list holds the
            // order of screens rather than each poll.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state)
            {
                seen.add(state);
            }
            return state == 2;
        });
        // State 1 must appear, and it must come before the title state 2.
        assertTrue(seen.toString(), seen.indexOf(1) >= 0 && seen.indexOf(1) < seen.indexOf(2));
        assertNotNull(phone.get("bank.title"));
        Phone.sleep(500);
        assertEquals("the title waits for a key", 2, phone.state());
        phone.go(Phone.FIRE, 4);
    }

    @Test
    public void mainMenuWheelRotatesAndEachItemOpensItsScreen()
    {
        toMenu();
        // Pressing UP from the first item wraps round to item 7.
        phone.pressUntil(Phone.UP, "the last item", () -> phone.number("game.menuScreen.menuIndex") == 7);
        assertEquals("up from the top row rotates the wheel", 7, phone.number("game.menuScreen.wheelIndex"));
        phone.pressUntil(Phone.DOWN, "the first item", () -> phone.number("game.menuScreen.menuIndex") == 0);
        // Screen states for items 0 to 6 in order; items 0 and 1 both open state 10, and SOFT_LEFT
        // brings each one back to state 4.
        int[] screens = {10, 10, 15, 6, 7, 8, 9};
        for (int item = 0; item < screens.length; item++)
        {
            menuItem(item, screens[item]);
            phone.go(Phone.SOFT_LEFT, 4);
        }
        assertEquals("down past the bottom row rotates the wheel", 2, phone.number("game.menuScreen.wheelIndex"));
        phone.pressUntil(Phone.DOWN, "quit", () -> phone.number("game.menuScreen.menuIndex") == 7);
        // Item 7 opens a dialog on the menu instead of moving to a new state.
        phone.pressUntil(Phone.FIRE, "the quit dialog", () -> (Boolean) phone.get("game.menuScreen.submenuOpen"));
    }

    @Test
    public void recordsShowTheEmptyTextWhenNoSlotIsFilled()
    {
        toMenu();
        menuItem(4, 7);
        for (int i = 0; i < 3; i++)
        {
            assertTrue((Boolean) phone.get("data.slots." + i + ".empty"));
        }
        phone.go(Phone.SOFT_LEFT, 4);
    }

    @Test
    public void settingsToggleAndCycleAndAreKeptAfterARestart()
    {
        toMenu();
        menuItem(5, 8);
        // Page 0 is music, page 1 vibration and page 2 the time limit; FIRE toggles the first two
        // and steps the third.
        phone.pressUntil(Phone.FIRE, "music off", () -> !(Boolean) phone.get("save.musicOn"));
        phone.pressUntil(Phone.DOWN, "vibration", () -> phone.number("game.menuScreen.pageIndex") == 1);
        phone.pressUntil(Phone.FIRE, "vibration off", () -> !(Boolean) phone.get("save.vibrateOn"));
        phone.pressUntil(Phone.DOWN, "time limit", () -> phone.number("game.menuScreen.pageIndex") == 2);
        phone.pressUntil(Phone.FIRE, "the unlimited time", () -> phone.number("save.timeLimitIndex") == 5);
        assertTrue("the last value is unlimited", SaveData.VALUES[5] < 0);
        // The restart checks that all three values were saved, not only held in memory.
        phone.restart();
        phone.waitState(2);
        assertFalse((Boolean) phone.get("save.musicOn"));
        assertFalse((Boolean) phone.get("save.vibrateOn"));
        assertEquals(5, phone.number("save.timeLimitIndex"));
        phone.go(Phone.FIRE, 4);
        menuItem(5, 8);
        phone.pressUntil(Phone.DOWN, "time limit", () -> phone.number("game.menuScreen.pageIndex") == 2);
        // One FIRE at index 5 goes back to index 0.
        phone.pressUntil(Phone.FIRE, "the time limit wraps", () -> phone.number("save.timeLimitIndex") == 0);
    }

    @Test
    public void helpPagesPageBothWaysWithACount()
    {
        toMenu();
        menuItem(3, 6);
        // LEFT from page 0 wraps to page 7, and RIGHT from page 7 wraps back to page 0.
        phone.pressUntil(Phone.LEFT, "the last page", () -> phone.number("game.menuScreen.subIndex") == 7);
        phone.pressUntil(Phone.RIGHT, "the first page", () -> phone.number("game.menuScreen.subIndex") == 0);
        phone.pressUntil(Phone.RIGHT, "the second page", () -> phone.number("game.menuScreen.subIndex") == 1);
        assertEquals("the count reads (n/8)", 8, ((Object[]) phone.get("UiText.categories")).length);
    }

    @Test
    public void aboutAlternatesItsTwoPages()
    {
        toMenu();
        menuItem(6, 9);
        // The tick passes 70 for the second page and then falls back below it, so the two pages
        // keep alternating.
        phone.waitFor("the second page", () -> phone.number("game.menuScreen.tick") >= 70);
        phone.waitFor("the first page again", () -> phone.number("game.menuScreen.tick") < 70);
    }

    @Test
    public void quitAsksThenEndsTheMidlet()
    {
        toMenu();
        phone.pressUntil(Phone.UP, "quit", () -> phone.number("game.menuScreen.menuIndex") == 7);
        phone.pressUntil(Phone.FIRE, "the quit dialog", () -> (Boolean) phone.get("game.menuScreen.submenuOpen"));
        // SOFT_RIGHT closes the dialog and keeps the MIDlet running; SOFT_LEFT in the dialog ends
        // the MIDlet.
        phone.pressUntil(Phone.SOFT_RIGHT, "the dialog closed", () -> !(Boolean) phone.get("game.menuScreen.submenuOpen"));
        assertTrue(phone.running());
        phone.pressUntil(Phone.FIRE, "the quit dialog", () -> (Boolean) phone.get("game.menuScreen.submenuOpen"));
        phone.pressUntil(Phone.SOFT_LEFT, "the MIDlet ended", () -> !phone.running());
    }
}
