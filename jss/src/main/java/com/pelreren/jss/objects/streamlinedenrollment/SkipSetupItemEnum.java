/*
 * Lists the Setup Assistant panes that can be skipped and maps each one to and from its string
 * form through toDbString and stepForValue. The static block fills lookupValues from values() once
 * the constants exist, so stepForValue finds a new constant with no further change.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import java.util.HashMap;
import java.util.Map;

/**
 * Setup Assistant panes that a prestage can skip. The stored and sent value of each is the key
 * the device enrollment service uses in a profile's skip_setup_items.
 */
public enum SkipSetupItemEnum {
    AppleID("AppleID"),
    Biometric("Biometric"),
    Diagnostics("Diagnostics"),
    DisplayTone("DisplayTone"),
    Location("Location"),
    Passcode("Passcode"),
    Payment("Payment"),
    Privacy("Privacy"),
    Restore("Restore"),
    SIMSetup("SIMSetup"),
    Siri("Siri"),
    TOS("TOS"),
    Zoom("Zoom"),
    Android("Android"),
    HomeButtonSensitivity("HomeButtonSensitivity"),
    iMessageAndFaceTime("iMessageAndFaceTime"),
    OnBoarding("OnBoarding"),
    WatchMigration("WatchMigration"),
    FileVault("FileVault"),
    iCloudDiagnostics("iCloudDiagnostics"),
    iCloudStorage("iCloudStorage"),
    Registration("Registration"),
    ScreenSaver("ScreenSaver"),
    TapToSetup("TapToSetup"),
    TVHomeScreenSync("TVHomeScreenSync"),
    TVProviderSignIn("TVProviderSignIn"),
    TVRoom("TVRoom");

    private static final Map<String, SkipSetupItemEnum> lookupValues = new HashMap<String, SkipSetupItemEnum>();

    static {
        for (SkipSetupItemEnum item : values()) {
            // If two constants shared a string, the later one would replace the earlier in the
            // map.
            lookupValues.put(item.dbString, item);
        }
    }

    private final String dbString;

    SkipSetupItemEnum(String dbString) {
        this.dbString = dbString;
    }

    public String toDbString() {
        return dbString;
    }

    /**
     * An unknown value throws, as ConfigProfileType.fromId does.
     */
    public static SkipSetupItemEnum stepForValue(String value) {
        // The match is exact and case-sensitive: "Siri" gives Siri, and "siri" throws. Null also
        // throws, because HashMap.get(null) returns null here.
        SkipSetupItemEnum item = lookupValues.get(value);
        if (item == null) {
            throw new IllegalArgumentException("No setup step to skip with value '" + value + "'");
        }
        return item;
    }
}
