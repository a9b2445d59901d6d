/*
 * JAXB binding for a plist date element whose text content is held as an unparsed string.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name = "date")
public class JAXBDate {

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
