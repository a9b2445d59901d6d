/*
 * Leaves data unchanged in both directions and is used by the factory for every algorithm except
 * CMSEnveloped.
 */
package com.pelreren.jss.security.encryption;

import com.pelreren.jss.exceptions.security.CryptographicException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class NoCipher extends JAMFCipher {
	public NoCipher(InputStream inputStream) throws CryptographicException {
		super(inputStream);

	}

	public NoCipher(X509Certificate deviceCert) throws CryptographicException {
		super(deviceCert);
	}

	@Override
	public OutputStream encrypt(OutputStream os) {
		//passthrough because no encryption is requested.
		return os;
	}

	/**
	 * The key is ignored. An instance built from a certificate has no stream, so this returns
	 * null.
	 */
	@Override
	public InputStream decrypt(PrivateKey pk) {
		// passthrough because no decryption necessary
		return getInputStream();
	}
}
