/*
 * JAXB binding for an empty plist true element with no fields.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "true")
public class JAXBTrue {
}
