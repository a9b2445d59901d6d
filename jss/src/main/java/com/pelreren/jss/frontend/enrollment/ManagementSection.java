/*
 * Lists the management areas shown for an enrolled device, and pairs each one with a display label
 * and an image file name. Images can repeat: both activation lock entries use security.png.
 */
package com.pelreren.jss.frontend.enrollment;

public enum ManagementSection {
    COMMANDS("Management Commands", "management-history.png"),
    PROFILES("Configuration Profiles", "profiles.png"),
    APPS("Apps", "applications.png"),
    EBOOKS("eBooks", "eBooks.png"),
    GROUPS("Mobile Device Groups", "mobile-groups.png"),
    ACTIVATION_LOCK("Activation Lock", "security.png"),
    ACTIVATION_LOCK_BYPASS("Activation Lock Bypass", "security.png");

    String name;
    String image;

    ManagementSection(String name, String image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return this.name;
    }

    public String getImage() {
        return this.image;
    }
}
