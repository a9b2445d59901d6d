/*
 * Accumulates X509 trust managers from keystores or single certificates.
 * createAugmentedTrustManager wraps a snapshot of them in one AugmentedTrustManager.
 * getTrustManagers reflects only that snapshot, so managers added afterwards are not consulted
 * until the wrapper is created again.
 */
package com.pelreren.jss.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagerProvider {
	
	protected List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
	/**
	 * Stays null until createAugmentedTrustManager runs; before then getTrustManagers returns an
	 * array holding null.
	 */
	protected AugmentedTrustManager atm;

	protected TrustManagerProvider() {
	}

	/**
	 * Builds an empty in-memory JKS keystore holding just this certificate as a trusted entry,
	 * aliased by its serial number in decimal.
	 */
	protected void includeCertTrust(X509Certificate cert) throws GeneralSecurityException, IOException {
		KeyStore keystore = KeyStore.getInstance("JKS");
		keystore.load(null, null);
		keystore.setCertificateEntry(cert.getSerialNumber().toString(), cert);
		if ( keystore != null ) {
			addKeystore(keystore);
		}
	}
	
	protected void createAugmentedTrustManager(AugmentedTrustManagerBuilder builder) {
		atm = builder.withTrustManagers(trustManagers).build();
	}
	
	public TrustManager[] getTrustManagers() {
		return new TrustManager[]{atm};
	}
	
	/**
	 * A null keystore makes the factory fall back to the runtime's default trust store; any
	 * manager that is not an X509TrustManager is dropped.
	 */
	protected void addKeystore(KeyStore keystore) throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keystore);
		for ( TrustManager tm : tmf.getTrustManagers() ) {
			if ( tm instanceof X509TrustManager ) {
				trustManagers.add((X509TrustManager)tm);
			}
		}
	}
}
