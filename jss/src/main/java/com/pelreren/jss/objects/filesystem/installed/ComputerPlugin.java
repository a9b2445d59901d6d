/*
 * Builds an installed-plugin record from a database row, after FileSystemObject reads its shared
 * columns. The inherited name, version and path accessors read and write the plugin_name,
 * plugin_version and plugin_path values.
 */
package com.pelreren.jss.objects.filesystem.installed;

import com.pelreren.jss.objects.filesystem.FileSystemObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ComputerPlugin extends FileSystemObject {

    private String pluginName = "";
    private String pluginVersion = "";
    private String pluginPath = "";

    /**
     * Each getString may return null for a SQL NULL column, replacing the "" default; a missing
     * column throws SQLException.
     */
    public ComputerPlugin(ResultSet rs) throws SQLException {
        super(rs);
        this.pluginName = rs.getString("plugin_name");
        this.pluginVersion = rs.getString("plugin_version");
        this.pluginPath = rs.getString("plugin_path");

    }

    public ComputerPlugin() {
    }


    @Override
    public String getName() {
        return this.pluginName;
    }

    @Override
    public String getVersion() {
        return this.pluginVersion;
    }

    @Override
    public String getPath() {
        return this.pluginPath;
    }

    @Override
    public void setName(String name) {
        this.pluginName = name;
    }

    @Override
    public void setVersion(String version) {
        this.pluginVersion = version;
    }

    @Override
    public void setPath(String path) {
        this.pluginPath = path;
    }


}
