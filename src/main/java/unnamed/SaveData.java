/*
 * Keeps the settings, the save slots, their best scores and the last address in four record stores
 * named settings, slots, records and lasturl, each holding one record that read fetches and write
 * adds or overwrites as record 1. Each load method reads fields in exactly the order its save
 * method writes them, so a field added or moved must change on both sides at once. Every store
 * access sits in a catch that prints the exception, leaving fields at their defaults or last
 * values. loadSlots must run before loadRecords, whose loop writes into the Slot objects loadSlots
 * creates in GameData.slots.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Settings, save slots, the last connected address and the records, each kept in its own record
 * store so they outlive the MIDlet.
 */
public final class SaveData
{
    /**
     * Time limits of a rally in timer units. Index 5 is no limit: a negative value, which both
     * match screens draw as the unlimited image. No entry is 0 or above 998.
     */
    public static final int[] VALUES = {30, 60, 90, 120, 180, -1};
    public static final String VALUE_SUFFIX = "s";
    public static final String LAST_VALUE_LABEL = "NO LIMIT";
    public static final String ON_LABEL = "ON";
    public static final String OFF_LABEL = "OFF";

    /**
     * Defaults used while the settings store holds no record: music and vibration on, effects off,
     * and time limit index 1, which is 60 in VALUES.
     */
    public boolean musicOn = true;
    public boolean sfxOn;
    public boolean vibrateOn = true;
    public int timeLimitIndex = 1;
    /**
     * lastUrl and hasLastUrl change together through setLastUrl, which keeps hasLastUrl true
     * exactly when lastUrl is not null.
     */
    public String lastUrl;
    public boolean hasLastUrl;

    private static SaveData instance;

    private SaveData() {}

    public static final SaveData getInstance()
    {
        // The one instance is made on the first call and shared after that.
        if (instance == null)
        {
            instance = new SaveData();
        }
        return instance;
    }

    public final void loadSettings()
    {
        try
        {
            DataInputStream in = read("settings");
            // read returns null for a store never written, so the defaults above stay.
            if (in != null)
            {
                // The order boolean, boolean, boolean, int must match saveSettings; a record that
                // is too short throws EOFException partway, keeping the fields already read.
                musicOn = in.readBoolean();
                sfxOn = in.readBoolean();
                vibrateOn = in.readBoolean();
                timeLimitIndex = in.readInt();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicOn);
            out.writeBoolean(sfxOn);
            out.writeBoolean(vibrateOn);
            out.writeInt(timeLimitIndex);
            write("settings", bytes.toByteArray());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills every entry of GameData.slots. A slot that was never stored is a reset() Slot.
     */
    public final void loadSlots()
    {
        Slot[] slots = GameData.getInstance().slots;
        // in stays null when the store cannot be opened, so every slot then keeps its reset
        // values.
        DataInputStream in = null;
        try
        {
            in = read("slots");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        for (int i = 0; i < slots.length; i++)
        {
            // A fresh Slot is made for every entry whether or not data exists, so slots holds no
            // null after this call.
            slots[i] = new Slot();
            slots[i].reset();
            try
            {
                if (in != null)
                {
                    slots[i].empty = in.readBoolean();
                    slots[i].kind = in.readByte();
                    slots[i].name = in.readUTF();
                    slots[i].level = in.readByte();
                    // readFully fills exactly flags.length bytes, so the flags array of a fresh
                    // Slot must be as long as the array saveSlots wrote.
                    in.readFully(slots[i].flags);
                    slots[i].state = in.readByte();
                    slots[i].count = in.readInt();
                    slots[i].score = in.readInt();
                }
            }
            catch (Exception e)
            {
                // A failure partway through one slot leaves its remaining fields at reset values;
                // the next slot reads on from wherever the stream stopped.
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores every field of the three slots, and their scores as the records.
     */
    public final void saveSlots()
    {
        try
        {
            Slot[] slots = GameData.getInstance().slots;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The records stream gets only the scores, one int per slot in slot order, the layout
            // loadRecords reads back.
            ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
            DataOutputStream records = new DataOutputStream(recordBytes);
            for (int i = 0; i < slots.length; i++)
            {
                out.writeBoolean(slots[i].empty);
                // writeByte keeps the low 8 bits and readByte returns them signed, so kind, level
                // and state load back unchanged only within -128 to 127.
                out.writeByte(slots[i].kind);
                out.writeUTF(slots[i].name);
                out.writeByte(slots[i].level);
                out.write(slots[i].flags);
                out.writeByte(slots[i].state);
                out.writeInt(slots[i].count);
                out.writeInt(slots[i].score);
                records.writeInt(slots[i].score);
            }
            // Both stores are written only after every slot is serialised, so an exception on any
            // slot writes neither and the old records stay.
            write("slots", bytes.toByteArray());
            write("records", recordBytes.toByteArray());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The records hold each slot's best count, which the records screen shows as its score.
     */
    public final void loadRecords()
    {
        try
        {
            DataInputStream in = read("records");
            Slot[] slots = GameData.getInstance().slots;
            // The in != null test in the loop condition leaves every score unchanged when the
            // records store is empty.
            for (int i = 0; in != null && i < slots.length; i++)
            {
                slots[i].score = in.readInt();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Raises each slot's score to its count where the count is higher, then stores the settings,
     * the slots and the records.
     */
    public final void save()
    {
        Slot[] slots = GameData.getInstance().slots;
        for (int i = 0; i < slots.length; i++)
        {
            // A best score only rises: count 250 over score 180 sets 250, while count 90 keeps
            // 180.
            if (slots[i] != null && slots[i].count > slots[i].score)
            {
                slots[i].score = slots[i].count;
            }
        }
        saveSettings();
        // slots[0] is null until loadSlots has run; then only the settings are written.
        if (slots[0] != null)
        {
            saveSlots();
        }
    }

    public final void persist()
    {
        save();
    }

    public final void setLastUrl(String url)
    {
        lastUrl = url;
        hasLastUrl = url != null;
    }

    public final void loadLastUrl()
    {
        try
        {
            DataInputStream in = read("lasturl");
            if (in != null)
            {
                setLastUrl(in.readUTF());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void saveLastUrl()
    {
        try
        {
            // With hasLastUrl false nothing is written, so an address stored earlier stays and
            // loadLastUrl brings it back.
            if (hasLastUrl)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeUTF(lastUrl);
                write("lasturl", bytes.toByteArray());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first record of the named store, or null when the store holds none.
     */
    private DataInputStream read(String name) throws Exception
    {
        // Passing true creates a missing store, so a first run finds an empty store and returns
        // null instead of throwing.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            if (store.getNumRecords() == 0)
            {
                return null;
            }
            // getRecord returns a copy of the bytes, so the stream stays readable after the
            // finally block closes the store; 1 is the ID the first addRecord into a new store
            // receives.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    private void write(String name, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // The first write adds record 1 and later writes replace it, so the store keeps a
            // single record.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
