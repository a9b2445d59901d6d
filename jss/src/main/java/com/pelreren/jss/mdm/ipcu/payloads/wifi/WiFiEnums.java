/*
 * Groups the enums behind the Wi-Fi payload settings, each pairing its constants with display text
 * and, for the Fastlane option, a number. The static builders fill a SelectOptions in declaration
 * order for the frontend's input fields. Lookups map stored numbers or text back to constants:
 * getFromInt for Fastlane and forString for Passpoint, which falls back to STANDARD.
 * EncryptionTypeOption carries separate labels for macOS, institutional and personal contexts,
 * plus an enterprise flag.
 */
package com.pelreren.jss.mdm.ipcu.payloads.wifi;

import com.pelreren.jss.frontend.InputField.SelectOptions;
import com.pelreren.jss.utils.StringUtils;

public class WiFiEnums  {
    
    public static enum FastlaneQoSMarkingOption {
        AllowAll("Mark All Apps", 0), 
        WhiteList("Only Mark Some Apps", 1), 
        Disable("Don't Use Fastlane", 2);

        private String string;
        private int value;
        
        private FastlaneQoSMarkingOption(String string, int value) {
            this.string = string;
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String toString() {
            return this.string;
        }
        
        /**
         * Scans values() in order: 0, 1 and 2 give AllowAll, WhiteList and Disable, and any other
         * number gives null, so callers must handle a null result.
         */
        public static FastlaneQoSMarkingOption getFromInt(int option) {
            for (FastlaneQoSMarkingOption fqmo : FastlaneQoSMarkingOption.values()) {
                if (fqmo.getValue() == option) {
                    return fqmo;
                }
            }
            return null;
        }
        
        /**
         * Adds one option per constant, passing its number and its display text, in the order the
         * constants are declared.
         */
        public static SelectOptions getOptions() {
            SelectOptions options = new SelectOptions();
            for (FastlaneQoSMarkingOption opt : FastlaneQoSMarkingOption.values()) {
                options.addOption(opt.getValue(), opt.toString());
            }
            return options;
        }
        
    }
    
    public enum EncryptionTypeOption {
        NONE("None", "None", "None", "None", false),
        WEP("WEP", "WEP", "WEP", "WEP", false),
        WPA("WPA", "WPA / WPA2 Personal", "WPA / WPA2 Personal", "WPA  (iOS Only) / WPA2", false),
        WPA2("WPA2", "WPA2 Personal", "WPA2 Personal (iOS 8 or later except Apple TV)", "WPA2 Personal (Android 4.3 or later/iOS 8 or later except Apple TV)", false),
        ANY("Any", "Any (Personal)", "Any (Personal)", "Any (Personal)", false),
        WEPENTERPRISE("WEP", "WEP Enterprise", "Dynamic WEP", "Dynamic WEP", true),
        WPAENTERPRISE("WPA", "WPA / WPA2 Enterprise", "WPA / WPA2 Enterprise", "WPA / WPA2 Enterprise", true),
        WPA2ENTERPRISE("WPA2", "WPA2 Enterprise", "WPA2 Enterprise  (iOS 8 or later except Apple TV)", "WPA2 Enterprise (Android 4.3 or later/iOS 8 or later except Apple TV)", true),
        ANYENTERPRISE("Any", "Any (Enterprise)", "Any (Enterprise)", "Any (Enterprise)", true);

        private String value;
        private String osxName;
        private String personalName;
        private String institutionalName;
        private boolean enterprise;

        /**
         * Argument order is value, osxName, institutionalName, personalName, so in each constant
         * above the third string is the institutional label and the fourth is the personal one;
         * for WPA2 the personal label is the one that names Android.
         */
        private EncryptionTypeOption(String value, String osxName, String institutionalName, String personalName, boolean enterprise) {
            this.enterprise = enterprise;
            this.value = value;
            this.osxName = osxName;
            this.institutionalName = institutionalName;
            this.personalName = personalName;
        }

        public String toValue() {
            return this.value;
        }

        public String getOSXName() {
            return this.osxName;
        }
        
        public String getPersonalName() {
            return this.personalName;
        }
        
        public String getInstitutionalName() {
            return this.institutionalName;
        }
        
        /**
         * true selects the institutional label and false the personal one, the same choice
         * getEncryptionTypeOptions makes for each constant.
         */
        public String getName(boolean institutional) {
            if (institutional) {
                return this.institutionalName;
            }
            return this.personalName;
        }

        /**
         * Returns the institutional label, so string concatenation and default list rendering show
         * that text rather than the constant name.
         */
        public String toString() {
            return this.institutionalName;
        }

        public boolean isEnterprise() {
            return this.enterprise;
        }

        /**
         * Overloads rather than overrides Object.equals, so collections and equals(Object) still
         * compare by identity. It compares value and the personal and institutional labels but not
         * osxName or the enterprise flag, and throws NullPointerException on a null argument.
         */
        public boolean equals(EncryptionTypeOption e) {
            return this.value.equals(e.value) && this.personalName.equals(e.personalName) && this.institutionalName.equals(e.institutionalName);
        }
        
        public static SelectOptions getEncryptionTypeOptions(boolean institutional) {
            SelectOptions options = new SelectOptions();
            for (EncryptionTypeOption o : EncryptionTypeOption.values()) {
                if (institutional) {
                    options.addOption(o.getInstitutionalName());
                } else {
                    options.addOption(o.getPersonalName());
                }
            }
            return options;
        }
        
        /**
         * Passes each constant's institutional label as the first argument and its macOS label as
         * the second, so each option carries both texts.
         */
        public static SelectOptions getOSXEncryptionTypeOptions() {
            SelectOptions options = new SelectOptions();
            for (EncryptionTypeOption o : EncryptionTypeOption.values()) {
                options.addOption(o.getInstitutionalName(), o.getOSXName());
            }
            return options;
        }
    }
    
    
    public enum PasspointOption {
        STANDARD("Standard"),
        LEGACY("Legacy Hotspot"),
        PASSPOINT("Passpoint");
        
        private String string;
        
        private PasspointOption(String text) {
            this.string = text;
        }
        
        public String toString() {
            return string;
        }
        
        /**
         * Matches display text case-insensitively: "legacy hotspot" gives LEGACY, while blank
         * input or unknown text such as "Hotspot" gives STANDARD, so the method never returns
         * null.
         */
        public static PasspointOption forString(String s) {
            if (StringUtils.isBlank(s)) {
                return STANDARD;
            }
            if (s.equalsIgnoreCase(STANDARD.toString())) {
                return STANDARD;
            }
            if (s.equalsIgnoreCase(LEGACY.toString())) {
                return LEGACY;
            }
            if (s.equalsIgnoreCase(PASSPOINT.toString())) {
                return PASSPOINT;
            }
            return STANDARD;
        }
        
        public static SelectOptions getPasspointOptions() {
            SelectOptions options = new SelectOptions();
            for (PasspointOption o : PasspointOption.values()) {
                options.addOption(o.toString());
            }
            return options;
        }
        
    }
    

    public enum SetupModesValues {
        SYSTEM("System"), LOGINWINDOW("Loginwindow");

        private String string;
        
        private SetupModesValues(String string) {
            this.string = string;
        }

        public String toString() {
            return this.string;
        }
        
    }
    
    
}
