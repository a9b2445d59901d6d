/*
 * No fields, so this reply marshals as an empty element and returns nothing to the sender.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitPatchPolicyLogResponse", propOrder = {})
public class SubmitPatchPolicyLogResponse {
}
