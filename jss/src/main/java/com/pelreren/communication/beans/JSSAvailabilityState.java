/*
 * Three availability states, each bound by @XmlEnumValue to the exact string used in XML; for
 * example, SETUP_ASSISTANT is written as SetupAssistant.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "jssAvailabilityState")
@XmlEnum
public enum JSSAvailabilityState {

    @XmlEnumValue("Available")
    AVAILABLE,
    @XmlEnumValue("Error")
    ERROR,
    @XmlEnumValue("SetupAssistant")
    SETUP_ASSISTANT
}
