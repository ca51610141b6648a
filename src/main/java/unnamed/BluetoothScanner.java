/*
 * Finds nearby Bluetooth devices offering one service and opens L2CAP connections to them.
 * startScan starts a device inquiry whose ScanListener callbacks fill devices. When the inquiry
 * completes, finishInquiry switches to service search, and searchNextDevice queries one device at
 * a time, each completed search advancing searchIndex and starting the next until searchFinished
 * is set. getServiceNames and connectToService then work on services by index, and stopScan
 * cancels everything and clears the shared state.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothScanner {
	private UUID serviceUuid;
	public boolean searchFinished;
	public boolean inquiryRunning;
	private boolean searchingServices;
	private int discoverMode;
	public int deviceCount;
	public int serviceCount;
	public int searchIndex;
	public Vector devices;
	public Vector services;
	private int[] searchIds;
	private DiscoveryAgent agent;
	private ScanListener listener;
	private String[] names;
	public String connectedUrl;

	public BluetoothScanner(String uuidString) {
		// The false argument parses the string as a full 128-bit UUID.
		serviceUuid = new UUID(uuidString, false);
		// setDiscoverMode accepts only this value or GIAC.
		discoverMode = DiscoveryAgent.LIAC;
		devices = new Vector();
		services = new Vector();
	}

	public final void setDiscoverMode(int mode) throws IllegalArgumentException {
		if (mode != DiscoveryAgent.GIAC && mode != DiscoveryAgent.LIAC) {
			throw new IllegalArgumentException();
		}
		discoverMode = mode;
	}

	/**
	 * Clears results from any earlier scan and makes the local device discoverable in discoverMode
	 * before inquiring; any exception returns false.
	 */
	public final boolean startScan() {
		try {
			searchFinished = false;
			names = null;
			devices.removeAllElements();
			services.removeAllElements();
			deviceCount = 0;
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			localDevice.setDiscoverable(discoverMode);
			localDevice.getFriendlyName();
			localDevice.getBluetoothAddress();
			agent = localDevice.getDiscoveryAgent();
			listener = new ScanListener(this);
			agent.startInquiry(discoverMode, listener);
			inquiryRunning = true;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final void addDevice(RemoteDevice device) {
		// Locks on devices so the append and the count update happen together.
		synchronized (devices) {
			devices.addElement(device);
			deviceCount++;
		}
	}

	/**
	 * Acts once per inquiry: searchIds gets one slot per device found so far, and
	 * searchingServices lets searchNextDevice proceed.
	 */
	public final void finishInquiry() {
		if (inquiryRunning) {
			services.removeAllElements();
			searchIds = new int[deviceCount];
			searchIndex = 0;
			serviceCount = 0;
			names = null;
			inquiryRunning = false;
			searchingServices = true;
		}
	}

	public final void addService(ServiceRecord record) {
		synchronized (services) {
			services.addElement(record);
			serviceCount++;
		}
	}

	/**
	 * Names are built once and cached until names is reset. A device whose name cannot be read or
	 * is blank gets a numbered name, BLUETOOTH1 for index 0. With no services it returns names as
	 * it stands, which is null after startScan, finishInquiry or stopScan.
	 */
	public final String[] getServiceNames() {
		if (serviceCount > 0 && names == null) {
			names = new String[serviceCount];
			for (int index = 0; index < serviceCount; index++) {
				ServiceRecord record = (ServiceRecord) services.elementAt(index);
				try {
					names[index] = record.getHostDevice().getFriendlyName(true);
				} catch (IOException ex) {
				} finally {
					// fall back to a numbered name when the device has none
					if (names[index] != null) {
						if (names[index].trim().length() <= 0) {
							names[index] = new StringBuffer("BLUETOOTH").append(index + 1).toString();
						}
					} else {
						names[index] = new StringBuffer("BLUETOOTH").append(index + 1).toString();
					}
				}
			}
		}
		return names;
	}

	public final void advanceSearch() {
		searchIndex++;
	}

	/**
	 * Starts a search on the device at searchIndex and keeps its transaction ID so stopScan can
	 * cancel it; once searchIndex reaches deviceCount the service phase ends and searchFinished is
	 * set.
	 */
	public final void searchNextDevice() {
		if (searchingServices) {
			if (searchIndex < deviceCount) {
				RemoteDevice device = (RemoteDevice) devices.elementAt(searchIndex);
				try {
					agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
					int transID = agent.searchServices(null, new UUID[] { serviceUuid }, device,
							new ScanListener(this));
					searchIds[searchIndex] = transID;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				searchingServices = false;
				searchFinished = true;
			}
		}
	}

	/**
	 * The index follows services order, the same order getServiceNames uses. The URL asks for
	 * authentication without encryption, connectedUrl is set only when the open succeeds, and any
	 * failure returns null.
	 */
	public final L2CAPConnection connectToService(int index) {
		try {
			String connectionURL = ((ServiceRecord) services.elementAt(index)).getConnectionURL(
					ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
			L2CAPConnection connection = (L2CAPConnection) Connector.open(connectionURL);
			connectedUrl = connectionURL;
			return connection;
		} catch (Exception ex) {
			return null;
		}
	}

	public final L2CAPConnection connectToUrl(String url) {
		try {
			L2CAPConnection connection = (L2CAPConnection) Connector.open(url);
			connectedUrl = url;
			return connection;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Only searches started so far, those below searchIndex, are cancelled, bounded by the length
	 * of searchIds.
	 */
	public final synchronized void stopScan() {
		searchFinished = false;
		inquiryRunning = false;
		if (agent != null) {
			agent.cancelInquiry(listener);
			if (searchIds != null) {
				for (int index = 0; index < searchIndex; index++) {
					if (index < searchIds.length) {
						agent.cancelServiceSearch(searchIds[index]);
					}
				}
				searchIds = null;
			}
			agent = null;
		}
		devices.removeAllElements();
		services.removeAllElements();
		deviceCount = 0;
		serviceCount = 0;
		searchIndex = 0;
		names = null;
		connectedUrl = null;
	}
}
