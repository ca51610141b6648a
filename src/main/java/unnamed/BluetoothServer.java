/*
 * Runs an L2CAP Bluetooth server that waits for one client. start() makes the local device
 * discoverable with the stored inquiry access code and records its friendly name and address. It
 * then launches a thread whose run() opens a btl2cap notifier and blocks in acceptAndOpen until a
 * client connects. Other code reads the public running and connected flags and the connection
 * field to learn the state. Any exception in start or run ends in close(), which tears down the
 * notifier and connection and clears the flags.
 */
package unnamed;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BluetoothServer implements Runnable
{
    private volatile Thread thread;
    public boolean running;
    public boolean connected;
    private final String serviceUuid;
    private L2CAPConnectionNotifier notifier;
    public L2CAPConnection connection;
    private RemoteGame clientHandler;
    public String friendlyName;
    public String address;
    private int discoverableMode;

    public BluetoothServer(String uuidString)
    {
        serviceUuid = uuidString;
        // The mode is only stored here and by setDiscoverable; it reaches the device at the next
        // start().
        discoverableMode = DiscoveryAgent.GIAC;
    }

    public final void run()
    {
        try
        {
            // Create a server connection.
            StringBuffer urlStr = new StringBuffer();
            urlStr.append("btl2cap://");
            urlStr.append("localhost").append(':');
            urlStr.append(serviceUuid).append(';');
            urlStr.append("name=");
            // The service name is the local address, which start() records before launching this
            // thread.
            urlStr.append(address).append(';');
            urlStr.append("authenticate=false;");
            urlStr.append("encrypt=false;");
            urlStr.append("authorize=false");
            notifier = (L2CAPConnectionNotifier)Connector.open(urlStr.toString());

            // connected stays false while acceptAndOpen blocks and becomes true once a client is
            // accepted; the notifier is left open.
            connected = false;
            connection = notifier.acceptAndOpen();
            connected = true;
            if (clientHandler != null)
            {
                return;
            }
        }
        catch (Exception e)
        {
            close();
        }
    }

    public final void setDiscoverable(int mode) throws IllegalArgumentException
    {
        // Only GIAC and LIAC are accepted; any other code throws and leaves the stored mode as it
        // was.
        if (mode == DiscoveryAgent.GIAC || mode == DiscoveryAgent.LIAC)
        {
            discoverableMode = mode;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public final void requirePositive(int val) throws IllegalArgumentException
    {
        // Zero and negative values throw; positive ones return with no effect.
        if (val <= 0)
        {
            throw new IllegalArgumentException();
        }
    }

    public final void start()
    {
        try
        {
            LocalDevice device = LocalDevice.getLocalDevice();
            // Any failure here, including an unavailable Bluetooth stack, goes to close() and no
            // thread is started.
            device.setDiscoverable(discoverableMode);
            friendlyName = device.getFriendlyName();
            address = device.getBluetoothAddress();
            running = true;
            thread = new Thread(this);
            thread.start();
        }
        catch (Exception e)
        {
            close();
        }
    }

    public final void close()
    {
        try
        {
            // Each step is null-guarded and exceptions are swallowed, so close() can run twice or
            // before start(); if a close throws, the later fields and flags keep their values.
            if (notifier != null)
            {
                notifier.close();
                notifier = null;
            }
            // A client accepted but not handed to a game is closed with the server.
            if (connection != null)
            {
                connection.close();
                connection = null;
            }
            clientHandler = null;
            running = false;
            connected = false;
        }
        catch (Exception e) {}
    }
}
