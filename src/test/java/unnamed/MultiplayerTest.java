/*
 * Runs the multiplayer screens on two phones linked by an emulated Bluetooth stack. A server
 * process listens on a loopback port, the host phone runs in this JVM as device 1, and the joining
 * phone runs as a child process with device ID 2. Remote steers the child through its standard
 * input and output, turning each field read and key event into one text request and one answer, so
 * both phones are used through the same Phone methods. The tests run in name order, and each one
 * leaves both phones where the next one begins: an empty search, hosting, joining, the lobby, a
 * match, reconnecting, a lost link and a missing server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The multiplayer jobs on two phones over BlueCove's emulated Bluetooth, whose server is started
 * on a free loopback port: the host is the phone in this JVM, the joining phone a second process.
 * The tests share the two phones and run in order, as two players would go from job to job.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest
{
    static final String IMPL = "com.solvitec.midp.cannonball.pc.BluetoothConnectorJoin";
    /**
     * This address gets the name "Host phone" in the server's properties, and is checked as the
     * host's address and inside the client's saved URL.
     */
    static final String HOST_ADDRESS = "0B1000000001";
    static Process server;
    static Remote client;
    static Phone host;

    /** The joining phone: a child process that answers each line it reads with one "@" line. */
    static class Remote extends Phone
    {
        final Process process;
        final PrintStream input;
        /**
         * Filled by the reader thread with one entry per answer line from the child, in the order
         * the child prints them.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

        Remote(Process process)
        {
            this.process = process;
            input = new PrintStream(process.getOutputStream(), true);
            // Only lines starting with "@" are answers; the marker is dropped, and any other
            // output from the child is ignored.
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
                    .filter(line -> line.startsWith("@")).forEach(line -> answers.add(line.substring(1))));
            // As a daemon thread, the reader does not keep this JVM running after the tests end.
            reader.setDaemon(true);
            reader.start();
        }

        /** The answer, a number where it is one, so that Phone.number reads it too. */
        @Override
        public synchronized Object get(String line)
        {
            // A line that contains a space is sent as a command, such as "press 5"; a bare path is
            // sent as "get" followed by the path.
            input.println(line.contains(" ") ? line : "get " + line);
            try
            {
                // Because the method is synchronized, only one request waits at a time, so each
                // answer taken from the queue belongs to the request just sent. An answer missing
                // after 20 seconds fails the test.
                String answer = answers.poll(20, TimeUnit.SECONDS);
                assertTrue(line + ": " + answer, answer != null && !answer.startsWith("error"));
                // An answer such as "-12" comes back as a Long, while "true" or a name stays a
                // String.
                return answer.matches("-?\\d+") ? (Object) Long.valueOf(answer) : answer;
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }

        @Override
        public void press(int code)
        {
            get("press " + code);
        }

        @Override
        public void release(int code)
        {
            get("release " + code);
        }
    }

    static boolean flag(Phone phone, String path)
    {
        // String.valueOf lets one check read both a Boolean from the host and the text "true" from
        // the child.
        return Boolean.parseBoolean(String.valueOf(phone.get(path)));
    }

    static Process java(File log, String... arguments) throws IOException
    {
        // The child runs headless on this JVM's Java, with the same class path and home directory.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Standard error is merged into standard output. With a log file the output goes to that
        // file; without one it stays a pipe for Remote to read.
        return (log == null ? builder : builder.redirectOutput(log)).start();
    }

    @BeforeClass
    public static void startServerAndPhones() throws Exception
    {
        int port;
        // Binding port 0 lets the system pick a free loopback port, and the socket is closed at
        // once so the server can take the port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        File properties = File.createTempFile("bluecove", ".properties");
        properties.deleteOnExit();
        // Inquiries last 3 seconds with no random delay, which keeps the device search short, and
        // the host's address gets the name the tests expect.
        Files.write(properties.toPath(), Arrays.asList("deviceInquiryDuration=3", "deviceInquiryRandomDelay=false",
                HOST_ADDRESS + ".deviceName=Host phone"));
        server = java(new File("target/emu-server.log"), "-Djava.rmi.server.hostname=127.0.0.1",
                "-Dbluecove.emulator.properties=" + properties, "com.intel.bluetooth.emu.EmuServer", "--port", "" + port);
        client = new Remote(java(null, "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "-Dbluecove.deviceID=2", "unnamed.Phone", "--impl", IMPL));
        // These properties must be set before Phone.start, so that the host in this JVM joins the
        // same emulated stack as device 1.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        System.setProperty("bluecove.deviceID", "1");
        host = Phone.start("--impl", IMPL);
        // The server counts as ready once a socket connects to its port; the socket is closed
        // again at once.
        host.waitFor("the Bluetooth server", () -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
            {
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        });
        // Both phones go past the title to the main menu, state 4.
        for (Phone phone : new Phone[] {host, client})
        {
            phone.waitState(2);
            phone.go(Phone.FIRE, 4);
        }
    }

    @AfterClass
    public static void stopPhonesAndServer()
    {
        // The client is null if setup stopped before it was created; the host runs in this JVM and
        // has no process to end.
        for (Process process : new Process[] {client == null ? null : client.process, server})
        {
            if (process != null)
            {
                process.destroyForcibly();
            }
        }
    }

    /** From the main menu, or the multiplayer menu (15), to an item of the multiplayer menu. */
    static void multiplayer(Phone phone, int item, int state)
    {
        // State 15 is the multiplayer menu; from anywhere else, main-menu item 2 opens it.
        if (phone.state() != 15)
        {
            phone.pressUntil(Phone.DOWN, "menu item 2", () -> phone.number("game.menuScreen.menuIndex") == 2);
            phone.go(Phone.FIRE, 15);
        }
        // Moves down when the wanted item lies below the current index, and up otherwise.
        int key = phone.number("game.menuScreen.hostIndex") < item ? Phone.DOWN : Phone.UP;
        phone.pressUntil(key, "item " + item, () -> phone.number("game.menuScreen.hostIndex") == item);
        phone.go(Phone.FIRE, state);
    }

    /**
     * A key pressed and let go at once, given time to take effect before the next: in the lobby
     * each phone's keys are read at the end of a frame and used in the next, and a key still down
     * when a menu opens the lobby would count there too.
     */
    static void tapUntil(Phone phone, int code, String what, BooleanSupplier done)
    {
        // The waiting runs through the host's waitFor, whichever phone is tapped. Each try first
        // pauses 300 ms and checks the condition before tapping, so no tap is sent once the
        // condition holds.
        host.waitFor(what, () -> {
            Phone.sleep(300);
            if (done.getAsBoolean())
            {
                return true;
            }
            phone.press(code);
            phone.release(code);
            return false;
        });
    }

    static void choose(Phone phone, int code, String field, int value)
    {
        // The value is always read on the host's RemoteGame, so a choice counts only once it has
        // reached the host.
        tapUntil(phone, code, field + " " + value, () -> host.number("game.remoteGame." + field) == value);
    }

    @Test
    public void a_job14_searchWithNoHostShowsNoDevices()
    {
        multiplayer(client, 1, 17);
        assertFalse("no saved address yet", flag(client, "save.hasLastUrl"));
        // Holding DOWN for 800 ms must leave the mode index at 0, since no address has been saved
        // yet.
        client.hold(Phone.DOWN, 800);
        assertEquals("the grey reconnect entry is skipped", 0, client.number("game.menuScreen.modeIndex"));
        client.go(Phone.FIRE, 18);
        // The host is not hosting yet, so the search ends with an empty list.
        client.waitFor("the empty list", () -> flag(client, "game.menuScreen.listReady"));
        assertFalse(flag(client, "game.menuScreen.hasDevices"));
        client.go(Phone.SOFT_LEFT, 17);
        client.go(Phone.SOFT_LEFT, 15);
    }

    @Test
    public void b_job17_multiplayerHelpPages()
    {
        multiplayer(host, 2, 36);
        assertEquals(0, host.number("game.menuScreen.subIndex"));
        host.pressUntil(Phone.RIGHT, "page 2", () -> host.number("game.menuScreen.subIndex") == 1);
        host.pressUntil(Phone.LEFT, "page 1", () -> host.number("game.menuScreen.subIndex") == 0);
        host.pressUntil(Phone.LEFT, "the last page", () -> host.number("game.menuScreen.subIndex") != 0);
        // LEFT from the first page wraps to the last page, whose index is the subcategory count
        // minus 2.
        assertEquals(((Object[]) host.get("UiText.subcategories")).length - 2, host.number("game.menuScreen.subIndex"));
        host.go(Phone.SOFT_LEFT, 15);
    }

    @Test
    public void c_job13_hostShowsNameAndAddress()
    {
        multiplayer(host, 0, 16);
        // Hosting starts the Bluetooth server with the name and address given in the server's
        // properties.
        assertTrue(flag(host, "Keys.server.running"));
        assertEquals("Host phone", host.get("Keys.server.friendlyName"));
        assertEquals(HOST_ADDRESS, host.get("Keys.server.address"));
        Phone.sleep(500);
        assertEquals("waits for a client", 16, host.state());
    }

    @Test
    public void d_job14_joinListsTheHostAndConnects()
    {
        multiplayer(client, 1, 17);
        client.go(Phone.FIRE, 18);
        // State 18 runs a device inquiry and then a service search before the list is ready.
        client.waitFor("the device inquiry", () -> flag(client, "Keys.scanner.inquiryRunning"));
        client.waitFor("the list of hosts", () -> flag(client, "game.menuScreen.listReady"));
        assertEquals("the service search's bar filled", 100, client.number("game.menuScreen.barFill"));
        assertTrue(flag(client, "game.menuScreen.hasDevices"));
        assertEquals(1, client.number("Keys.scanner.serviceCount"));
        assertEquals("Host phone", client.get("game.menuScreen.devices.0"));
        // FIRE is tapped until state 18 is left, and then both phones must reach the lobby, state
        // 31.
        tapUntil(client, Phone.FIRE, "the connect", () -> client.state() != 18);
        client.waitState(31);
        host.waitState(31);
        // Connecting stores the host's URL; a_job14 showed that none was saved before.
        assertTrue(String.valueOf(client.get("save.lastUrl")).startsWith("btl2cap://" + HOST_ADDRESS));
    }

    @Test
    public void e_job15_lobbyChoosesAndBothConfirm()
    {
        // The host picks the planet and cursor A, the client picks cursor B, and each value is
        // read back on the host.
        choose(host, Phone.LEFT, "selectedLevel", 1);
        choose(host, Phone.UP, "cursorA", 1);
        choose(client, Phone.UP, "cursorB", 2);
        // The client's LEFT must not change the planet, and the host's FIRE must not confirm while
        // the client is not ready.
        client.hold(Phone.LEFT, 500);
        host.hold(Phone.FIRE, 500);
        Phone.sleep(300);
        assertEquals("only the host chooses the planet", 1, host.number("game.remoteGame.selectedLevel"));
        assertFalse("the chooser confirms last", flag(host, "game.remoteGame.readyA"));
        tapUntil(client, Phone.FIRE, "the client ready", () -> flag(host, "game.remoteGame.readyB"));
        assertEquals(2, client.number("game.remoteGame.cursorB"));
        TreeSet<Integer> seen = new TreeSet<Integer>();
        host.press(Phone.FIRE);
        host.release(Phone.FIRE);
        // Every state seen on the way is kept, so the check below can prove that state 32 came
        // before the match, state 33.
        host.waitFor("the match", () -> {
            seen.add(host.state());
            return seen.last() == 33;
        });
        assertTrue(seen.toString(), seen.contains(32));
        client.waitState(33);
        assertEquals(1, client.number("game.remoteGame.selectedLevel"));
    }

    @Test
    public void f_job16_matchPlayedOnBothPhones()
    {
        // Play starts once the host has no round message showing.
        host.waitFor("the round's opening texts", () -> host.get("game.remoteGame.currentMessage") == null);
        int frame = client.number("game.remoteGame.localSeq");
        int ballY = client.number("data.balls.0.posY");
        host.hold(Phone.FIRE, 300);
        // The host's serve must lower the client's ball posY by more than 20, and the client's
        // sequence must grow by more than 3 in the meantime.
        client.waitFor("the host's serve on the client", () -> client.number("data.balls.0.posY") < ballY - 20);
        assertTrue("a state each frame", client.number("game.remoteGame.localSeq") > frame + 3);
        int spareX = host.number("data.spare.posX");
        client.hold(Phone.LEFT, 700);
        // The client's cannon is the host's spare. The client shows the host's spare as its own
        // pool and the host's pool as its own spare.
        host.waitFor("the client's cannon moved", () -> host.number("data.spare.posX") > spareX);
        client.waitFor("the client shows it", () -> client.number("data.pool.posX") == host.number("data.spare.posX"));
        assertEquals(host.number("data.pool.posX"), client.number("data.spare.posX"));
        // State 35 is the host's pause; the client follows it, and resumes when the host returns
        // to 33.
        host.go(Phone.SOFT_RIGHT, 35);
        client.waitFor("the client paused", () -> flag(client, "game.remoteGame.paused"));
        host.go(Phone.FIRE, 33);
        client.waitFor("the client playing", () -> !flag(client, "game.remoteGame.paused"));
        // Play is shown above; to end the match in bounded time the host is given the seven
        // points that win a round whenever a rally is on, for two rounds.
        for (int round = 1; round <= 2; round++)
        {
            // The lambda needs a copy it can capture, since round changes as the loop runs.
            int wins = round;
            host.waitFor("round " + round + " won", () -> {
                if (host.get("game.remoteGame.currentMessage") == null)
                {
                    // The score is set only while no message shows, that is, while a rally is on.
                    host.set("game.remoteGame.leftScore", 7);
                }
                // The wait also stops on state 34, in case the match ends before leftWins is read.
                return host.number("game.remoteGame.leftWins") == wins || host.state() == 34;
            });
        }
        host.waitState(34);
        client.waitState(34);
        // The host's two round wins read as the client's right wins.
        assertEquals(2, client.number("game.remoteGame.rightWins"));
        // FIRE at the match end takes both phones back to the lobby.
        host.go(Phone.FIRE, 31);
        client.waitState(31);
    }

    @Test
    public void g_job14_reconnectToSavedAddress()
    {
        // Leaving the lobby on the client returns it to the main menu and closes the link on the
        // host.
        client.pressUntil(Phone.SOFT_LEFT, "leaving the lobby", () -> client.state() != 31);
        client.waitState(4);
        host.waitFor("the link closed", () -> !flag(host, "game.remoteGame.running"));
        host.go(Phone.SOFT_LEFT, 4);
        multiplayer(host, 0, 16);
        multiplayer(client, 1, 17);
        // The reconnect entry at mode index 1 can now be chosen, since d_job14 saved an address.
        client.pressUntil(Phone.DOWN, "the reconnect entry", () -> client.number("game.menuScreen.modeIndex") == 1);
        tapUntil(client, Phone.FIRE, "the reconnect", () -> client.state() != 17);
        client.waitState(31);
        host.waitState(31);
    }

    @Test
    public void h_job18_lostLinkBackToMenu() throws Exception
    {
        // Killing the child ends the link without any close from its side.
        client.process.destroyForcibly().waitFor();
        long lost = System.currentTimeMillis();
        // The host keeps the link for a while, counting seconds in a waiting box, before it gives
        // up.
        host.waitFor("the waiting box", () -> host.number("game.remoteGame.elapsedSeconds") > 3);
        assertTrue(flag(host, "game.remoteGame.running"));
        host.waitFor("the link closed", () -> !flag(host, "game.remoteGame.running"));
        // At least 15 seconds must pass between the loss and the link being closed.
        assertTrue(System.currentTimeMillis() - lost >= 15000);
        host.go(Phone.SOFT_LEFT, 4);
    }

    @Test
    public void i_job13_hostWithoutBluetoothShowsError() throws Exception
    {
        // With the emulator server gone, hosting opens state 19 instead of state 16.
        server.destroyForcibly().waitFor();
        multiplayer(host, 0, 19);
        host.go(Phone.SOFT_LEFT, 4);
    }
}
