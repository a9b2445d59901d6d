/*
 * Request carrying a disk encryption id, a key string fv2Key and a disk identifier, all read-only
 * from Java and filled by XML binding through the fields.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitFileVault2KeyRequest", propOrder = {"diskEncryptionID", "fv2Key", "disk"})
public class SubmitFileVault2KeyRequest {

    // Primitive int, so it reads 0 when the element is missing.
    protected int diskEncryptionID;

    protected String fv2Key;

    protected String disk;

    public int getDiskEncryptionID() {
        return diskEncryptionID;
    }

    public String getFv2Key() {
        return fv2Key;
    }

    public String getDisk() {
        return disk;
    }
}
