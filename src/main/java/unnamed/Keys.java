package unnamed;

public interface Keys
{
	/**
	 * Both ciphers share one key string, built when Keys is first used.
	 */
	public BluetoothServer cipherA = new BluetoothServer("344131415161718191A1B1C1D1E1F119");
	public BluetoothScanner cipherB = new BluetoothScanner("344131415161718191A1B1C1D1E1F119");
}
