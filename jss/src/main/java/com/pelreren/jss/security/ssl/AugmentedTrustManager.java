/*
 * Combines several X509 trust managers into one that accepts a certificate chain as soon as any of
 * them accepts it. AugmentedTrustManagerBuilder fills the package-private list. The client check
 * and the server check both walk that list in insertion order, stop at the first success and pass
 * the outcome to checkTrust. getAcceptedIssuers concatenates the issuers from every manager into
 * one array.
 */
package com.pelreren.jss.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class AugmentedTrustManager implements X509TrustManager {

	/**
	 * Filled directly by AugmentedTrustManagerBuilder; list order is the order in which managers
	 * are tried and in which their issuers are reported.
	 */
	List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

	protected AugmentedTrustManager() {

	}

	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
		boolean trusted = false;
		CertificateException lastException = null;

		// The first manager that returns without throwing ends the loop; each rejection is
		// remembered, so if none accept, the caller sees the last manager's reason.
		for ( X509TrustManager tm : trustManagers ) {
			try {
				tm.checkClientTrusted(x509Certificates, authType);
				trusted = true;
				break;
			} catch (CertificateException e) {
				lastException = e;
			}
		}
		checkTrust(trusted, lastException);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
		boolean trusted = false;
		CertificateException lastException = null;

		// Same first-accept-wins loop as checkClientTrusted, using each manager's server-side
		// check.
		for ( X509TrustManager tm : trustManagers ) {
			try {
				tm.checkServerTrusted(x509Certificates, authType);
				trusted = true;
				break;
			} catch (CertificateException e) {
				lastException = e;
			}
		}
		checkTrust(trusted, lastException);
	}

	/**
	 * Rethrows the last rejection when no manager accepted; with an empty list lastException stays
	 * null, so a bare CertificateException is thrown and nothing is ever trusted.
	 */
	protected void checkTrust(boolean trusted, CertificateException lastException) throws CertificateException {
		if ( !trusted ) {
			if (lastException != null) {
				throw lastException;
			} else {
				// Be sure to throw if there are no TrustManagers that would ever trust it.
				throw new CertificateException();
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {

		int size = 0;
		List<X509Certificate[]> acceptedArrays = new ArrayList<X509Certificate[]>();

		for ( X509TrustManager tm : trustManagers ) {
			X509Certificate[] ai = tm.getAcceptedIssuers();
			size += ai.length;
			acceptedArrays.add(ai);
		}

		return combineAcceptedIssuers(size, acceptedArrays);
	}

	/**
	 * Copies each array back to back: with arrays of 3 and 2 issuers, size is 5 and the second
	 * array lands at positions 3 and 4. size must equal the summed lengths, or arraycopy throws.
	 */
	protected static X509Certificate[] combineAcceptedIssuers(int size, List<X509Certificate[]> acceptedArrays) {

		int pos = 0;
		X509Certificate[] accepted = new X509Certificate[size];

		for ( X509Certificate[] ai : acceptedArrays ) {
			System.arraycopy(ai, 0, accepted, pos, ai.length);
			pos += ai.length;
		}

		return accepted;
	}
}
