/*
 * Represents one managed preference key (domain, key, type and value) that may hold nested child
 * settings. It translates between user-readable apply levels and MCX strings, checks values
 * against their type and range, and writes itself out as plist-style DOM elements. Fields are
 * filled through the setters, through setKeyType(Class) or from a payload through
 * setApplySettingToFromPlist. toXMLElement and getCopy then recurse through the subkeys tree.
 * setApplySettingTo keeps applySettingTo and applySettingToMetadata in step, and the allowed-level
 * flags should be set before reading a plist, because a missing metadata value falls back on
 * systemLevelAllowed.
 */
package com.pelreren.jss.objects.managedpreferenceprofile;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBData;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBDate;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBFalse;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBTrue;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements Cloneable so that getCopy can start from super.clone() and then replace the mutable
 * lists it must not share with the original.
 */
public class ManagedPreferenceSetting implements Cloneable {
    private static Logger jamfLog = Logger.getLogger(ManagedPreferenceSetting.class);

    // User-readable values for how each preference is applied
    public static final String USER_LEVEL_ENFORCED = "User Level Enforced";
    /**
     * These strings are both the stored applySettingTo values and the option values offered by
     * getApplyToSelectOptions. getApplySettingToMCX maps both enforced levels to "always", so only
     * the metadata field can tell user level from system level after conversion.
     */
    public static final String USER_LEVEL_AT_EVERY_LOGIN = "User Level At Every Login";
    public static final String USER_LEVEL_AT_NEXT_LOGIN = "User Level At Next Login Only";
    public static final String SYSTEM_LEVEL_ENFORCED = "System Level Enforced";
    public static final String UNAMAGED = "Make This Preference Unmanaged";

    /**
     * the value of applySettingTo is a user friendly cooresponding value for the MCX value (or the same info in a pkg payload).
     * Enforced values are stored in {@link ManagedPreferenceSetting#applySettingToMetadata} as well.
     */
    private String applySettingTo = "";
    /**
     * Holds the enforced applySettingTo value (user level or system level), used to tell
     * which level an "always" MCX value was applied at.
     */
    private String applySettingToMetadata = "";

    /**
     * The three allowed flags decide which choices getApplyToSelectOptions offers.
     * systemLevelAllowed also picks the default level when a plist gives "always" without
     * metadata.
     */
    private boolean systemLevelAllowed = false;
    private boolean userLevelAllowed = false;
    private boolean userManagedLevelAllowed = false;

    private String domain = "";
    private String title = "";
    private String description = "";
    private String key = "";
    private String keyType = "";
    private String value = "";
    private int index = -1;
    private String rangeMin = "";
    private String rangeMax = "";
    /**
     * Repetition bounds default to 0 and 1 and are only stored and returned here; validate does
     * not check them.
     */
    private long repititionMin = 0;
    private long repititionMax = 1;
    /**
     * Starts as an empty list. For an array or dictionary without subkeys, toXMLElement writes
     * each entry as a string element.
     */
    private List<String> values = new ArrayList<>();
    /**
     * Stays null until setValueList is called, and getValueListAsOptions iterates it directly, so
     * a list must be set first.
     */
    private List<String> valueList = null;
    /**
     * Null and empty mean different things: null subkeys make an array or dictionary fall back to
     * the values list in toXMLElement, while an empty list gives an element with no children.
     */
    private List<ManagedPreferenceSetting> subkeys = null;


    // If this is a union policy...
    private boolean unionPolicy = false;
    private String outputKeyName = "";
    private List<String> inputKeyNames = null;
    private boolean replaceUserPreferences = false;
    private boolean removeDuplicates = true;
    private boolean createAsDictionary = false;
    /**
     * Changed only by incrementErrorCount and clearErrorCount; this class never reads it.
     */
    private int errorCount = 0;

    public ManagedPreferenceSetting() {
        /* noop */
    }

    public String getApplySettingTo() {
        return applySettingTo;
    }

    public String getApplySettingToMetadata() {
        return applySettingToMetadata;
    }

    /**
     * Converts a user-readable applySettingTo value to the MCX
     * equivalent.
     * @return the MCX Version of ApplySettingTo
     */
    public String getApplySettingToMCX() {
        // Blank maps to "unset" and any unrecognised non-blank text to "". For example, "User
        // Level At Every Login" gives "often", and both enforced levels give "always".
        if (StringUtils.isBlank(applySettingTo)) return "unset";
        else if (applySettingTo.equals(USER_LEVEL_ENFORCED)) return "always";
        else if (applySettingTo.equals(USER_LEVEL_AT_EVERY_LOGIN)) return "often";
        else if (applySettingTo.equals(USER_LEVEL_AT_NEXT_LOGIN)) return "once";
        else if (applySettingTo.equals(SYSTEM_LEVEL_ENFORCED)) return "always";
        else if (applySettingTo.equals(UNAMAGED)) return "unset";
        else return "";
    }

    public void setApplySettingTo(String applySettingTo) {
        this.applySettingTo = applySettingTo;
        // If either the system or user enforced values are used, then set the metadata field
        if (SYSTEM_LEVEL_ENFORCED.equals(applySettingTo)
                || USER_LEVEL_ENFORCED.equals(applySettingTo)) {
            this.applySettingToMetadata = applySettingTo;
        } else {
            // Otherwise if another value is set, clear out the previous Metadata value.
            this.applySettingToMetadata = "";
        }
    }

    public void setApplySettingToMetadata(String applySettingToMetadata) {
        this.applySettingToMetadata = applySettingToMetadata;
    }

    /**
     * This function is used specifically when we are interpreting a configuration payload.
     * Converts MCX value to user-readable applySettingTo value.
     * @param applySettingTo Value retrieved from a user-readable MCX location.
     * @param applySettingToMetaData Value retrieved from applySettingToMetaData MCX location.
     */
    public void setApplySettingToFromPlist(String applySettingTo, String applySettingToMetaData) {
        // Expects a non-null first argument because equals is called on it. An unrecognised string
        // leaves applySettingTo unchanged, and the metadata field is never written here. Example:
        // "always" with null metadata and system level allowed gives System Level Enforced.
        // "always" with any metadata other than the system string gives User Level Enforced.
        if (applySettingTo.equals("always")){
            if (applySettingToMetaData == null) {
                if (isSystemLevelAllowed()) {
                    //Assume system.
                    this.applySettingTo = SYSTEM_LEVEL_ENFORCED;
                } else {
                    //Assume user.
                    this.applySettingTo = USER_LEVEL_ENFORCED;
                }
                //Set based on the applySettingToMetaData value.
            } else if (applySettingToMetaData.equals(SYSTEM_LEVEL_ENFORCED)) {
                this.applySettingTo = SYSTEM_LEVEL_ENFORCED;
            } else {
                this.applySettingTo = USER_LEVEL_ENFORCED;
            }
            //Set based on the applySetting value.
        } else if (applySettingTo.equals("often")){
            this.applySettingTo = USER_LEVEL_AT_EVERY_LOGIN;
        } else if (applySettingTo.equals("once")){
            this.applySettingTo = USER_LEVEL_AT_NEXT_LOGIN;
        } else if (applySettingTo.equals("unset")){
            this.applySettingTo = UNAMAGED;
        }

    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    /**
     * Maps the parsed value's Java class to a plist type name, with both JAXBTrue and JAXBFalse
     * giving "boolean". A class not listed leaves keyType as it was, and the debug log then shows
     * the old type.
     */
    public void setKeyType(Class<? extends Object> valueClass) {
        if(valueClass == String.class) {
            keyType = "string";
        } else if(valueClass == JAXBDate.class) {
            keyType = "date";
        } else if(valueClass == JAXBFalse.class) {
            keyType = "boolean";
        } else if(valueClass == JAXBTrue.class) {
            keyType = "boolean";
        } else if(valueClass == JAXBData.class) {
            keyType = "data";
        } else if(valueClass == Double.class) {
            keyType = "real";
        } else if(valueClass == Long.class) {
            keyType = "integer";
        } else if(valueClass == Boolean.class) {
            keyType = "boolean";
        }
        jamfLog.debug("Converted " + valueClass + " to:" + keyType);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isUnionPolicy() {
        return unionPolicy;
    }

    public void setUnionPolicy(boolean unionPolicy) {
        this.unionPolicy = unionPolicy;
    }

    public String getOutputKeyName() {
        return outputKeyName;
    }

    public void setOutputKeyName(String outputKeyName) {
        this.outputKeyName = outputKeyName;
    }

    public boolean isRemoveDuplicates() {
        return removeDuplicates;
    }


    public void setRemoveDuplicates(boolean removeDuplicates) {
        this.removeDuplicates = removeDuplicates;
    }

    public boolean isCreateAsDictionary() {
        return createAsDictionary;
    }

    public void setCreateAsDictionary(boolean createAsDictionary) {
        this.createAsDictionary = createAsDictionary;
    }

    public boolean isSystemLevelAllowed() {
        return systemLevelAllowed;
    }

    public void setSystemLevelAllowed(boolean systemLevelAllowed) {
        this.systemLevelAllowed = systemLevelAllowed;
    }

    public void grantAllLevels() {
        setUserLevelAllowed(true);
        setUserManagedLevelAllowed(true);
        setSystemLevelAllowed(true);
    }

    public boolean isUserLevelAllowed() {
        return userLevelAllowed;
    }

    public void setUserLevelAllowed(boolean userLevelAllowed) {
        this.userLevelAllowed = userLevelAllowed;
    }

    public boolean isUserManagedLevelAllowed() {
        return userManagedLevelAllowed;
    }

    public void setUserManagedLevelAllowed(boolean userManagedLevelAllowed) {
        this.userManagedLevelAllowed = userManagedLevelAllowed;
    }

    public String getDescription() {
        return description;
    }

    public String getComplexDescription() {
        // Builds HTML for display. With domain "com.x" and key "k" this gives "<em>com.x k</em><br
        // />" followed by the description.
        return "<em>" + domain + " " + key + "</em><br />" + description;
    }

    public void setDescription(String description) {
        if (description != null) {
            // Every backslash is turned into a space. A null argument is ignored, so the previous
            // description is kept.
            this.description = description.replace('\\', ' ');
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ManagedPreferenceSetting> getSubkeys() {
        return subkeys;
    }

    public ManagedPreferenceSetting getSubkeyByKeyName(String keyName) {
        // Linear search that returns the first subkey whose key matches exactly. It returns null
        // when nothing matches or no subkeys have been set.
        if (subkeys != null) {
            for (ManagedPreferenceSetting subkey : subkeys) {
                if (subkey.getKey().equals(keyName)) {
                    return subkey;
                }
            }
        }

        return null;
    }

    public void setSubkeys(List<ManagedPreferenceSetting> subkeys) {
        this.subkeys = subkeys;
    }

    public void addSubkeys(List<ManagedPreferenceSetting> subkeys) {
        // Creates the list lazily and then copies the given elements into it, so the caller's list
        // is not kept as the backing list.
        if (this.subkeys == null) {
            this.subkeys = new ArrayList<>();
        }

        this.subkeys.addAll(subkeys);
    }

    public void addSubkey(ManagedPreferenceSetting subkey) {
        // Wraps the single subkey in a list so that the lazy creation in addSubkeys applies here
        // too.
        addSubkeys(CollectionUtils.arrayListWithObjects(subkey));
    }

    public List<String> getValueList() {
        return valueList;
    }

    public void setValueList(List<String> valueList) {
        this.valueList = valueList;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRangeMin() {
        return rangeMin;
    }

    public void setRangeMin(String rangeMin) {
        this.rangeMin = rangeMin;
    }

    public String getRangeMax() {
        return rangeMax;
    }

    public void setRangeMax(String rangeMax) {
        this.rangeMax = rangeMax;
    }

    public long getRepititionMin() {
        return repititionMin;
    }

    public void setRepititionMin(long repititionMin) {
        this.repititionMin = repititionMin;
    }

    public long getRepititionMax() {
        return repititionMax;
    }

    public void setRepititionMax(long repititionMax) {
        this.repititionMax = repititionMax;
    }

    public List<String> getInputKeyNames() {
        return inputKeyNames;
    }

    public void setInputKeyNames(List<String> inputKeyNames) {
        this.inputKeyNames = inputKeyNames;
    }

    public InputField.SelectOptions getValueListAsOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (String s : valueList) {
            options.addOption(s);
        }

        return options;
    }

    public boolean isReplaceUserPreferences() {
        return replaceUserPreferences;
    }

    public void setReplaceUserPreferences(boolean replaceUserPreferences) {
        this.replaceUserPreferences = replaceUserPreferences;
    }

    public InputField.SelectOptions getApplyToSelectOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // User Level Enforced depends on userManagedLevelAllowed, while both login-based options
        // depend on userLevelAllowed. Unmanaged is always added last, so the options are never
        // empty.
        if(isUserManagedLevelAllowed()) {
            options.addOption(USER_LEVEL_ENFORCED,"User-level enforced");
        }
        if(isUserLevelAllowed()) {
            options.addOption(USER_LEVEL_AT_EVERY_LOGIN,"User-level at every login");
            options.addOption(USER_LEVEL_AT_NEXT_LOGIN,"User-level at next login only");
        }
        if(isSystemLevelAllowed()) {
            options.addOption(SYSTEM_LEVEL_ENFORCED,"Computer-level enforced");
        }
        options.addOption(UNAMAGED,"Unmanaged");
        return options;
    }

    public boolean validate() {
        // Exactly "" is treated as valid for every type. Only integer, real and date get checked;
        // every other key type returns true.
        boolean ok = true;
        if(value.equals("")) {
            return ok;
        }
        if(keyType.equals("integer")) {
            int i;
            try {
                // A value that does not parse fails at once, but a range bound that does not parse
                // is skipped silently. Example: value "15" with rangeMax "10" returns false, while
                // "15" with rangeMax "abc" returns true.
                i = Integer.parseInt(value);
            } catch (Exception e) {
                return false;
            }
            if(!rangeMax.equals("")) {
                try {
                    int max = Integer.parseInt(rangeMax);
                    // Both bounds are inclusive: a value equal to rangeMax or rangeMin passes.
                    // Both checks run, so each failure is logged on its own.
                    if(i > max) {
                        ok = false;
                        jamfLog.debug("Value too large");
                    }
                } catch (Exception e) {
                    //noop
                }
            }
            if(!rangeMin.equals("")) {
                try {
                    int min = Integer.parseInt(rangeMin);
                    if(i < min) {
                        ok = false;
                        jamfLog.debug("Value too small");
                    }
                } catch (Exception e) {
                    //noop
                }
            }
        }
        else if (keyType.equals("real")) {
            Double d;
            try {
                // Same flow as the integer branch but with Double. Forms such as "1e3" or "NaN"
                // parse, so "NaN" fails neither comparison and passes.
                d = Double.parseDouble(value);
            } catch (Exception e) {
                return false;
            }
            if(!rangeMax.equals("")) {
                try {
                    Double max = Double.parseDouble(rangeMax);
                    if(d > max) {
                        ok = false;
                        jamfLog.debug("Value too large");
                    }
                } catch (Exception e) {
                    //noop
                }
            }
            if(!rangeMin.equals("")) {
                try {
                    Double min = Double.parseDouble(rangeMin);
                    if(d < min) {
                        ok = false;
                        jamfLog.debug("Value too small");
                    }
                } catch (Exception e) {
                    //noop
                }
            }
        }
        else if (keyType.equals("date")) {
            // Whitespace-only dates skip the format check and count as valid here, while the early
            // "" return covers the empty case.
            if (StringUtils.isNotBlank(value)) {
                if (!DateUtils.isMCXUTCFormat(value)) {
                    ok = false;
                    jamfLog.debug("Invalid date: " + value);
                }
            }
        }
        return ok;
    }

    public List<String> getValues() {
        return values;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void incrementErrorCount() {
        this.errorCount++;
    }

    public void clearErrorCount() {
        this.errorCount = 0;
    }

    public boolean isKnownType() {
        // Lists the ten type names that toXMLElement can write. toXMLElement uses this check to
        // log and skip a child with any other type.
        return keyType.equals("array") ||
                keyType.equals("dictionary") ||
                keyType.equals("boolean") ||
                keyType.equals("string") ||
                keyType.equals("integer") ||
                keyType.equals("date") ||
                keyType.equals("data") ||
                keyType.equals("real") ||
               keyType.equals("url") ||
               keyType.equals("alias");
    }

    private boolean shouldAppendKey(ManagedPreferenceSetting setting) {
        // A data or alias subkey with a blank value is left out completely, key included, so a
        // dictionary gets no empty data entry.
        boolean isData = setting.getKeyType().equals("data") || setting.getKeyType().equals("alias");
        boolean isBlank = StringUtils.isBlank(setting.getValue());

        return !(isData && isBlank);

    }

    public Element toXMLElement(Document doc) {
        // This placeholder named "unhandled_" plus the type is returned only when keyType matches
        // none of the branches below.
        Element e = doc.createElement("unhandled_" + keyType);
        jamfLog.debug("Adding Setting: " + domain + "." + key + "/" + keyType);
        if (keyType.equals("array") || keyType.equals("dictionary")) {
            if(keyType.equals("dictionary")){
                // "dictionary" is written as the plist tag "dict", and "array" keeps its own name.
                e = doc.createElement("dict");
            } else {
                e = doc.createElement(keyType);
            }

            if(getSubkeys() != null) {
                for (ManagedPreferenceSetting subkey : getSubkeys()) {
                    if (subkey.isKnownType()) {
                        if (shouldAppendKey(subkey)) {
                            // Dictionary children come as key-then-value pairs, so the key must be
                            // appended before the child element. Arrays have no keys, so only the
                            // children are written.
                            if (!keyType.equals("array")) {
                                ManagedPreferenceProfile.appendKey(subkey.getKey(), doc, e);
                            }
                            e.appendChild(subkey.toXMLElement(doc));
                        }
                    } else {
                        jamfLog.error("[MCX_MIGRATION] - MCX Setting " + subkey.getTitle() + " was invalid and could not be exported.");
                    }
                }
            } else {
                // Used only when subkeys is null. Each entry becomes a string element, whatever
                // the setting's own type.
                for (String value: values) {
                    Element ev = doc.createElement("string");
                    Node n = doc.createTextNode(value);
                    ev.appendChild(n);
                    e.appendChild(ev);
                }
            }
        }
        else if (keyType.equals("boolean")) {
            // A boolean is written as an empty element named after the value, so "true" gives
            // <true/>. The value must be a legal XML name, or DOM createElement throws.
            e = doc.createElement(this.value);
        }
        else if (keyType.equals("string") || keyType.equals("integer") || keyType.equals("date") || keyType.equals("data") || keyType.equals("real")) {
            e = doc.createElement(keyType);
            Node n = doc.createTextNode(this.value);
            e.appendChild(n);
        }
        else if (keyType.equals("url")) {
            // A url is written as a plain string element and an alias as a data element, because
            // plist has no tags of its own for them.
            e = doc.createElement("string");
            Node n = doc.createTextNode(this.value);
            e.appendChild(n);
        }
        else if (keyType.equals("alias")) {
            e = doc.createElement("data");
            Node n = doc.createTextNode(this.value);
            e.appendChild(n);
        }

        return e;
    }

    public ManagedPreferenceSetting getCopy() {
        // super.clone() copies every field shallowly, so only values and subkeys are rebuilt.
        // valueList and inputKeyNames stay shared with the original. On CloneNotSupportedException
        // the error is logged and null is returned.
        ManagedPreferenceSetting o = null;
        try {
            o = (ManagedPreferenceSetting) super.clone();
            // The copy always gets a fresh non-null values list, even when the original's list was
            // set to null.
            o.values = new ArrayList<>();
            if (values != null) {
                for (String s : values) {
                    o.values.add(s);
                }
            }
            if (getSubkeys() != null) {
                o.subkeys = new ArrayList<>();
                // Each child is copied through its own getCopy, so the whole subkey tree is
                // duplicated depth-first.
                for (int i = 0; i < getSubkeys().size(); i++) {
                    ManagedPreferenceSetting subkey = getSubkeys().get(i);
                    o.getSubkeys().add(subkey.getCopy());
                }
            }
        }
        catch (CloneNotSupportedException cnse) {
            jamfLog.error("ManagedPreferenceSetting CloneNotSupportedException " + cnse, cnse);
        }
        return o;
    }
    public void setValues(List<String> values) {
        this.values = values;
    }

    public void addToValues(String value) {
        this.values.add(value);
    }

    @Override
    public String toString() {
        // Starts the indented dump at depth 0. Each nested subkey level adds one more tab.
        return toString(0);
    }

    private String toString(final int depth) {
        // Blank fields and an empty values list are left out of the dump. The values check calls
        // isEmpty directly, so it needs a non-null list.
        String tabs = "";

        for (int i = 0; i < depth; i++) {
            tabs += "\t";
        }

        StringBuffer b = new StringBuffer();
        if (StringUtils.isNotBlank(getDomain())) {
            b.append(tabs + "Domain: " + getDomain());
            b.append('\n');
        }

        if (StringUtils.isNotBlank(getKey())) {
            b.append(tabs + "Key: " + getKey());
            b.append('\n');
        }

        if (StringUtils.isNotBlank(getKeyType())) {
            b.append(tabs + "Key Type: " + getKeyType());
            b.append('\n');
        }

        if (StringUtils.isNotBlank(getValue())) {
            b.append(tabs + "Value: " + getValue());
            b.append('\n');
        }

        if (!getValues().isEmpty()) {
            b.append(tabs + "Values: " + getValues());
            b.append('\n');
        }

        if (getSubkeys() != null) {
            for (ManagedPreferenceSetting subkey : getSubkeys()) {
                b.append(subkey.toString(depth + 1));
            }
        }

        return b.toString();
    }

    public void clearValues() {
        // Replaces the list instead of clearing it, so a list passed earlier to setValues is not
        // changed by this call.
        this.values = new ArrayList<>();
    }
}
