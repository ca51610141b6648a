/*
 * Tests the phone-to-phone link code without a radio. Two RemoteGame objects are joined by a pair
 * of in-memory channels, and each channel's send puts a copy of the packet in its peer's queue.
 * Private packet methods are run, and private fields are set and read, through reflection. A
 * packet test sets fields on one side, runs that side's send method, runs the other side's receive
 * method and then compares fields. Both ends share one JVM, so the GameData singleton is swapped
 * between the host's and the client's objects around each send and receive.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.bluetooth.L2CAPConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the link between two phones: each packet RemoteGame sends is read back by the other
 * side as it was written, and a device search that finds no device ends with no host to list.
 */
public class LinkRulesTest
{

    /** One end of a pair of L2CAP channels held in memory. */
    private static final class Channel implements L2CAPConnection
    {
        /**
         * Holds packets waiting to be read, oldest first; only the peer's send adds to it.
         */
        final Deque<byte[]> inbox = new ArrayDeque<byte[]>();
        /**
         * Must be set before send is called, since send writes straight into the peer's inbox.
         */
        Channel peer;
        boolean closed;

        public int getTransmitMTU()
        {
            return 672;
        }

        public int getReceiveMTU()
        {
            return 672;
        }

        public void send(byte[] data)
        {
            // The clone keeps the queued packet unchanged if the sender reuses or edits its array
            // after sending.
            peer.inbox.add(data.clone());
        }

        public int receive(byte[] buffer)
        {
            // Removes the oldest packet, so a read on an empty queue throws instead of blocking.
            // Each call returns exactly one whole packet, and a buffer shorter than the packet
            // makes the copy throw.
            byte[] data = inbox.remove();
            System.arraycopy(data, 0, buffer, 0, data.length);
            return data.length;
        }

        public boolean ready()
        {
            return !inbox.isEmpty();
        }

        public void close()
        {
            // Only records the close so a test can check it; packets already queued can still be
            // read.
            closed = true;
        }
    }

    @BeforeClass
    public static void phone()
    {
        // A game screen needs the phone's display.
        Phone.start();
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException
    {
        Field field = type.getDeclaredField(name);
        // Lets the tests reach private fields; getDeclaredField finds only fields declared by that
        // exact class, not inherited ones.
        field.setAccessible(true);
        return field;
    }

    private static Object get(RemoteGame owner, String name) throws ReflectiveOperationException
    {
        return field(RemoteGame.class, name).get(owner);
    }

    private static void set(RemoteGame owner, String name, Object value) throws ReflectiveOperationException
    {
        field(RemoteGame.class, name).set(owner, value);
    }

    /** Runs one of the private packet methods: sendState, receiveState, sendInput, receiveInput. */
    private static void call(Object owner, String name) throws ReflectiveOperationException
    {
        // Looks up a no-argument method declared on the owner's runtime class; an exception thrown
        // inside it reaches the test wrapped in an InvocationTargetException.
        Method method = owner.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(owner);
    }

    /** A host and a client joined by a channel pair; the client's first input already sent. */
    private static RemoteGame[] pair(int state)
    {
        Channel a = new Channel();
        Channel b = new Channel();
        // Cross-linking the channels makes whatever one side sends land in the other side's inbox.
        a.peer = b;
        b.peer = a;
        RemoteGame[] link = new RemoteGame[2];
        for (int i = 0; i < 2; i++)
        {
            GameView view = new GameView();
            // Each test passes the screen state its packets belong to: 31 for the lobby test, 33
            // for the match and input tests.
            view.state = (byte) state;
            link[i] = new RemoteGame(view);
        }
        // The host (true) is started first, and both start calls run before any test packet is
        // sent.
        link[0].start(true, a);
        link[1].start(false, b);
        return link;
    }

    @Test
    public void lobbyPacketCarriesTheChoicesAcross() throws Exception
    {
        RemoteGame[] link = pair(31);
        String[] names = {"selectedLevel", "cursorA", "cursorB", "readyA", "readyB", "running"};
        Object[] values = {7, 2, 5, true, false, true};
        // The loop stops at five, so running is never set on the sender; the last check still
        // expects the receiver's running to be true.
        for (int i = 0; i < 5; i++)
        {
            set(link[0], names[i], values[i]);
        }
        call(link[0], "sendState");
        call(link[1], "receiveState");
        for (int i = 0; i < names.length; i++)
        {
            // The field name doubles as the failure message, so a mismatch shows which value was
            // lost.
            assertEquals(names[i], values[i], get(link[1], names[i]));
        }
    }

    /** Puts one phone's GameData in place: both ends of the link run in this JVM. */
    private static GameData use(GameData data) throws ReflectiveOperationException
    {
        // Writes the static instance field, so GameData.getInstance in this JVM returns the given
        // object until the next use.
        field(GameData.class, "instance").set(null, data);
        return data;
    }

    @Test
    public void matchPacketGivesTheClientTheHostsFieldWithTheCannonsSwapped() throws Exception
    {
        GameData host = use(GameData.getInstance());
        Constructor<GameData> make = GameData.class.getDeclaredConstructor();
        make.setAccessible(true);
        // The private constructor gives the client a GameData of its own that shares no objects
        // with the host's.
        GameData client = make.newInstance();
        // These client values differ from what the host sends, so the checks below prove the
        // receive overwrote them: ball 2 must end inactive and the item type must become 6.
        client.balls[2].active = true;
        client.item.setType(2);
        RemoteGame[] link = pair(33);
        host.pool.moveTo(40, 158);
        host.pool.setAngle(3);
        host.pool.armed = true;
        host.pool.firing = true;
        host.spare.moveTo(100, 26);
        host.spare.setAngle(8);
        host.balls[0].setup(0, 0, 0, 50, 90, 2, 1, 2);
        host.balls[0].setAppearance(true, 3);
        host.balls[1].setup(0, 0, 0, 156, 166, 2, 1, 0);
        host.item.setType(6);
        host.item.setPosition(70, 94);
        host.item.active = true;
        host.state.setup(5, 2);
        host.shooter.setKind(1);
        host.shooter.setPosition(60, 86);
        host.shooter.frame = 3;
        set(link[0], "timer", 85);
        set(link[0], "leftScore", 3);
        set(link[0], "rightScore", 5);
        // The host's data must be the instance while sending and the client's while receiving,
        // hence the swap between the two calls.
        call(link[0], "sendState");
        use(client);
        call(link[1], "receiveState");

        assertEquals("the link is kept", true, get(link[1], "running"));
        assertEquals(85, get(link[1], "timer"));
        // Scores arrive mirrored: the host's left 3 and right 5 read as left 5 and right 3 on the
        // client.
        assertEquals("each side counts its own points as left", 5, get(link[1], "leftScore"));
        assertEquals(3, get(link[1], "rightScore"));
        // The host's pool lands in the client's spare, and the host's spare in the client's pool.
        // The spare was never armed or fired, so its last two entries are 0.
        assertArrayEquals(new int[] {40, 158, 3, 1, 1}, cannon(client.spare));
        assertArrayEquals(new int[] {100, 26, 8, 0, 0}, cannon(client.pool));
        Ball ball = client.balls[0];
        // Position 50,90, frame 2 and the flip come from the host's setup call, and variant 3
        // comes from setAppearance.
        assertArrayEquals(new int[] {50, 90, 2, 1, 3}, new int[] {ball.posX, ball.posY, ball.frame, ball.flipped ? 1 : 0, ball.variant});
        ball = client.balls[1];
        assertArrayEquals(new int[] {156, 166, 0}, new int[] {ball.posX, ball.posY, ball.flipped ? 1 : 0});
        assertTrue(ball.active && !client.balls[2].active && client.item.active);
        assertArrayEquals(new int[] {6, 70, 94}, new int[] {client.item.type, client.item.posX, client.item.posY});
        for (int i = 0; i < host.state.cells.length; i++)
        {
            int[] c = host.state.cells[i];
            int[] d = client.state.cells[i];
            // Only entries 1, 2, 4 and 5 of each cell are compared.
            assertArrayEquals("cell " + i, new int[] {c[1], c[2], c[4], c[5]}, new int[] {d[1], d[2], d[4], d[5]});
        }
        assertArrayEquals(new int[] {60, 86, 3}, new int[] {client.shooter.x, client.shooter.y, client.shooter.frame});

        // A second exchange on the same link checks that a negative timer survives the trip.
        use(host);
        set(link[0], "timer", -1);
        call(link[0], "sendState");
        use(client);
        call(link[1], "receiveState");
        assertEquals("no time limit stays no time limit", -1, get(link[1], "timer"));
    }

    @Test
    public void aMatchPacketOfOver200BytesKeepsTheLink() throws Exception
    {
        Constructor<GameData> make = GameData.class.getDeclaredConstructor();
        make.setAccessible(true);
        GameData host = use(make.newInstance());
        GameData client = make.newInstance();
        // Ten blocks more than a planet has make the packet 202 bytes.
        host.state.cells = new int[34][6];
        client.state.cells = new int[34][6];
        RemoteGame[] link = pair(33);
        call(link[0], "sendState");
        // The link must survive the oversized packet on both sides: on the host's send and on the
        // client's receive.
        assertEquals("the host keeps the link", true, get(link[0], "running"));
        use(client);
        call(link[1], "receiveState");
        assertEquals(true, get(link[1], "running"));
    }

    @Test
    public void closingTheHostsServerClosesAClientNoGameTookOver()
    {
        BluetoothServer server = new BluetoothServer("344131415161718191A1B1C1D1E1F119");
        Channel accepted = new Channel();
        // The server is put into the connected state by hand, with a channel as its accepted
        // connection.
        server.connection = accepted;
        server.connected = true;
        server.close();
        assertTrue(accepted.closed);
    }

    private static int[] cannon(BalanceTable cannon)
    {
        // Packs position, angle and the two flags (as 1 or 0) into one array, so a single
        // comparison covers all five values.
        return new int[] {cannon.posX, cannon.posY, cannon.angle, cannon.armed ? 1 : 0, cannon.firing ? 1 : 0};
    }

    @Test
    public void inputPacketGivesTheHostTheClientsKeysAndPause() throws Exception
    {
        RemoteGame[] link = pair(33);
        // The first receive reads the input the client sent while starting in pair, and that input
        // carries sequence 0.
        call(link[0], "receiveInput");
        assertEquals("the client's first input opens the exchange", 0, get(link[0], "remoteSeq"));
        set(link[1], "remoteSeq", 5);
        set(link[1], "remoteKeys", 0x104);
        link[1].pausePending = true;
        call(link[1], "sendInput");
        call(link[0], "receiveInput");
        assertEquals(5, get(link[0], "remoteSeq"));
        assertEquals(0x104, get(link[0], "remoteKeys"));
        // The client's pausePending reaches the host as paused, and the link stays running.
        assertEquals(true, get(link[0], "paused"));
        assertEquals(true, get(link[0], "running"));
    }

    @Test
    public void aSearchThatFindsNoDeviceEndsWithNoHosts()
    {
        BluetoothScanner scanner = new BluetoothScanner("344131415161718191A1B1C1D1E1F119");
        ScanListener listener = new ScanListener(scanner);
        // With no inquiry running, the completion call changes nothing.
        listener.inquiryCompleted(0);
        assertFalse("no inquiry was running", scanner.searchFinished);
        scanner.inquiryRunning = true;
        listener.inquiryCompleted(0);
        // Once an inquiry is marked running, completing it with no device found ends the search
        // and clears the running flag. It also leaves the count at 0 and gives no service names.
        assertTrue(scanner.searchFinished);
        assertFalse(scanner.inquiryRunning);
        assertEquals(0, scanner.deviceCount);
        assertNull(scanner.getServiceNames());
    }
}
