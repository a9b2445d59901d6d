/*
 * Defines the naming modes for a mobile device, each with a stored integer code, a selection-list
 * label and a string name. Two static maps resolve a mode from its code or its name, and both
 * return null when nothing matches. getDeviceNameTypeOptions builds the list of modes for a form.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.frontend.InputField;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DeviceNameType {

    /**
     * The codes are 0, 1, 2 and 4. DeviceName reads them from device_name_type, so a stored code
     * must not change.
     */
    UserManaged(0, "Managed by User", "UserManaged"),
    AdminManaged(1, "Managed by Admin", "AdminManaged"),
    FixedField(2, "Single Field", "FixedField"),
    SetOnce(4, "Set Once", "SetOnce");

    private int value;
    private String display;
    /**
     * This field and getName are separate from the final Enum.name(). fromName matches against
     * these strings, which here equal the constant names.
     */
    private String name;

    DeviceNameType(int value, String display, String name) {
        this.value = value;
        this.display = display;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getDisplay() {
        return display;
    }

    public String getName() { return name; }

    private static final Map<Integer, DeviceNameType> lookup = getLookupMap();
    private static final Map<String, DeviceNameType> nameLookup = getNameLookupMap();

    private  static Map<Integer, DeviceNameType> getLookupMap() {
        Map<Integer, DeviceNameType> deviceNameTypeMap = new HashMap<>();
        for (DeviceNameType deviceNameType : EnumSet.allOf(DeviceNameType.class)) {
            deviceNameTypeMap.put(deviceNameType.getValue(), deviceNameType);
        }
        return deviceNameTypeMap;
    }

    private static Map<String, DeviceNameType> getNameLookupMap() {
        Map<String, DeviceNameType> deviceNameTypeMap = new HashMap<>();
        for (DeviceNameType deviceNameType : EnumSet.allOf(DeviceNameType.class)) {
            deviceNameTypeMap.put(deviceNameType.getName(), deviceNameType);
        }
        return deviceNameTypeMap;
    }

    public static DeviceNameType fromValue(int value) {
        return lookup.get(value);
    }

    public static DeviceNameType fromName(String value) { return nameLookup.get(value); }

    public static InputField.SelectOptions getDeviceNameTypeOptions() {
        return getDeviceNameTypeOptions(true);
    }

    /**
     * Iterates the code map, so options come in HashMap iteration order, which is unspecified,
     * rather than in declaration order. Passing false drops UserManaged; the no-argument form
     * keeps all four modes.
     */
    public static InputField.SelectOptions getDeviceNameTypeOptions(boolean includeUserManaged) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (DeviceNameType type : DeviceNameType.lookup.values()) {
            if (!includeUserManaged && type == DeviceNameType.UserManaged) {
                continue;
            }

            options.addOption(type.getValue(), type.getDisplay());
        }

        return options;
    }
}
