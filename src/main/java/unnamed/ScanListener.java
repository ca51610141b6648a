/*
 * Feeds Bluetooth discovery callbacks into a BluetoothScanner. Devices and service records are
 * skipped when their address is already listed. Inquiry completion switches the scanner to service
 * search and starts the first search, and each completed service search moves it to the next
 * device, so searches run one after another.
 */
package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class ScanListener implements DiscoveryListener {
	private final BluetoothScanner scanner;

	public ScanListener(BluetoothScanner scanner) {
		this.scanner = scanner;
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
		for (int index = 0; index < scanner.deviceCount; index++) {
			if (((RemoteDevice) scanner.devices.elementAt(index)).getBluetoothAddress()
					.equals(device.getBluetoothAddress())) {
				return;
			}
		}
		scanner.addDevice(device);
	}

	public final void inquiryCompleted(int discType) {
		scanner.finishInquiry();
		scanner.searchNextDevice();
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] records) {
		// Only a result holding exactly one record is kept; larger or empty arrays are ignored.
		if (records != null && records.length == 1) {
			for (int index = 0; index < scanner.serviceCount; index++) {
				if (((ServiceRecord) scanner.services.elementAt(index)).getHostDevice()
						.getBluetoothAddress().equals(records[0].getHostDevice().getBluetoothAddress())) {
					return;
				}
			}
			scanner.addService(records[0]);
		}
	}

	public final void serviceSearchCompleted(int transID, int respCode) {
		scanner.advanceSearch();
		scanner.searchNextDevice();
	}
}
