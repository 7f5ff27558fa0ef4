package com.apple.atve.luna;

/**
 * Interface for storing secure data in luna
 */
public interface SecureStorageInterface {
	/**
	 * Handed to the engine through Native.registerSecureStorage, with each entry keyed by target.
	 */
	public boolean exist(String target);
	public void set(String target, String value);
	public String get(String target);
	public void remove(String target);
	public void clear();
}
