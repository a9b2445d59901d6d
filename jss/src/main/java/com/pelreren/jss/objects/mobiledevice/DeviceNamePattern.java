/*
 * Persists a device naming pattern tied to an object by type and ID: the pattern text, kept in the
 * criteria column, and a delimiter stored as an integer code. It extends CRUDObject, sets
 * privilege and display names in init, and passes create, read and update to a new
 * DeviceNamePatternHelper on each call. PatternDelimiter maps between the stored codes, the
 * separator strings and the dropdown labels.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class DeviceNamePattern extends CRUDObject {
    private int id;
    private String patternValue;

    /**
     * Each constant pairs the code saved in delimiter_value with its separator text and the label
     * shown in selection lists. Codes must stay unique because the lookup map is keyed on them.
     */
    public enum PatternDelimiter {
        none(0, "", "None"),
        underscore(1, "_", "Underscore"),
        dash(2, "-", "Dash"),
        space(3, " ", "Space");

        private int value;
        private String delimiter;
        private String display;

        PatternDelimiter(int value, String delimiter, String display) {
            this.value = value;
            this.delimiter = delimiter;
            this.display = display;
        }

        public int getValue() {
            return value;
        }

        public String getDelimiter() {
            return delimiter;
        }

        public String getDisplay() {
            return display;
        }

        /**
         * Built during the enum's static initialization, after the constants exist, so
         * EnumSet.allOf sees all four.
         */
        private static final Map<Integer, PatternDelimiter> lookup = getLookupMap();

        private static Map<Integer, PatternDelimiter> getLookupMap(){
            Map<Integer, PatternDelimiter> patternDelimiterMap = new HashMap<>();
            for (PatternDelimiter patternDelimiter : EnumSet.allOf(PatternDelimiter.class)) {
                patternDelimiterMap.put(patternDelimiter.getValue(), patternDelimiter);
            }
            return patternDelimiterMap;
        }

        /**
         * Returns null for a code with no constant, for example 7.
         */
        public static PatternDelimiter fromValue(int value) {
            return lookup.get(value);
        }
    }

    /**
     * Every constructor calls init first, so the privilege and display names are set whichever
     * path built the object.
     */
    public DeviceNamePattern() {
        init();
    }

    /**
     * id stays 0 here; create assigns the database-generated ID.
     */
    public DeviceNamePattern(String patternValue, PatternDelimiter patternDelimiter, int objectType, int objectId) {
        init();
        this.patternValue = patternValue;
        this.patternDelimiter = patternDelimiter;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    /**
     * An unknown delimiter_value sets patternDelimiter to null instead of the none default.
     */
    public DeviceNamePattern(ResultSet rs) throws SQLException {
        init();
        id = rs.getInt("device_name_pattern_id");
        objectType = rs.getInt("object_type");
        objectId = rs.getInt("object_id");
        patternValue = rs.getString("criteria");
        patternDelimiter = PatternDelimiter.fromValue(rs.getInt("delimiter_value"));
    }

    /**
     * Defaults to none, the empty separator, when no constructor sets it.
     */
    private PatternDelimiter patternDelimiter = PatternDelimiter.none;
    private int objectType;
    private int objectId;

    public String getPatternValue() {
        return patternValue;
    }

    public void setPatternValue(String patternValue) {
        this.patternValue = patternValue;
    }

    public PatternDelimiter getPatternDelimiter() {
        return patternDelimiter;
    }

    public void setPatternDelimiter(PatternDelimiter patternDelimiter) {
        this.patternDelimiter = patternDelimiter;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    /**
     * Options follow declaration order (None, Underscore, Dash, Space), each keyed by its stored
     * code.
     */
    public static InputField.SelectOptions getPatternDelimiterOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (PatternDelimiter patternDelimiter : PatternDelimiter.values()) {
            options.addOption(patternDelimiter.getValue(), patternDelimiter.getDisplay());
        }
        return options;
    }

    @Override
    protected void init() {
        // These assign fields inherited from CRUDObject, giving the privilege names checked for
        // each operation on patterns.
        privilegeCreate = "Create Device Name Patterns";
        privilegeRead = "Read Device Name Patterns";
        privilegeUpdate = "Update Device Name Patterns";
        privilegeDelete = "Delete Device Name Patterns";

        humanReadableName = "Device Name Pattern";
        humanReadableNamePlural = "Device Name Patterns";
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public boolean create(Account user) {
        // Each operation wraps this object in a new helper. read returns a separate instance
        // loaded by this.id, or null when no row matches or an error was logged.
        boolean result = new DeviceNamePatternHelper(this).create(this);
        return result;
    }

    @Override
    public CRUDObject read(Account user) {
        CRUDObject object = new DeviceNamePatternHelper(this).read(this.id);
        return object;
    }

    @Override
    public boolean update(Account user) {
        boolean result = new DeviceNamePatternHelper(this).update(this);
        return result;
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    /**
     * Returns the fixed type constant for patterns, not the objectType field stored with the
     * pattern.
     */
    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_DEVICE_NAME_PATTERN;
    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }
}
