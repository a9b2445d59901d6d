/*
 * Adds one ou string to the properties inherited from PolicyDirectoryBinding. JAXB writes the
 * inherited properties first, then ou.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "likewiseBinding", propOrder = {"ou"})
public class LikewiseBinding extends PolicyDirectoryBinding {

    protected String ou;

    public void setOu(String value) {
        this.ou = value;
    }
}
