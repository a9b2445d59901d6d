/*
 * Wraps a list of deployment printers so it binds to XML as repeated printer elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deploymentPrinters", propOrder = {"printer"})
public class DeploymentPrinters {

    protected List<DeploymentPrinter> printer;

    // Creates the list on first call and returns the live list, so entries added here are
    // marshalled.
    public List<DeploymentPrinter> getPrinter() {
        if (printer == null) {
            printer = new ArrayList<DeploymentPrinter>();
        }
        return this.printer;
    }
}
