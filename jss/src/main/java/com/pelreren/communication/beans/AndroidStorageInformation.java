/*
 * JAXB bean pairing two AndroidStorageDetail elements, internal then external storage, in
 * propOrder sequence; the same detail type is reused so each side reports available, total and
 * used.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidStorageInformation", propOrder = {"internalStorage", "externalStorage"})
public class AndroidStorageInformation {

    protected AndroidStorageDetail internalStorage;

    // Either element may be absent; its getter then returns null, so callers check before reading
    // sizes.
    protected AndroidStorageDetail externalStorage;

    public AndroidStorageDetail getInternalStorage() {
        return internalStorage;
    }

    public void setInternalStorage(AndroidStorageDetail value) {
        this.internalStorage = value;
    }

    public AndroidStorageDetail getExternalStorage() {
        return externalStorage;
    }

    public void setExternalStorage(AndroidStorageDetail value) {
        this.externalStorage = value;
    }
}
