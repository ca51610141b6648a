package unnamed;

public interface Keys
{
	/**
	 * The server and the scanner share one L2CAP service UUID, both built when Keys is first used.
	 */
	public BluetoothServer server = new BluetoothServer("344131415161718191A1B1C1D1E1F119");
	public BluetoothScanner scanner = new BluetoothScanner("344131415161718191A1B1C1D1E1F119");
}
