/*
 * Returns a single computer ID through JAXB. It is set by setComputerID and marshalled from the
 * field, as 0 when never set.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "computerInventoryResponse", propOrder = {"computerID"})
public class ComputerInventoryResponse {

    protected int computerID;

    public void setComputerID(int value) {
        this.computerID = value;
    }
}
