/**
 * Beans of ISO/IEC 19770-2:2009 software identification tags (the elements the server stores).
 */
@XmlSchema(namespace = "http://standards.iso.org/iso/19770/-2/2009/schema.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
