/*
 * Carries a single fileVaultKey string in a response. It has only a setter, and a null key leaves
 * the element out when marshalled.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileVaultInformationResponse", propOrder = {"fileVaultKey"})
public class FileVaultInformationResponse {

    protected String fileVaultKey;

    public void setFileVaultKey(String value) {
        this.fileVaultKey = value;
    }
}
