/*
 * Checks what the game stores and reads back, against one headless phone started once for the
 * whole class. Each storage test first deletes the record stores it touches, then writes values
 * through SaveData, changes or clears them in memory, and loads them again, so only the stored
 * copy can make the assert pass. These tests call SaveData and GameData as loaded with the test
 * itself. The text tests instead compare the shipped resource files, split on CRLF, with what the
 * running game's own classes read, reached through the class loader of the object on screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Scanner;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the game keeps and reads back: settings, slots, the last address and the records through
 * the phone's record stores, and the texts from the files it ships.
 */
public class SaveRulesTest
{
    /**
     * Shared by every test in the class; it is started in start and never closed here.
     */
    private static Phone phone;

    @BeforeClass
    public static void start()
    {
        // Record stores work once the phone runs; the game reads its texts at the title.
        phone = Phone.start();
        // Polls every 20 ms, for up to 20 s, until GameView.state is 2.
        phone.waitState(2);
    }

    /**
     * Deleting a store that does not exist throws, which is ignored. Only the stores are cleared:
     * the fields of the returned SaveData object keep whatever they held before.
     */
    private static SaveData fresh(String... stores) throws Exception
    {
        for (String name : stores)
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception e)
            {
                // none stored yet
            }
        }
        return SaveData.getInstance();
    }

    @Test
    public void settingsComeBackAsSavedAndTheTimeLimitsFitTheScreen() throws Exception
    {
        // One mix of values is saved, every field is then set to something else, and loadSettings
        // must bring all four back from the store.
        SaveData save = fresh("settings");
        save.musicOn = false;
        save.sfxOn = true;
        save.vibrateOn = false;
        save.timeLimitIndex = 5;
        save.saveSettings();
        save.musicOn = save.vibrateOn = true;
        save.sfxOn = false;
        save.timeLimitIndex = 0;
        save.loadSettings();
        assertEquals("false true false 5", save.musicOn + " " + save.sfxOn + " " + save.vibrateOn + " " + save.timeLimitIndex);

        // timeLimitIndex 5, used above, is the last entry, the negative one that means no limit.
        int[] limits = SaveData.VALUES;
        assertTrue("the last is no limit", limits.length == 6 && limits[5] < 0);
        for (int i = 0; i < 5; i++)
        {
            assertTrue("none is 0 or more than three digits", limits[i] > 0 && limits[i] <= 998);
        }
    }

    @Test
    public void slotsComeBackFieldForFieldAndAreResetWhenNoneIsStored() throws Exception
    {
        // With both stores deleted, loadSlots has nothing to read, so every slot must come back
        // reset.
        SaveData save = fresh("slots", "records");
        Slot[] slots = GameData.getInstance().slots;
        save.loadSlots();
        for (Slot slot : slots)
        {
            assertEquals("true 0 EMPTY 0 [1, 1, 1, 1, 1, 1, 1, 1, 1, 1] 0 0 0", describe(slot));
        }
        for (int i = 0; i < 3; i++)
        {
            // Slot i gets kind i+1, name PLAYERi, level i+4, flag i+4 set to 2, state i+6, count
            // 100i+7 and score 1000i+9. For slot 1 that gives kind 2, level 5, flag 5, state 7,
            // count 107 and score 1009, the string checked at the end, where flags 0 to 2 are 0
            // after assign.
            slots[i].assign((byte) (i + 1), "PLAYER" + i, (byte) (i + 4));
            slots[i].flags[i + 4] = 2;
            slots[i].state = (byte) (i + 6);
            slots[i].count = 100 * i + 7;
            slots[i].score = 1000 * i + 9;
        }
        // Slot 2 is saved empty with a blank name, to see that such a slot survives the round
        // trip.
        slots[2].reset();
        slots[2].name = "";
        save.saveSlots();
        // The shallow copy keeps the old Slot objects, so the identity check below can show that
        // loadSlots put new objects into the same array.
        Slot[] kept = slots.clone();
        save.loadSlots();
        for (int i = 0; i < 3; i++)
        {
            assertTrue("loadSlots makes new slots", kept[i] != slots[i]);
            assertEquals(describe(kept[i]), describe(slots[i]));
        }
        assertEquals("false 2 PLAYER1 5 [0, 0, 0, 1, 1, 2, 1, 1, 1, 1] 7 107 1009", describe(slots[1]));
    }

    private static String describe(Slot s)
    {
        return s.empty + " " + s.kind + " " + s.name + " " + s.level + " " + Arrays.toString(s.flags) + " " + s.state + " "
                + s.count + " " + s.score;
    }

    @Test
    public void saveMakesABestCountTheScoreThatTheRecordsKeep() throws Exception
    {
        SaveData save = fresh("slots", "records");
        Slot[] slots = GameData.getInstance().slots;
        save.loadSlots();
        // Slot 0 has count 500 and score 200, slot 1 count 100 and score 300. The assert shows
        // save raises a score to its count only when the count is higher: slot 0 becomes 500 and
        // slot 1 keeps 300.
        slots[0].count = 500;
        slots[0].score = 200;
        slots[1].count = 100;
        slots[1].score = 300;
        save.save();
        assertEquals("a lower count leaves the best score", "500 300", slots[0].score + " " + slots[1].score);
        // With the scores zeroed, loadRecords must restore them from the records store. The later
        // loadSlots also gives 500, so save wrote the raised score to the slots store as well.
        slots[0].score = 0;
        slots[1].score = 0;
        save.loadRecords();
        assertEquals("500 300", slots[0].score + " " + slots[1].score);
        save.loadSlots();
        assertEquals(500, slots[0].score);
    }

    @Test
    public void theJoinedAddressComesBackAndIsNotClearedByNone() throws Exception
    {
        SaveData save = fresh("lasturl");
        String url = "btl2cap://0123456789AB:1001;master=false";
        save.setLastUrl(url);
        save.saveLastUrl();
        // Saving null after a real address must not clear the stored one: loadLastUrl still finds
        // it and sets hasLastUrl.
        save.setLastUrl(null);
        save.saveLastUrl();
        save.loadLastUrl();
        assertTrue(save.hasLastUrl);
        assertEquals(url, save.lastUrl);
    }

    /** The game's own copy of a class, as the phone loaded it with its texts. */
    private static Class<?> game(String name) throws Exception
    {
        return phone.get("game").getClass().getClassLoader().loadClass("unnamed." + name);
    }

    private static String raw(String name)
    {
        // The \A delimiter makes next return the whole stream as one token, and ISO8859-1 maps
        // each byte to one char, so every CR and LF stays as it is in the file.
        return new Scanner(SaveRulesTest.class.getResourceAsStream(name), "ISO8859-1").useDelimiter("\\A").next();
    }

    @Test
    public void textFilesSplitOnCrlfIntoTheLinesLoadReads() throws Exception
    {
        String[] files = {"/text/game.dat", "/text/userinterface.dat"};
        int[] counts = {39, 209};
        for (int f = 0; f < 2; f++)
        {
            String text = raw(files[f]);
            assertTrue(files[f] + " ends its last line", text.endsWith("\r\n"));
            // Dropping the final CRLF and splitting with limit -1 keeps empty lines, trailing ones
            // included, so the count is exact: 39 lines for game.dat and 209 for
            // userinterface.dat.
            String[] expected = text.substring(0, text.length() - 2).split("\r\n", -1);
            assertEquals(files[f], counts[f], expected.length);
            // readLines is a static method of the game's GameView, given the path and the expected
            // number of lines.
            String[] lines = (String[]) game("GameView").getMethod("readLines", String.class, int.class).invoke(null, files[f], counts[f]);
            assertArrayEquals(files[f], expected, lines);
            for (String line : lines)
            {
                assertFalse(files[f] + ": a line holds a bare line end: " + line, line.indexOf('\n') >= 0 || line.indexOf('\r') >= 0);
            }
        }
    }

    @Test
    public void everyTextFieldIsReadFromTheFiles() throws Exception
    {
        Object data = phone.get("data");
        for (Field field : game("GameData").getDeclaredFields())
        {
            // Every String or String[] field declared in GameData is checked on the instance the
            // game uses.
            if (field.getType() == String.class || field.getType() == String[].class)
            {
                field.setAccessible(true);
                assertText("GameData." + field.getName(), field.get(data));
            }
        }
        for (Field field : game("UiText").getDeclaredFields())
        {
            // Every static field of UiText is checked except those of type char, which can never
            // be null.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() != char.class)
            {
                assertText("UiText." + field.getName(), field.get(null));
            }
        }
        assertEquals(10, ((String[]) phone.get("data.menuItems")).length);
        // The reads run through the whole file in order.
        String[] ui = raw("/text/userinterface.dat").split("\r\n");
        String[][] pages = (String[][]) game("UiText").getField("subcategoryItems").get(null);
        assertEquals(ui[0], game("UiText").getField("hostTitle").get(null));
        assertEquals(ui[208], pages[10][5]);
        String[] lines = raw("/text/game.dat").split("\r\n");
        assertEquals(lines[0], phone.get("data.titleText"));
        assertEquals(lines[38], phone.get("data.waitingForPhoneText"));
    }

    private static void assertText(String name, Object value)
    {
        // Fails on null. For an array it checks each element the same way, at any depth, with the
        // field's name as the message.
        assertNotNull(name, value);
        if (value instanceof Object[])
        {
            for (Object item : (Object[]) value)
            {
                assertText(name, item);
            }
        }
    }
}
