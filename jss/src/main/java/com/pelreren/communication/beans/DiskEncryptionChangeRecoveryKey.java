/*
 * Outgoing message carrying the values for changing a disk encryption recovery key. It has only
 * setters, and JAXB marshals the fields directly in the listed order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "diskEncryptionChangeRecoveryKey", propOrder = {
    "diskEncryptionId", "keyType", "recoveryKey", "managementUsername", "managementPassword", "cert"
})
public class DiskEncryptionChangeRecoveryKey {

    // Primitive ints are always written, so an id or key type that was never set goes out as 0.
    protected int diskEncryptionId;

    protected int keyType;

    protected String recoveryKey;

    protected String managementUsername;

    protected String managementPassword;

    // JAXB writes a byte array as base64 text, and a null array leaves the element out.
    protected byte[] cert;

    public void setDiskEncryptionId(int value) {
        this.diskEncryptionId = value;
    }

    public void setKeyType(int value) {
        this.keyType = value;
    }

    public void setRecoveryKey(String value) {
        this.recoveryKey = value;
    }

    public void setManagementUsername(String value) {
        this.managementUsername = value;
    }

    public void setManagementPassword(String value) {
        this.managementPassword = value;
    }

    public void setCert(byte[] value) {
        this.cert = value;
    }
}
