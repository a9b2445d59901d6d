/*
 * Gathers key managers from one or more keystores through the default KeyManagerFactory algorithm
 * and exposes them as an array, with null standing for none.
 */
package com.pelreren.jss.security.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class KeyManagerProvider {
	
	private List<KeyManager> keyManagers = new ArrayList<KeyManager>();

	protected KeyManagerProvider() {

	}
	
	/**
	 * Returns null rather than an empty array when no keystore was added; otherwise returns a new
	 * array in insertion order.
	 */
	public KeyManager[] getKeyManagers() {
		
		if ( keyManagers.isEmpty() ) {
			return null;
		}
		
		KeyManager[] km = new KeyManager[keyManagers.size()];
		for ( int i = 0; i < keyManagers.size(); i++ ) {
			km[i] = keyManagers.get(i);
		}
		return km;
	}
	
	/**
	 * keyPassword is applied to every key in the keystore; if the factory fails, the exception
	 * propagates before anything is added.
	 */
	protected void addKeystore(KeyStore keystore, char[] keyPassword) throws GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keystore, keyPassword);
		for ( KeyManager km : kmf.getKeyManagers() ) {
			keyManagers.add(km);
		}
	}
}
