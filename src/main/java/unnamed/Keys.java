package unnamed;

public interface Keys
{
	/**
	 * Both ciphers share one key string, built when Keys is first used.
	 */
	public CipherA cipherA = new CipherA("344131415161718191A1B1C1D1E1F119");
	public CipherB cipherB = new CipherB("344131415161718191A1B1C1D1E1F119");
}
