/*
 * Names the computer platforms as display strings, with NONE as the empty value for unrecognised
 * input. It converts between those names, a separate Platform bean enum and select options for
 * form fields. toString and value both return the display string, which getOptions uses as the
 * option text.
 */
package com.pelreren.jss.objects.computermanagementframework.inventorycollection;

import com.pelreren.communication.beans.Platform;
import com.pelreren.jss.frontend.InputField;

public enum ComputerPlatform {
    WINDOWS("Windows"),
    MAC("Mac"),
    NONE("");

    private String value;

    ComputerPlatform(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, and "osx" also maps to MAC; for example "OSX" gives MAC and "linux"
     * gives NONE.
     */
    public static ComputerPlatform fromString(String value) {
        if (value.equalsIgnoreCase(WINDOWS.value()))
            return WINDOWS;
        else if (value.equalsIgnoreCase(MAC.value()) || value.equalsIgnoreCase("osx"))
            return MAC;
        else return NONE;
    }


    /**
     * Compares the bean's value string with this enum's value, ignoring case.
     */
    public static ComputerPlatform fromBeanEnum(Platform beanEnum) {
        if (beanEnum.value().equalsIgnoreCase(MAC.value())) return MAC;
        else if (beanEnum.value().equalsIgnoreCase(WINDOWS.value()))
            return WINDOWS;
        else return NONE;
    }

    public static Platform toBeanEnum(ComputerPlatform jssEnum) {
        if (jssEnum.value().equalsIgnoreCase(MAC.value())) return Platform.MAC;
        else if (jssEnum.value().equalsIgnoreCase(Platform.WINDOWS.value()))
            return Platform.WINDOWS;
        else return Platform.MAC;
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * NONE's empty value is skipped, so the select offers only Windows and Mac. Each option uses
     * the display string for both its arguments.
     */
    public static InputField.SelectOptions getOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (ComputerPlatform o : ComputerPlatform.values()) {
            if (!o.toString().equals("")) {
                options.addOption(o.toString(), o.toString());
            }
        }
        return options;
    }

    /**
     * Offers a single choice, built from the lower-case "mac" and the display text "Mac".
     */
    public static InputField.SelectOptions getMacOption() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("mac", "Mac");
        return options;
    }
}
