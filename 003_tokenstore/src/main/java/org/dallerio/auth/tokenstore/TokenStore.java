package org.dallerio.auth.tokenstore;

/**
 * Interface for storing auth tokens.
 * 
 * 
 */
public interface TokenStore {

	/**
	 * Check to see if store contains an auth token.
	 * 
	 * @param loginToken
	 *            auth token.
	 * @return True if auth token known to store.
	 */
	boolean contains(String loginToken);

	/**
	 * Store an auth token.
	 * 
	 * @param loginToken
	 *            the auth token.
	 */
	void put(String loginToken);

}
