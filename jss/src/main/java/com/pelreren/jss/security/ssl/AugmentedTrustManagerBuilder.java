/*
 * Collects trust managers into a single AugmentedTrustManager, appending each given list in call
 * order and ignoring null lists; build returns that same instance every time, so later calls still
 * change it.
 */
package com.pelreren.jss.security.ssl;

import java.util.List;

import javax.net.ssl.X509TrustManager;

public class AugmentedTrustManagerBuilder {
	
	private AugmentedTrustManager atm;
	
	public AugmentedTrustManagerBuilder() {
		atm = new AugmentedTrustManager();
	}
	
	public AugmentedTrustManagerBuilder withTrustManagers(List<X509TrustManager> trustManagers) {
		if ( trustManagers != null ) {
			atm.trustManagers.addAll(trustManagers);
		}
		return this;
	}

	public AugmentedTrustManager build() {
		return atm;
	}
}
