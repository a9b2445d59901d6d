/*
 * Extends OSXEnrollmentRequest without new fields, so it binds the same inherited content under
 * the type name osxReEnrollmentRequest.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "osxReEnrollmentRequest", propOrder = {})
public class OSXReEnrollmentRequest extends OSXEnrollmentRequest {
}
