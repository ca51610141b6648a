/*
 * A stand-in that joins the phone emulator's Connector to BlueCove's emulated Bluetooth stack, for
 * running the game on a PC. It is not part of the game: MicroEmulator loads it with
 * "--impl com.solvitec.midp.cannonball.pc.BluetoothConnectorJoin" and from then on hands every
 * btl2cap:// and btspp:// URL that the MIDlet gives to javax.microedition.io.Connector to BlueCove
 * (com.intel.bluetooth.MicroeditionConnector), while all other URLs keep MicroEmulator's own
 * behaviour. BlueCove must run its emulator stack (-Dbluecove.stack=emulator) and find the
 * emulator server through bluecove.emu.rmiRegistryHost and bluecove.emu.rmiRegistryPort.
 *
 * An L2CAP server URL that names no transmit MTU gets ";transmitMTU=672", the L2CAP default:
 * without it the emulated stack gives the accepted connection a transmit MTU of -1, and a
 * sender that sizes its packets by getTransmitMTU() would send nothing.
 */
package com.solvitec.midp.cannonball.pc;

import java.io.IOException;
import java.util.Map;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

import com.intel.bluetooth.MicroeditionConnector;

public class BluetoothConnectorJoin extends ConnectorAdapter implements ImplementationInitialization {

	private static final String L2CAP_SERVER = "btl2cap://localhost:";

	public void registerImplementation(Map parameters) {
		// Only these schemes are taken over; ImplFactory falls back to MicroEmulator's default
		// Connector for every other scheme.
		ImplFactory.registerGCF("btl2cap", this);
		ImplFactory.registerGCF("btspp", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		return MicroeditionConnector.open(withTransmitMtu(name), mode, timeouts);
	}

	/** BlueCove reads parameter names in any case, so the check ignores case too. */
	static String withTransmitMtu(String name) {
		if (name.startsWith(L2CAP_SERVER) && name.toLowerCase().indexOf(";transmitmtu=") < 0) {
			return name + ";transmitMTU=" + L2CAPConnection.DEFAULT_MTU;
		}
		return name;
	}
}
