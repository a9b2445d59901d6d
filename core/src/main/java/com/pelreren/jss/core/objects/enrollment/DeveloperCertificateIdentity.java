/*
 * Mutable bean holding a developer certificate identity: a numeric id, raw keystore bytes, the
 * keystore password and a file name, each behind a plain getter and setter.
 */
package com.pelreren.jss.core.objects.enrollment;

public class DeveloperCertificateIdentity
{

    /**
     * Stays -1 until setId is called.
     */
    private int id = -1;
    private byte[] identityKeystore = null;
    private String keystorePassword = "";
    private String filename = "";
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public byte[] getIdentityKeystore() {
        return identityKeystore;
    }
    
    /**
     * Stores the caller's array itself, not a copy, so later changes to it show through
     * getIdentityKeystore.
     */
    public void setIdentityKeystore(byte[] obj) {
        this.identityKeystore = obj;
    }
    
    public String getKeystorePassword() {
        return keystorePassword;
    }
    
    public void setKeystorePassword(String password) {
        this.keystorePassword = password;
    }
    
    public String getFilename() {
        return filename;
    }
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
}
