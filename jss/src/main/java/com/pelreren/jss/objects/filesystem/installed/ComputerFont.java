/*
 * Builds an installed-font record from a database row, after FileSystemObject reads its shared
 * columns. The inherited name, version and path accessors read and write the font_name,
 * font_version and font_path values.
 */
package com.pelreren.jss.objects.filesystem.installed;

import com.pelreren.jss.objects.filesystem.FileSystemObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ComputerFont extends FileSystemObject {

    private String fontName = "";
    private String fontVersion = "";
    private String fontPath = "";

    /**
     * Each getString may return null for a SQL NULL column, replacing the "" default.
     */
    public ComputerFont(ResultSet rs) throws SQLException {
        super(rs);
        this.fontName = rs.getString("font_name");
        this.fontVersion = rs.getString("font_version");
        this.fontPath = rs.getString("font_path");

    }

    public ComputerFont() {
    }


    @Override
    public String getName() {
        return this.fontName;
    }

    @Override
    public String getVersion() {
        return this.fontVersion;
    }

    @Override
    public String getPath() {
        return this.fontPath;
    }

    @Override
    public void setName(String name) {
        this.fontName = name;
    }

    @Override
    public void setVersion(String version) {
        this.fontVersion = version;
    }

    @Override
    public void setPath(String path) {
        this.fontPath = path;
    }


}
