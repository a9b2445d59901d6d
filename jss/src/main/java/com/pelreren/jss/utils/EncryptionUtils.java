/*
 * Holds one shared Bouncy Castle security provider in a public static field.
 */
package com.pelreren.jss.utils;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryptionUtils {

	public static Provider bouncyCastleProvider = new BouncyCastleProvider();

}
