/*
 * Record for one save slot. reset() marks it empty under the name EMPTY with every flag set to 1.
 * assign() fills kind, name and level, clears flags 0 to 2, sets the other seven flags to 1 and
 * zeroes state, count and score.
 */
package unnamed;

public final class Slot
{
    public boolean empty;
    public byte kind;
    public String name;
    public byte level;
    public byte[] flags = new byte[10];
    public byte state;
    public int count;
    public int score;

    public final void reset()
    {
        empty = true;
        kind = 0;
        name = "EMPTY";
        level = 0;
        for (int i = 0; i < flags.length; i++)
        {
            flags[i] = 1;
        }
        state = 0;
        count = 0;
        score = 0;
    }

    public final void assign(byte k, String n, byte l)
    {
        empty = false;
        kind = k;
        name = n;
        level = l;
        for (int i = 0; i < 3; i++)
        {
            flags[i] = 0;
        }
        for (int i = 3; i < flags.length; i++)
        {
            flags[i] = 1;
        }
        state = 0;
        count = 0;
        score = 0;
    }
}
