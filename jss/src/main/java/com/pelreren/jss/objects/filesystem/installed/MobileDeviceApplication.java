package com.pelreren.jss.objects.filesystem.installed;

import com.pelreren.jss.objects.filesystem.FileSystemObject;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds a mobile-device application record from a database row, after FileSystemObject reads its
 * shared columns. The record has name, version, bundle identifier and two sizes kept as text. It
 * has no path: getPath returns "" and setPath discards its argument.
 */
public class MobileDeviceApplication extends FileSystemObject {

    private String mobileAppName = "";
    /**
     * Sizes are stored as the column text, not parsed into numbers.
     */
    private String bundleSize = "";
    private String dynamicSize = "";
    private String bundleIdentifier = "";
    private String movileAppVersion = "";

    /**
     * This is the only constructor, so every instance needs a row. The bundle identifier comes
     * from the "identifier" column, not "bundle_id".
     */
    public MobileDeviceApplication(ResultSet rs) throws SQLException {
        super(rs);
        this.mobileAppName = rs.getString("application_name");
        this.bundleSize = rs.getString("bundle_size");
        this.dynamicSize = rs.getString("dynamic_size");
        this.bundleIdentifier = rs.getString("identifier");
        this.movileAppVersion = rs.getString("application_version");
    }

    public String getBundleSize() {
        return bundleSize;
    }

    public void setBundleSize(String bundleSize) {
        this.bundleSize = bundleSize;
    }

    public String getDynamicSize() {
        return dynamicSize;
    }

    public void setDynamicSize(String dynamicSize) {
        this.dynamicSize = dynamicSize;
    }

    public String getBundleIdentifier() {
        return bundleIdentifier;
    }

    public void setBundleIdentifier(String bundleIdentifier) {
        this.bundleIdentifier = bundleIdentifier;
    }

    @Override
    public String getName() {
        return this.mobileAppName;
    }

    @Override
    public String getVersion() {
        return this.movileAppVersion;
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public void setName(String name) {
        this.mobileAppName = name;
    }

    @Override
    public void setVersion(String version) {
        this.movileAppVersion = version;
    }

    /**
     * Intentionally empty, so a path passed in is dropped and getPath still returns "".
     */
    @Override
    public void setPath(String path) {
    }
}
