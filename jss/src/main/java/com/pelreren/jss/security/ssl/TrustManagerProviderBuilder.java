/*
 * Configures a TrustManagerProvider with trust sources, and the order of the calls becomes the
 * order in which they are tried. The runtime's default trust and the internal CA certificate are
 * each added at most once, while withKeystore adds on every call. build then creates the combined
 * manager.
 */
package com.pelreren.jss.security.ssl;

import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class TrustManagerProviderBuilder {

	private TrustManagerProvider trustManagerProvider;
	private boolean jvmAdded;
	private boolean jssAdded;

	public TrustManagerProviderBuilder() {
		trustManagerProvider = new TrustManagerProvider();
	}

	/**
	 * The flag is set only after addKeystore returns, so a failed attempt leaves it false and can
	 * be retried.
	 */
	public TrustManagerProviderBuilder withJvmTrust() throws GeneralSecurityException {
		if ( !jvmAdded ) {
			trustManagerProvider.addKeystore(null);
		}
		jvmAdded = true;
		return this;
	}
	
	public TrustManagerProviderBuilder withJssTrust() throws GeneralSecurityException, IOException {
		if ( !jssAdded ) {
			trustManagerProvider.includeCertTrust(getJssCaCert());
		}
		jssAdded = true;
		return this;
	}
	
	public TrustManagerProviderBuilder withKeystore(KeyStore keystore) throws GeneralSecurityException {
		trustManagerProvider.addKeystore(keystore);
		return this;
	}

	/**
	 * Each call wraps all managers added so far in a fresh AugmentedTrustManager, replacing the
	 * provider's previous one.
	 */
	public TrustManagerProvider build() {
		trustManagerProvider.createAugmentedTrustManager(getAugmentedTrustManagerBuilder());
		return trustManagerProvider;
	}
	
	private AugmentedTrustManagerBuilder getAugmentedTrustManagerBuilder() {
		return new AugmentedTrustManagerBuilder();
	}
	
	private X509Certificate getJssCaCert() {
		return JAMFCertificateAuthority.getInternalCaCert();
	}
}
