/*
 * Binds a reply that carries a script's data as a single string element, scriptData, which is
 * stored through its setter and read by field access.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveScriptDataResponse", propOrder = {"scriptData"})
public class RetrieveScriptDataResponse {

    protected String scriptData;

    public void setScriptData(String value) {
        this.scriptData = value;
    }
}
