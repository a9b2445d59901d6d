/*
 * Holds a name, a version and a rule for comparing the version, read from object_name,
 * object_version and object_version_compare_type after FileSystemObject reads its shared columns.
 * The nested enum turns the stored text into a compare type. Path is not kept: getPath returns ""
 * and setPath ignores its argument.
 */
package com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition;

import com.pelreren.jss.objects.filesystem.FileSystemObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class LicensedSoftwareDefinition extends FileSystemObject {

    private String objectName = "";
    private String objectVersion = "";
    /**
     * Defaults to LIKE, which is also what fromString yields for unrecognised or null text.
     */
    private LicensedSoftwareCompareType objectVersionCompareType = LicensedSoftwareCompareType.LIKE;

    public LicensedSoftwareDefinition() {
    }

    public LicensedSoftwareDefinition(ResultSet rs) throws SQLException {
        super(rs);
        this.objectName = rs.getString("object_name");
        this.objectVersion = rs.getString("object_version");
        // A missing or unknown compare-type value does not fail here; it quietly becomes LIKE.
        this.objectVersionCompareType = LicensedSoftwareCompareType.fromString(rs.getString("object_version_compare_type"));
    }

    public static enum LicensedSoftwareCompareType {
        LIKE("like"),
        IS("is");
        private String value;

        private LicensedSoftwareCompareType(String value) {
            this.value = value;
        }

        /**
         * Case-insensitive match on "is" only: "IS" or "Is" gives IS, while "like", "equals", ""
         * or null all give LIKE.
         */
        public static LicensedSoftwareCompareType fromString(String type) {
            if ("is".equalsIgnoreCase(type)) {
                return IS;
            }
            return LIKE;
        }

        /**
         * Returns the lowercase value, so fromString(type.toString()) gives back the same
         * constant.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    public LicensedSoftwareCompareType getCompareType() {
        return this.objectVersionCompareType;
    }

    public void setCompareType(LicensedSoftwareCompareType type) {
        this.objectVersionCompareType = type;
    }

    @Override
    public String getName() {
        return this.objectName;
    }

    @Override
    public String getVersion() {
        return this.objectVersion;
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public void setName(String name) {
        this.objectName = name;
    }

    @Override
    public void setVersion(String version) {
        this.objectVersion = version;
    }

    @Override
    public void setPath(String path) {
    }
}
