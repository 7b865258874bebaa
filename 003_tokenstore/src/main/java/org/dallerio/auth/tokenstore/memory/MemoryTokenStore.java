/*
 * Keeps tokens in a HashSet owned by the instance, so they last only as long as the object, and
 * putting a token twice stores it once.
 */
package org.dallerio.auth.tokenstore.memory;

import java.util.HashSet;
import java.util.Set;

import org.dallerio.auth.tokenstore.TokenStore;

/**
 * In memory implementation of token store.
 * 
 * 
 */
public class MemoryTokenStore implements TokenStore {

	private Set<String> loginTokens = new HashSet<String>();

	@Override
	public boolean contains(String loginToken) {
		return loginTokens.contains(loginToken);
	}

	@Override
	public void put(String loginToken) {
		loginTokens.add(loginToken);
	}

}
