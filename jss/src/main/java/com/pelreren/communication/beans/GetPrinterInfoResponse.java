/*
 * Response wrapping a DeploymentPrinter in the printer element. Only a setter exists, and a null
 * printer is left out when marshalled.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPrinterInfoResponse", propOrder = {"printer"})
public class GetPrinterInfoResponse {

    protected DeploymentPrinter printer;

    public void setPrinter(DeploymentPrinter value) {
        this.printer = value;
    }
}
