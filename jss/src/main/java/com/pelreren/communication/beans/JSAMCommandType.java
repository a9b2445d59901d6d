/*
 * Lists the single command type, written in XML as LpsSettingsUpdate.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "jsamCommandType")
@XmlEnum
public enum JSAMCommandType {

    @XmlEnumValue("LpsSettingsUpdate")
    LPS_SETTINGS_UPDATE
}
