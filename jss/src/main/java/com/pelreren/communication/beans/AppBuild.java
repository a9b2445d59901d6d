/*
 * Enum of app build kinds that JAXB writes as integers rather than names.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "appBuild")
@XmlEnum(Integer.class)
public enum AppBuild {

    @XmlEnumValue("-2")
    ANDROID_AGENT(-2),
    @XmlEnumValue("-1")
    IOS_SELF_SERVICE_APPSTORE(-1),
    @XmlEnumValue("0")
    IOS_SELF_SERVICE_ENTERPRISE(0),
    @XmlEnumValue("1")
    IOS_SELF_SERVICE_DEVELOPER(1);

    private final int value;

    AppBuild(int v) {
        value = v;
    }

    public int value() {
        return value;
    }
}
