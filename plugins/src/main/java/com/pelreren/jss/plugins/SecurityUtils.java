/*
 * Encrypts and decrypts strings with keys built from the local machine's network hardware address,
 * giving Base64 text. The AES pair shares getResult, which hashes the cached genKey material with
 * SHA-1 and runs the cipher; the Blowfish pair rebuilds its key from genCypherKey on every call.
 * Each key source falls back to a fixed string when the address lookup throws, so results depend
 * on the machine. AES failures return null, while Blowfish failures return the input unchanged.
 */
package com.pelreren.jss.plugins;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SecurityUtils {

    //------------------------------------------------------------------------
    // Private Members
    //------------------------------------------------------------------------

    private final static String genericKey = "<GENERIC_KEY_PLACEHOLDER>";
    /**
     * Filled on the first genKey call and reused for the rest of the process.
     */
    private static byte[] key;
    private final static String randomString = "<RANDOM_FIXED_STRING_PLACEHOLDER>";

    // Key material: the fixed string XORed with the local MAC address, or the fixed string alone if that fails
    private static byte[] genKey() {
	if( key == null ){
		try {
		    // getByInetAddress or getHardwareAddress can return null (for example for a
		    // loopback-only host); the loop then throws, and the catch uses the fixed string
		    // alone.
		    byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
	    
		    byte[] randomFixedString = randomString.getBytes();
		    byte[] xordstring = new byte[randomFixedString.length];
	    
		    for (int i = 0; i < randomFixedString.length; i++) {
		        // Cycles the MAC bytes along the fixed string: with a 6-byte MAC, index 7 uses
		        // mac[1]. Math.abs acts on the int-promoted XOR, so -128 becomes 128, which the
		        // byte cast turns back into -128.
		        xordstring[i] = (byte) java.lang.Math.abs(mac[i % (mac.length)] ^ randomFixedString[i]);
		    }
		    
		    key = xordstring;
		} catch (Exception e) {
		    key = randomString.getBytes();
		}
	}
	return key;
    }

    /**
     *  16 Byte encryption
     *
     */
    public static String encryptAES(String to_encrypt) { 
        return getResult(Cipher.ENCRYPT_MODE, to_encrypt);
    }
    /**
     *  16 Byte decryption
    */
    public static String decryptAES(String to_decrypt) {
        return getResult(Cipher.DECRYPT_MODE, to_decrypt);
    }

    private static String getResult(int whichWay, String input) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes whatever the key length; the next line keeps the first 16 for
            // a 128-bit AES key.
            byte[] generatedkey = sha.digest(genKey()); // use only first 128 bit
            generatedkey = Arrays.copyOf(generatedkey, 16);
            SecretKeySpec keySpec = new SecretKeySpec(generatedkey, "AES");
            Cipher c = Cipher.getInstance("AES");

            c.init(whichWay, keySpec);
            String output = "";
            
            // Encryption Base64-encodes the cipher output, and decryption expects Base64 input.
            // Both use the platform default charset.
            if (whichWay == Cipher.ENCRYPT_MODE) {
                output = new String(Base64.encodeBase64(c.doFinal(input.getBytes())));
            } else {
                output = new String(c.doFinal(Base64.decodeBase64(input.getBytes())));
            }

            // Waits a random 0 to 30 ms, only after success.
            Thread.sleep(java.lang.Math.round(java.lang.Math.random() * 30));
            return output;
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        } catch (InterruptedException e) {
        }
        // Any caught exception ends here, so callers must check for null.
        return null;
    }

    private static byte[] genCypherKey() {
        try {
            // The raw MAC bytes are the Blowfish key, with no hashing.
            byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
            return mac;
        } catch (Exception e) {
            return genericKey.getBytes();
        }
    }
    
    /**
     * Encrypt the input string
     *
     *@param to_encrypt
     *@return encrypted string
     */
    public static String encryptBlowfish(String to_encrypt) {
    try
    {
      SecretKeySpec key = new SecretKeySpec(genCypherKey(), "Blowfish");
      Cipher cipher = Cipher.getInstance("Blowfish");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return new String(Base64.encodeBase64(cipher.doFinal(to_encrypt.getBytes())));
    } catch (Exception e) {
    	// Failure returns the plain input, which looks just like a successful result.
    	return to_encrypt;
    }
    }

    /**
     * Decrypts the String
     *
     *@param to_decrypt
     *@return decrypted string
     */
    public static String decryptBlowfish(String to_decrypt) {
	try {
	    SecretKeySpec key = new SecretKeySpec(genCypherKey(), "Blowfish");
	    Cipher cipher = Cipher.getInstance("Blowfish");
	    cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(Base64.decodeBase64(to_decrypt));
	    return new String(decrypted);
	} catch (Exception e) {
		return to_decrypt;
	}
    }
}
