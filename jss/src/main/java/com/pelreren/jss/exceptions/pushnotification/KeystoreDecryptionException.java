/*
 * Push notification exception that wraps the cause of a failed keystore decryption and shows a
 * fixed title about the push keystore.
 */
package com.pelreren.jss.exceptions.pushnotification;

public class KeystoreDecryptionException extends PushNotificationException {

    private static final long serialVersionUID = 1L;

    public KeystoreDecryptionException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getLocalizedTitle() {
        return "The JSS was unable to decrypt the keystore used to send push notifications.";
    }

}
