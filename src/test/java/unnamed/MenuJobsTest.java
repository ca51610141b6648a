package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The menu jobs, each from the MIDlet's start in the headless phone.
 */
public class MenuJobsTest
{
    private Phone phone;

    @After
    public void close()
    {
        phone.restart();
    }

    private void toMenu()
    {
        phone = Phone.start();
        phone.waitState(2);
        phone.go(Phone.FIRE, 4);
    }

    @Test
    public void startShowsLogoLoadingBarTitleThenMenu()
    {
        phone = Phone.start();
        assertNotNull(phone.get("bank.logo"));
        List<Integer> seen = new ArrayList<Integer>();
        phone.waitFor("the title", () -> {
            int state = phone.state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state)
            {
                seen.add(state);
            }
            return state == 2;
        });
        assertTrue(seen.toString(), seen.indexOf(1) >= 0 && seen.indexOf(1) < seen.indexOf(2));
        assertNotNull(phone.get("bank.title"));
        Phone.sleep(500);
        assertEquals("the title waits for a key", 2, phone.state());
        phone.go(Phone.FIRE, 4);
    }
}
