package com.pelreren.jss.objects.filesystem.installed;

import com.pelreren.jss.objects.filesystem.FileSystemObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ComputerApplication extends FileSystemObject {

    private String appName = "";
    private String appVersion = "";
    private String appPath = "";
    private boolean isMacAppStore = false;
    private String copyright = "";
    /**
     * Holds the raw "size" column value unchanged, with no unit conversion; it stays 0 when that
     * column cannot be read.
     */
    private long sizeMB = 0;
    private String bundleIdentifier = "";

    /**
     * super(rs) reads the shared columns first; any missing column here other than size throws
     * SQLException. The string fields start as "" but take null when a column is SQL NULL.
     */
    public ComputerApplication(ResultSet rs) throws SQLException {
        super(rs);
        this.appName = rs.getString("application_name");
        this.appVersion = rs.getString("application_version");
        this.appPath = rs.getString("application_path");
        // Only the value 1 gives true; 0, any other number, and SQL NULL (read as 0) give false.
        this.isMacAppStore = rs.getInt("mac_app_store") == 1;
        try {
            this.setSizeMB(rs.getLong("size"));
        } catch (Exception e) {
            // size is optional; keep the default when it can't be read
        }
        this.setBundleIdentifier(rs.getString("bundle_id"));
    }

    public ComputerApplication() {
    }

    public boolean isMacAppStore() {
        return isMacAppStore;
    }

    public void setMacAppStore(boolean macAppStore) {
        this.isMacAppStore = macAppStore;
    }

    @Override
    public String getName() {
        return this.appName;
    }

    @Override
    public String getVersion() {
        return this.appVersion;
    }

    @Override
    public String getPath() {
        return this.appPath;
    }

    @Override
    public void setName(String name) {
        this.appName = name;
    }

    @Override
    public void setVersion(String version) {
        this.appVersion = version;
    }

    @Override
    public void setPath(String path) {
        this.appPath = path;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public long getSizeMB() {
        return sizeMB;
    }

    public void setSizeMB(long sizeMB) {
        this.sizeMB = sizeMB;
    }

    public String getBundleIdentifier() {
        return bundleIdentifier;
    }

    public void setBundleIdentifier(String bundleIdentifier) {
        this.bundleIdentifier = bundleIdentifier;
    }
}
