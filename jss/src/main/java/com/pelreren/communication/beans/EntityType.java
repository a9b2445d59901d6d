/*
 * Kinds of entity named in XML, with constants mapped to text such as App or EBook and NONE bound
 * to None.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "entityType")
@XmlEnum
public enum EntityType {

    @XmlEnumValue("App")
    APP,
    @XmlEnumValue("ConfigProfile")
    CONFIGPROFILE,
    @XmlEnumValue("EBook")
    E_BOOK,
    @XmlEnumValue("None")
    NONE,
    @XmlEnumValue("Policy")
    POLICY
}
