/*
 * Request carrying a printerId. With only a getter, the id comes from unmarshalling and reads as 0
 * if missing.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPrinterInfoRequest", propOrder = {"printerId"})
public class GetPrinterInfoRequest {

    protected int printerId;

    public int getPrinterId() {
        return printerId;
    }
}
