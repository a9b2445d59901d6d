package com.pelreren.jss.security.signing;

/**
 * A PKCS12 keystore exported for a device, with the password that opens it.
 */
public class ExportedKeystore {

    /**
     * The bytes open with this password, which protects both the store and its key.
     */
    private final byte[] contents;
    private final String password;

    public ExportedKeystore(byte[] contents, String password) {
        this.contents = contents;
        this.password = password;
    }

    public byte[] getContents() {
        return contents;
    }

    public String getPassword() {
        return password;
    }
}
