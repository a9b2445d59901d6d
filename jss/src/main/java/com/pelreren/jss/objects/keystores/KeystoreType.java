package com.pelreren.jss.objects.keystores;

/**
 * Kinds of keystore the server keeps, each with the KeyStore format its bytes are stored in: the
 * GSX client identity as PKCS12, the LDAPS trusted certificates as JKS.
 */
public enum KeystoreType {
    /**
     * The constant names are stored in the type column and read back with valueOf, so renaming one
     * leaves existing rows unreadable.
     */
    gsx("PKCS12"),
    LDAPS("JKS");

    private final String format;

    KeystoreType(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
