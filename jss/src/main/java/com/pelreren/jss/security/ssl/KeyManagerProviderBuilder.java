/*
 * Builds a KeyManagerProvider by forwarding each keystore to it in call order; build returns the
 * same provider each time, and a GeneralSecurityException from any keystore stops the chain.
 */
package com.pelreren.jss.security.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class KeyManagerProviderBuilder {

	private KeyManagerProvider keyManagerProvider;
	
	public KeyManagerProviderBuilder() {
		keyManagerProvider = new KeyManagerProvider();
	}
	
	public KeyManagerProviderBuilder withKeystore(KeyStore keystore, char[] keyPassword) throws GeneralSecurityException {
		keyManagerProvider.addKeystore(keystore, keyPassword);
		return this;
	}
	
	public KeyManagerProvider build() {
		return keyManagerProvider;
	}
}
