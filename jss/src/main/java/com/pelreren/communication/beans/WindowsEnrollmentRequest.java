/*
 * Windows enrollment request type with no fields of its own; the empty propOrder leaves only the
 * inherited EnrollmentRequest properties bound.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "windowsEnrollmentRequest", propOrder = {})
public class WindowsEnrollmentRequest extends EnrollmentRequest {
}
