package com.pelreren.jss.objects.filesystem.packages;

import com.pelreren.jss.objects.filesystem.FileSystemObject;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Describes one file by its name, owner, group, mode, modification date, size and checksum, all
 * kept as the column text, after FileSystemObject reads its shared columns. The inherited name
 * accessors read and write the same fileName field as getFileName and setFileName. Version and
 * path are not kept: their getters return "" and their setters do nothing.
 */
public class SelfHealingFile extends FileSystemObject {
    private String fileName = "";
    private String permissionsOwner = "";
    private String permissionsGroupOwner = "";
    private String modificationDate = "";
    private String permissionsMode = "";
    /**
     * Kept as text, not a number, so no parsing or unit conversion happens on read.
     */
    private String size = "";
    private String checksum = "";

    /**
     * This is the only constructor, so instances come only from a row. Columns are read in this
     * order; a missing column throws SQLException, and SQL NULL values replace the "" defaults
     * with null.
     */
    public SelfHealingFile(ResultSet rs) throws SQLException {
        super(rs);
        this.setFileName(rs.getString("file"));
        this.permissionsOwner = rs.getString("owner_name");
        this.permissionsGroupOwner = rs.getString("group_name");
        this.modificationDate = rs.getString("modification_date");
        this.size = rs.getString("size");
        this.permissionsMode = rs.getString("mode");
        this.checksum = rs.getString("checksum");
    }

    public String getPermissionsOwner() {
        return permissionsOwner;
    }

    public void setPermissionsOwner(String permissionsOwner) {
        this.permissionsOwner = permissionsOwner;
    }

    public String getPermissionsGroupOwner() {
        return permissionsGroupOwner;
    }

    public void setPermissionsGroupOwner(String permissionsGroupOwner) {
        this.permissionsGroupOwner = permissionsGroupOwner;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getPermissionsMode() {
        return permissionsMode;
    }

    public void setPermissionsMode(String permissionsMode) {
        this.permissionsMode = permissionsMode;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getName() {
        return this.fileName;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getPath() {
        return "";
    }

    /**
     * Writes the same field as setFileName, so the two setters are interchangeable.
     */
    @Override
    public void setName(String name) {
        this.fileName = name;
    }

    /**
     * Ignores its argument; getVersion still returns "".
     */
    @Override
    public void setVersion(String version) {
    }

    @Override
    public void setPath(String path) {
    }
}
