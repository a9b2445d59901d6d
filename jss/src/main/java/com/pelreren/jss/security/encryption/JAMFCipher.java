/*
 * Base for ciphers, holding the state both directions need: a recipient certificate used when
 * encrypting and a source stream used when decrypting. Subclasses implement encrypt and decrypt
 * and may override the protected setters to derive extra state whenever one of these values is
 * stored.
 */
package com.pelreren.jss.security.encryption;

import com.pelreren.jss.exceptions.security.CryptographicException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class JAMFCipher {

	private X509Certificate certificate;
	private InputStream inputStream;

	/**
	 * Stores the field directly rather than calling setCertificate, so subclass overrides of that
	 * setter do not run here.
	 */
	public JAMFCipher(X509Certificate deviceCert) throws CryptographicException {
		super();
		this.certificate = deviceCert;
	}

	public JAMFCipher(InputStream inputStream) throws CryptographicException {
		super();
		this.inputStream = inputStream;
	}

	protected JAMFCipher() throws CryptographicException {
		super();
	}

	public abstract OutputStream encrypt(OutputStream bytes) throws CryptographicException;
	public abstract InputStream decrypt(PrivateKey pk) throws CryptographicException;


	protected X509Certificate getCertificate() {
		return certificate;
	}

	protected InputStream getInputStream() {
		return inputStream;
	}


	protected void setCertificate(X509Certificate certificate) throws CryptographicException {
		this.certificate = certificate;
	}

	protected void setInputStream(InputStream inputStream) throws CryptographicException {
		this.inputStream = inputStream;
	}
}
