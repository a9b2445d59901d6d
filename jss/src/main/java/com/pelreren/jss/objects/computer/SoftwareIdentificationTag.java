/*
 * Wraps a tag object that is either empty or parsed by SWIDFactory from raw bytes, and keeps those
 * bytes alongside it.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.softwareidentificationtagging.SWIDException;
import com.pelreren.softwareidentificationtagging.SWIDFactory;
import com.pelreren.softwareidentificationtagging.beans.SoftwareIdentificationTagComplexType;

/**
 *
 * Object which wraps the SoftwareIdentificationTagComplexType object
 *
 */
public class SoftwareIdentificationTag {

    private SoftwareIdentificationTagComplexType tag;
    /**
     * Stays null when the object is built with the no-argument constructor.
     */
    private byte[] tagData;

    public SoftwareIdentificationTag() {
        tag = new SoftwareIdentificationTagComplexType();
    }

    public SoftwareIdentificationTag(byte[] tagData) throws SWIDException {
        this.tagData = tagData;
        // If parsing throws SWIDException, the constructor fails and no instance is created.
        tag = SWIDFactory.createSWID(tagData);
    }

    public SoftwareIdentificationTagComplexType getTag() {
        return tag;
    }

    public byte[] getTagData() {
        return tagData;
    }

}
