/*
 * Lists the single device fields that a FixedField device name can copy. Each has a stored integer
 * code, a selection-list label and its own getFieldValue body that reads the field from a
 * ManagementShell. DeviceName.determineDeviceName parses the stored name text as one of these
 * codes.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.ManagementShell;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DeviceNameSingleField {

    /**
     * Code 0 reads the serial number and code 1 reads the UDID. fromValue and determineDeviceName
     * depend on these codes staying unique.
     */
    SerialNumber(0, "Device Serial Number") {
        @Override
        public String getFieldValue(ManagementShell managementShell) {
            return managementShell.getSerialNumber();
        }
    },
    UDID(1, "Device UDID") {
        @Override
        public String getFieldValue(ManagementShell managementShell) {
            return managementShell.getUDID();
        }
    };

    private int value;
    private String display;

    DeviceNameSingleField(int value, String display) {
        this.value = value;
        this.display = display;
    }

    public int getValue() {
        return value;
    }

    public String getDisplay() {
        return display;
    }

    public abstract String getFieldValue(ManagementShell managementShell);

    /**
     * Filled during static initialization after the constants exist. fromValue returns null for
     * any code it lacks, such as 2.
     */
    private static final Map<Integer, DeviceNameSingleField> lookup = getLookupMap();

    private static Map<Integer, DeviceNameSingleField> getLookupMap(){
        Map<Integer, DeviceNameSingleField> deviceNameSingleFieldMap = new HashMap<>();
        for (DeviceNameSingleField deviceNameSingleField : EnumSet.allOf(DeviceNameSingleField.class)) {
            deviceNameSingleFieldMap.put(deviceNameSingleField.getValue(), deviceNameSingleField);
        }
        return deviceNameSingleFieldMap;
    }

    public static DeviceNameSingleField fromValue(int value) {
        return lookup.get(value);
    }

    /**
     * Options follow declaration order, each keyed by its code.
     */
    public static InputField.SelectOptions getSingleFieldSelectOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (DeviceNameSingleField deviceNameSingleField : DeviceNameSingleField.values()) {
            options.addOption(deviceNameSingleField.getValue(), deviceNameSingleField.getDisplay());
        }

        return options;
    }
}
