/*
 * Chooses a cipher for one transfer direction based on an algorithm.
 */
package com.pelreren.jss.security.encryption;

import com.pelreren.jss.exceptions.security.CryptographicException;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

public class JAMFCipherFactory {
	public static JAMFCipher encryptionCipherForAlgorithm(EncryptionAlgorithm alg, X509Certificate deviceCert) throws CryptographicException {
		// Only CMSEnveloped gets real encryption; every other value, AES256 and TripleDES
		// included, yields a NoCipher that writes plaintext.
		if (alg == EncryptionAlgorithm.CMSEnveloped) {
			return new CMSCipher(deviceCert);
		} else {
			return new NoCipher(deviceCert);
		}
	}

	public static JAMFCipher decryptionCipherForAlgorithm(EncryptionAlgorithm alg, InputStream is) throws CryptographicException, IOException {
		// The same rule applies for decryption: any value other than CMSEnveloped returns the
		// stream unchanged.
		if (alg == EncryptionAlgorithm.CMSEnveloped) {
			return new CMSCipher(is);
		} else {
			return new NoCipher(is);
		}
	}
}
