package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator's headless phone, in this JVM. The emulator loads the MIDlet
 * through its own class loader, the one that finds resources the way the game asks for them, so
 * the game's objects are read here by reflection: "game.state" is GameView.state, "data.slots"
 * GameData's, "save.musicOn" SaveData's, "bank.logo" ImageBank's, "UiText.categories" a static field. Keys
 * are pressed through the display, as the phone's keypad does. As a program (main) it is a second
 * phone that takes "press CODE", "release CODE" and "get PATH" on its input, for the two-phone
 * tests.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, KEY_0 = 48;
    static final String MIDLET = "com.solvitec.midp.cannonball.Cannonball";

    protected Phone()
    {
    }

    /** Starts the MIDlet; extra arguments (such as --impl) go to the emulator before it. */
    public static Phone start(String... options)
    {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[options.length + 3];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = MIDLET;
        Headless.main(args);
        Phone phone = new Phone();
        phone.waitFor("the game on screen", () -> phone.display() != null && phone.display().getCurrent() != null);
        return phone;
    }

    /** destroyApp, then the MIDlet anew in the same phone: the record stores stay. */
    public void restart()
    {
        Object old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the game started anew", () -> MIDletBridge.getCurrentMIDlet() != old && display() != null
                && display().getCurrent() != null && display().getCurrent().getClass().getName().equals("unnamed.GameView"));
    }

    /** Ends the game loop, as the quit dialog does, and with it the MIDlet. */
    public void close()
    {
        if (running())
        {
            set("game.running", false);
            waitFor("the MIDlet ended", () -> !running());
        }
    }

    public boolean running()
    {
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(MIDLET);
    }

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public void press(int code)
    {
        display().keyPressed(code);
    }

    public void release(int code)
    {
        if (display() != null)
        {
            display().keyReleased(code);
        }
    }

    /** A field of the game read along a path of field names from game, data, save, bank or a class (Keys.server). */
    public Object get(String path)
    {
        try
        {
            String[] names = path.split("\\.");
            Object value = root(names[0]);
            for (int i = 1; i < names.length; i++)
            {
                value = names[i].matches("\\d+") ? ((Object[]) value)[Integer.parseInt(names[i])] : field(value, names[i]).get(value);
            }
            return value;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(path, e);
        }
    }

    public void set(String path, Object value)
    {
        try
        {
            int dot = path.lastIndexOf('.');
            Object owner = get(path.substring(0, dot));
            field(owner, path.substring(dot + 1)).set(owner, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(path, e);
        }
    }

    private Object root(String name) throws ReflectiveOperationException
    {
        Object game = display().getCurrent();
        if (name.equals("game"))
        {
            return game;
        }
        if (name.equals("midlet"))
        {
            return MIDletBridge.getCurrentMIDlet();
        }
        if (Character.isUpperCase(name.charAt(0)))
        {
            return game.getClass().getClassLoader().loadClass("unnamed." + name);
        }
        String type = name.equals("data") ? "GameData" : name.equals("save") ? "SaveData" : "ImageBank";
        Class<?> holder = game.getClass().getClassLoader().loadClass("unnamed." + type);
        return field(holder, "instance").get(null);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException
    {
        Class<?> start = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (Class<?> type = start; type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public int number(String path)
    {
        return ((Number) get(path)).intValue();
    }

    public int state()
    {
        return number("game.state");
    }

    public void waitFor(String what, java.util.function.BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public void waitState(int state)
    {
        waitFor("state " + state, () -> state() == state);
    }

    /** Presses the key again and again, as a player would, until the game shows it took it. */
    public void pressUntil(int code, String what, java.util.function.BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out pressing " + code + " for " + what);
            }
            press(code);
            sleep(90);
            release(code);
            sleep(90);
        }
    }

    /** Presses the key until the game is in the given state. */
    public void go(int code, int state)
    {
        pressUntil(code, "state " + state, () -> state() == state);
    }

    public void hold(int code, long millis)
    {
        press(code);
        sleep(millis);
        release(code);
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    public static void main(String[] args) throws Exception
    {
        Phone phone = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            String[] words = line.split(" ");
            String answer = "ok";
            try
            {
                if (words[0].equals("press"))
                {
                    phone.press(Integer.parseInt(words[1]));
                }
                else if (words[0].equals("release"))
                {
                    phone.release(Integer.parseInt(words[1]));
                }
                else
                {
                    answer = String.valueOf(phone.get(words[1]));
                }
            }
            catch (RuntimeException | Error e)
            {
                answer = "error " + e;
            }
            System.out.println("@" + answer);
        }
        System.exit(0);
    }
}
