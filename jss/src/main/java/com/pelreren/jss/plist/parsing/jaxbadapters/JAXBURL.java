/*
 * JAXB binding for a plist url element whose text content is held as a single string value.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name = "url")
public class JAXBURL {

    private String value;

    /**
     * Package-private, so only code in this package can set the value.
     */
    void setValue(String value) {
        this.value = value;
    }

    @XmlValue
    public String getValue() {
        return value;
    }

}
