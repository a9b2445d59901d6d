/*
 * Models a computer extension attribute: a named inventory field whose value comes from a script,
 * a text entry, a pop-up menu or an LDAP attribute, with a data type and the sections where it is
 * prompted for and shown. Instances are filled from a database row, from an uploaded XML file, or
 * from parsed API field pairs. Those pairs go through set_computer_extension_attribute, which
 * hands the nested input_type pairs to set_input_type and the popup_choices pairs to
 * set_popup_choices. Create, read, update and delete go to ComputerExtensionAttributeHelper, and
 * update and delete then refresh the acting account's default computer headings. Three nested
 * enums map stored integer or label codes back to constants.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implements Cloneable so that getClone can obtain a copy through clone for the template methods
 * further down.
 */
public class ComputerExtensionAttribute extends ExtensionAttribute implements Cloneable {

    private static final Logger jamfLog = Logger.getLogger(ComputerExtensionAttribute.class);

    //CEA Types
    public static int TYPE_SCRIPT = 0;
    public static int TYPE_TEXT = 1;
    public static int TYPE_POPUP_MENU = 2;
    public static int TYPE_LDAP = 3;

    //CEA Types for enum
    public enum CEAType {

        /**
         * Each constant wraps one of the TYPE_ integer codes above, so a stored type column value
         * can be turned back into a constant with fromValue.
         */
        Script(ComputerExtensionAttribute.TYPE_SCRIPT), Text(ComputerExtensionAttribute.TYPE_TEXT), Popup(ComputerExtensionAttribute.TYPE_POPUP_MENU), Ldap(ComputerExtensionAttribute.TYPE_LDAP);

        private Integer value; // internal value

        CEAType(Integer c) {
            value = c;
        }

        public static Set<Integer> getValues() {
            return lookup.keySet();
        }

        public static Collection<CEAType> getTypes() {
            return lookup.values();
        }

        public Integer getValue() {
            return value;
        }
        /**
         * Declared after the constants, so when this initializer runs every constant already
         * exists and EnumSet.allOf sees all four; the map is keyed by code, so 2 maps to Popup.
         */
        private static final Map<Integer, CEAType> lookup = getLookupMap();

        private static Map<Integer, CEAType> getLookupMap() {
            Map<Integer, CEAType> tempLookup = new HashMap<>();
            for (CEAType enumVal : EnumSet.allOf(CEAType.class)) {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        /**
         * A code with no constant, such as 7, gives null rather than an exception.
         */
        public static CEAType fromValue(Integer value) {
            return lookup.get(value);
        }

        /**
         * Needs a mapped code, because the result of fromValue is dereferenced directly; for 3
         * this gives "Ldap".
         */
        public static String fromValueToString(Integer value) {
            return fromValue(value).toString();
        }
    }

    //CEA Data Types
    public static int DATA_TYPE_STRING = 0;
    //DATA_TYPE_INTEGER also includes REAL and FLOAT data types previously. 
    public static int DATA_TYPE_INTEGER = 1;
    public static int DATA_TYPE_DATE = 2;

    //CEA Data Types for enum
    public enum CEADataType {

        /**
         * Codes mirror the DATA_TYPE_ constants, so fromValue(1) gives the Integer constant.
         */
        String(ComputerExtensionAttribute.DATA_TYPE_STRING),
        Integer(ComputerExtensionAttribute.DATA_TYPE_INTEGER),
        Date(ComputerExtensionAttribute.DATA_TYPE_DATE);

        private Integer value; // internal value

        CEADataType(Integer c) {
            value = c;
        }

        public static Set<Integer> getValues() {
            return lookup.keySet();
        }

        public static Collection<CEADataType> getTypes() {
            return lookup.values();
        }

        public Integer getValue() {
            return value;
        }
        /**
         * Built the same way as the type lookup, keyed by code, once all three constants exist.
         */
        private static final Map<Integer, CEADataType> lookup = getLookupMap();

        private static Map<Integer, CEADataType> getLookupMap() {
            Map<Integer, CEADataType> tempLookup = new HashMap<>();
            for (CEADataType enumVal : EnumSet.allOf(CEADataType.class)) {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        public static CEADataType fromValue(Integer value) {
            return lookup.get(value);
        }

        public static String fromValueToString(Integer value) {
            return fromValue(value).toString();
        }
    }

    //CEA Data Prompt Locations
    public enum CEAPrompt {

        /**
         * The labels are the same strings as the DISPLAY_RECON_TAB_ constants further down.
         */
        recon_computer("Computer"),
        recon_location("User and Location"),
        recon_purchasing("Purchasing"),
        recon_EA("Extension Attributes");

        private String value; // internal value

        CEAPrompt(String c) {
            value = c;
        }

        public static Set<String> getValues() {
            return lookup.keySet();
        }

        public static Collection<CEAPrompt> getTypes() {
            return lookup.values();
        }

        public String getValue() {
            return value;
        }
        /**
         * Keyed by the label, not the constant name, so fromValue("User and Location") gives
         * recon_location while fromValue("recon_location") gives null; matching is exact and
         * case-sensitive.
         */
        private static final Map<String, CEAPrompt> lookup = getLookupMap();

        private static Map<String, CEAPrompt> getLookupMap() {
            Map<String, CEAPrompt> tempLookup = new HashMap<>();
            for (CEAPrompt enumVal : EnumSet.allOf(CEAPrompt.class)) {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        public static CEAPrompt fromValue(String value) {
            return lookup.get(value);
        }

        public static String fromValueToString(String value) {
            return fromValue(value).toString();
        }
    }

    @Override
    protected void init() {
        // Privilege and display names for this object type are fixed here; both constructors call
        // init before any setter runs.
        privilegeCreate = "Create Computer Extension Attributes";
        privilegeRead = "Read Computer Extension Attributes";
        privilegeUpdate = "Update Computer Extension Attributes";
        privilegeDelete = "Delete Computer Extension Attributes";

        humanReadableName = "Computer Extension Attribute";
        humanReadableNamePlural = "Computer Extension Attributes";
    }

    public ComputerExtensionAttribute() {
        init();
    }

    /**
     * Reads the row the cursor currently points at, so the caller must already have moved it there
     * with next; a checked column value of 1 becomes true and any other value false.
     */
    public ComputerExtensionAttribute(ResultSet rs) throws SQLException {
        init();

        setID(rs.getInt("extension_attribute_id"));
        setName(rs.getString("display_name"));
        setPromptInSection(rs.getString("prompt_in_section"));
        setDisplayInSection(rs.getString("display_in_section"));
        setType(rs.getInt("type"));
        setChecked(rs.getInt("checked") == 1);

        setScriptContentsMac(rs.getString("script_contents_mac"));
        setScriptContentsWindows(rs.getString("script_contents_windows"));
        setScriptTypeWindows(rs.getString("script_type_windows"));
        setDataType(rs.getInt("data_type"));
        setDescription(rs.getString("description"));
        setLDAPAttributeMapping(rs.getString("ldap_attribute_mapping"));
        setPatchExtensionAttributeName(rs.getString("patch_extension_attribute_name"));
    }

    @Override
    public void addPopupMenuValues(java.sql.ResultSet rs) throws SQLException {
        // Consumes rows from the current cursor position to the end, appending each choice column
        // value in row order.
        while (rs.next()) {
            addPopupMenuValue(rs.getString("choice"));
        }
    }

    @Override
    public boolean create(Account user) {
        return new ComputerExtensionAttributeHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new ComputerExtensionAttributeHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        // The helper's result is what is returned, but the heading refresh below runs whether or
        // not the update worked; user is dereferenced here with no null check.
        boolean worked = new ComputerExtensionAttributeHelper().update(this, user);
        // Re-reads the account's computerDisplayHeadings preference and resolves it into heading
        // instances, so the account's cached headings reflect the changed attribute.
        user.setDefaultComputerHeadings(ReconFieldHelper.getComputerInstances(DefaultsCommand.defaultsReadArrayList(user, "computerDisplayHeadings")));
        return worked;
    }

    @Override
    public boolean delete(Account user) {
        boolean worked = new ComputerExtensionAttributeHelper().delete(this, user);
        // Unlike update, delete accepts a null account and then skips the heading refresh.
        if (user != null) {
            user.setDefaultComputerHeadings(ReconFieldHelper.getComputerInstances(DefaultsCommand.defaultsReadArrayList(user, "computerDisplayHeadings")));
        }
        return worked;
    }

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_COMPUTER_EXTENSION_ATTRIBUTE;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Both default to empty strings so that getVariables can concatenate them; the database
     * constructor and set_input_type replace them.
     */
    private String scriptContentsMac = "";
    private String scriptContentsWindows = "";

    public String getScriptContentsMac() {
        return scriptContentsMac;
    }

    public String getScriptContentsWindows() {
        return scriptContentsWindows;
    }

    public void setScriptContentsMac(String scriptContents) {
        this.scriptContentsMac = scriptContents;
    }

    public void setScriptContentsWindows(String scriptContents) {
        this.scriptContentsWindows = scriptContents;
    }

    public static String WINDOWS_SCRIPT_TYPE_VB = "VBScript";
    public static String WINDOWS_SCRIPT_TYPE_BATCH = "Batch File";
    public static String WINDOWS_SCRIPT_TYPE_POWERSHELL = "PowerShell";
    /**
     * Starts as VBScript until the database row or set_input_type supplies another language.
     */
    private String scriptTypeWindows = WINDOWS_SCRIPT_TYPE_VB;

    public void setScriptTypeWindows(String scriptType) {
        this.scriptTypeWindows = scriptType;
    }

    public String getScriptTypeWindows() {
        return scriptTypeWindows;
    }

    //Tabs in which the attribute can be prompted for
    public static String DISPLAY_RECON_TAB_COMPUTER = "Computer";
    public static String DISPLAY_RECON_TAB_LOCATION = "User and Location";
    public static String DISPLAY_RECON_TAB_PURCHASING = "Purchasing";
    public static String DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES = "Extension Attributes";

    //Sections displayed under inventory tab
    public static String DISPLAY_SECTION_COMPUTER = "General";
    public static String DISPLAY_SECTION_LOCATION = "User and Location";
    public static String DISPLAY_SECTION_HARDWARE = "Hardware";
    public static String DISPLAY_SECTION_OS = "Operating System";
    public static String DISPLAY_SECTION_PURCHASING = "Purchasing";
    public static String DISPLAY_SECTION_EXTENSION_ATTRIBUTES = "Extension Attributes";

    /**
     * Defaults to the Extension Attributes label, which is also the text of
     * DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES.
     */
    private String promptInSection = DISPLAY_SECTION_EXTENSION_ATTRIBUTES;

    public String getPromptInSection() {
        return this.promptInSection;
    }

    public void setPromptInSection(String promptInSection) {
        this.promptInSection = promptInSection;
    }
    private String templateCategory = "";

    public String getTemplateCategory() {
        return templateCategory;
    }

    public void setTemplateCategory(String templateCategory) {
        this.templateCategory = templateCategory;
    }
    /**
     * Stays -1 until a caller assigns a position through setIndexInArray.
     */
    private int indexInArray = -1;

    @Override
    public int getIndexInArray() {
        return indexInArray;
    }

    @Override
    public void setIndexInArray(int idx) {
        indexInArray = idx;
    }
    /**
     * Starts as DATA_TYPE_STRING; either setDataType overload can change it.
     */
    private int dataType = DATA_TYPE_STRING;

    @Override
    public int getDataType() {
        return this.dataType;
    }

    @Override
    public String getDataTypeOption() {
        // Maps the code to a label, so 0 gives String, 1 gives Number and 2 gives Date; any other
        // code gives an empty string.
        String s = "";

        if (dataType == ComputerExtensionAttribute.DATA_TYPE_STRING) {
            s = "String";
        } else if (dataType == ComputerExtensionAttribute.DATA_TYPE_INTEGER) {
            s = "Number";
        } else if (dataType == ComputerExtensionAttribute.DATA_TYPE_DATE) {
            s = "Date";
        }

        return s;
    }

    @Override
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public void setDataType(String dataType) {
        // Matching ignores case, and Integer, Real, Float and Number all collapse to
        // DATA_TYPE_INTEGER, so "REAL" yields 1. The Number label produced by getDataTypeOption
        // therefore maps back to the same code. An unrecognized label leaves the current type
        // untouched, and a null argument throws NullPointerException.
        if (dataType.equalsIgnoreCase("String")) {
            this.dataType = DATA_TYPE_STRING;
        } else if (dataType.equalsIgnoreCase("Integer")) {
            this.dataType = DATA_TYPE_INTEGER;
        } else if (dataType.equalsIgnoreCase("Real")) {
            this.dataType = DATA_TYPE_INTEGER;
        } else if (dataType.equalsIgnoreCase("Float")) {
            this.dataType = DATA_TYPE_INTEGER;
        } else if (dataType.equalsIgnoreCase("Number")) {
            this.dataType = DATA_TYPE_INTEGER;
        } else if (dataType.equalsIgnoreCase("Date")) {
            this.dataType = DATA_TYPE_DATE;
        }
    }

    @Override
    public String getIdentifier() {
        // Built from the numeric id, so id 42 gives EXTENSION_ATTRIBUTE_42.
        return "EXTENSION_ATTRIBUTE_" + this.id;
    }
    private String ldapAttributeMapping = "";

    @Override
    public String getLDAPAttributeMapping() {
        return ldapAttributeMapping;
    }

    @Override
    public void setLDAPAttributeMapping(String ldapAttributeMapping) {
        this.ldapAttributeMapping = ldapAttributeMapping;
    }

    /*** the methods below are for the template ***/
    public ComputerExtensionAttribute getClone() {
        // Turns CloneNotSupportedException into a null result, so callers must check for null.
        try {
            return (ComputerExtensionAttribute) clone();
        } catch (java.lang.CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Collects template variable names from both scripts. Each occurrence of the EditFromTemplate
     * marker starts a name that runs up to the next double quote. For script text with two
     * assignments of "EditFromTemplate_Port", the result is the single entry
     * EditFromTemplate_Port: the map filters repeats while the list keeps first-seen order.
     */
    public List<String> getVariables() {
        List<String> variables = new ArrayList<String>();
        Map<String, String> variablesHM = new HashMap<String, String>();
        String temp = getScriptContentsMac() + getScriptContentsWindows();
        // Each pass cuts temp to begin at the marker and then past the captured name, which is at
        // least as long as the marker, so the loop always advances. Each marker needs a double
        // quote somewhere after it; otherwise indexOf returns -1 and substring throws.
        while (temp.indexOf("EditFromTemplate") != -1) {
            temp = temp.substring(temp.indexOf("EditFromTemplate"));
            String variable = temp.substring(0, temp.indexOf("\""));
            if (!variablesHM.containsKey(variable)) {
                variables.add(variable);
                variablesHM.put(variable, variable);
            }
            temp = temp.substring(variable.length());
        }
        return variables;
    }

    @Override
    public String getObjectDescription(boolean html) {
        // The description always holds the ID, the name and the data type label from
        // getDataTypeOption; the script bodies are added only inside the branch below.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", this.id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Type", getDataTypeOption(), false);

        if (this.getDataType() == this.TYPE_SCRIPT) {
            description.addAttribute("Mac Script", this.getScriptContentsMac(), false);
            description.addAttribute("Windows Script", this.getScriptContentsWindows(), false);
        }
        return description.toString();
    }

    @Override
    public boolean isUploadAllowed() {
        return true;
    }

    @Override
    public boolean initFromFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation) {
        // The extension check is case-sensitive, so attr.XML is rejected. Only IOException is
        // caught here; any other failure from the XML helper propagates to the caller.
        if (fileItem.getName().endsWith(".xml")) {
            try {
                ComputerExtensionAttributeHelper.createFromXML(fileItem.getInputStream(), this);
                return true;
            } catch (IOException ex) {
                fileUploadInformation.setErrorMessage("The file could not be opened.");
                return false;
            }
        } else {
            fileUploadInformation.setErrorMessage("The file must have a .xml file extension");
            return false;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    //this allows us to sort the extension attributes by name
    public static java.util.Comparator<ComputerExtensionAttribute> CompareDisplayName = new java.util.Comparator<ComputerExtensionAttribute>() {
        @Override
        public int compare(ComputerExtensionAttribute element1, ComputerExtensionAttribute element2) {
            return element1.getName().compareToIgnoreCase(element2.getName());
        }
    };

    //method for sorting extension attributes by name
    public static List<ComputerExtensionAttribute> sortByDisplayName(List<ComputerExtensionAttribute> vector) {
        // Sorts the given list in place and returns that same list, not a copy.
        Collections.sort(vector, CompareDisplayName);
        return vector;
    }

    /**
     * Applies API field pairs in their given order and returns an empty string on success,
     * otherwise a message. Pairs named id and any unknown names are ignored. Values for name,
     * description and data_type are cast to String.
     */
    public String set_computer_extension_attribute(List<XMLObjectPair> fields) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                    //do we do anything specific with this?
                } else if ("name".equals(fieldName)) {
                    this.setName((String) fieldValue);
                } else if ("description".equals(fieldName)) {
                    this.setDescription((String) fieldValue);
                } else if ("data_type".equals(fieldName)) {
                    String data = (String) fieldValue;
                    this.setDataType(data);
                } else if ("input_type".equals(fieldName)) {
                    // The input_type value is itself a list of pairs, and its result replaces
                    // worked, so any message from set_input_type becomes this method's message.
                    worked = set_input_type((List<XMLObjectPair>) fieldValue);
                } else if ("inventory_display".equals(fieldName)) {
                    String display = (String) fieldValue;
                    // The value must equal one of the helper's display location options, compared
                    // ignoring case. The string is stored as supplied, not in the option's casing.
                    InputField.SelectOptions reconOptions = ComputerExtensionAttributeHelper.getDisplayLocationOptions();
                    boolean found = false;
                    for (InputField.SelectOption so : reconOptions.getOptions()) {
                        if (so.getOption().equalsIgnoreCase(display)) {
                            found = true;
                        }
                    }
                    if (found) {
                        this.setDisplayInSection(display);
                    } else {
                        worked = "Problem with inventory_display";
                    }
                } else if ("recon_display".equals(fieldName)) {
                    String display = (String) fieldValue;
                    // Same check as inventory_display, but against the recon display options, and
                    // a match sets the prompt section.
                    InputField.SelectOptions reconOptions = ComputerExtensionAttributeHelper.getReconDisplayOptions();
                    boolean found = false;
                    for (InputField.SelectOption so : reconOptions.getOptions()) {
                        if (so.getOption().equalsIgnoreCase(display)) {
                            found = true;
                        }
                    }
                    if (found) {
                        this.setPromptInSection(display);
                    } else {
                        worked = "Problem with recon_display";
                    }
                }

                // Stops at the first field that leaves a message. Because this check sits inside
                // the try, a caught exception does not stop the loop at once. The loop goes on to
                // the next field and stops once that field has been handled.
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                // Reached, for example, when a value meant to be a String has another type and the
                // cast throws ClassCastException.
                worked = "Problem with computer_extension_attribute";
            }
        }
        return worked;
    }

    /**
     * Collects every nested value first and applies them only after the loop, so pair order does
     * not matter; a script pair may come before the type pair.
     */
    public String set_input_type(List<XMLObjectPair> fields) {
        String worked = "";
        String type = "";
        String platform = "";
        String scriptContents = "";
        String scriptingLanguage = "";
        String attributeMapping = "";
        List<String> choices = new ArrayList<String>();

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("type".equals(fieldName)) {
                    type = (String) fieldValue;
                } else if ("platform".equals(fieldName)) {
                    platform = (String) fieldValue;
                } else if ("attribute_mapping".equals(fieldName)) {
                    attributeMapping = (String) fieldValue;
                } else if ("script".equals(fieldName)) {
                    scriptContents = (String) fieldValue;
                } else if ("scripting_language".equals(fieldName)) {
                    scriptingLanguage = (String) fieldValue;
                } else if ("popup_choices".equals(fieldName)) {
                    // Choices go into the local list and are applied only if the type turns out to
                    // be a menu.
                    worked = set_popup_choices(choices, (List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                worked = "Problem with input_type";
            }
        }

        //now that everything is parsed, populate the values
        if (StringUtils.isBlank(worked)) {
            // Any parse problem recorded above skips every change below. A non-blank type that
            // matches none of the branches changes nothing and still returns an empty string.
            if (StringUtils.isBlank(type)) {
                worked = "Type is required for input_type";
            } else if ("Text Field".equalsIgnoreCase(type)) {
                this.setType(TYPE_TEXT);
            } else if (type.toLowerCase().endsWith("menu")) //matches any type ending in "menu", e.g. Popup Menu
            {
                this.setType(TYPE_POPUP_MENU);
                this.setPopupMenuValues(choices);
            } else if ("Script".equalsIgnoreCase(type)) {
                // The type is set to script before the platform checks, so it stays script even
                // when one of those checks returns a message.
                this.setType(TYPE_SCRIPT);
                if (StringUtils.isBlank(platform)) {
                    worked = "Platform is required for script input type";
                } else if ("Mac".equalsIgnoreCase(platform) || "OSX".equalsIgnoreCase(platform)) {
                    // A Mac script replaces only the Mac contents; the Windows contents and
                    // Windows script type keep their previous values.
                    this.setScriptContentsMac(stripCarriageReturns(scriptContents));
                } else if ("Windows".equalsIgnoreCase(platform)) {
                    // The scripting language must match one of the three labels, ignoring case,
                    // and the canonical constant is stored, so "powershell" is saved as
                    // PowerShell.
                    if (WINDOWS_SCRIPT_TYPE_VB.equalsIgnoreCase(scriptingLanguage)) {
                        this.setScriptTypeWindows(WINDOWS_SCRIPT_TYPE_VB);
                        this.setScriptContentsWindows(stripCarriageReturns(scriptContents));
                    } else if (WINDOWS_SCRIPT_TYPE_BATCH.equalsIgnoreCase(scriptingLanguage)) {
                        this.setScriptTypeWindows(WINDOWS_SCRIPT_TYPE_BATCH);
                        this.setScriptContentsWindows(stripCarriageReturns(scriptContents));
                    } else if (WINDOWS_SCRIPT_TYPE_POWERSHELL.equalsIgnoreCase(scriptingLanguage)) {
                        this.setScriptTypeWindows(WINDOWS_SCRIPT_TYPE_POWERSHELL);
                        this.setScriptContentsWindows(stripCarriageReturns(scriptContents));
                    } else {
                        worked = "Problem with script type";
                    }
                } else {
                    worked = "Platform is Mac or Windows";
                }
            } else if ("LDAP Attribute Mapping".equalsIgnoreCase(type)) {
                this.setType(TYPE_LDAP);
                // If no attribute_mapping pair was given, the mapping is set to an empty string.
                this.setLDAPAttributeMapping(attributeMapping);
            }
        }

        return worked;
    }

    /**
     * Normalizes line endings. CR LF becomes LF, and a lone CR becomes LF, except when it sits
     * between two identical quote characters, where the CR is kept. So "a\r\nb" and "a\rb" both
     * give "a\nb", while a CR inside two single quotes is left as is.
     */
    private String stripCarriageReturns(String s) {
        StringBuffer sb = new StringBuffer(s), t = new StringBuffer();
        int l = sb.length();
        char ch, cnext;
        for (int i = 0; i < l; i++) {
            ch = sb.charAt(i);
            if (ch == '\r') {
                if (i < (l - 1)) {
                    cnext = sb.charAt(i + 1);
                    // The CR of a CR LF pair is dropped; the LF is copied on the next iteration.
                    if (cnext == '\n') {
                        // we'll get the \n in the next iteration, discard
                        continue;
                    }
                    // The character before must equal the one after and both must be a single
                    // quote, or a double quote in the next branch; i > 0 guards the lookback at
                    // the start of the string.
                    if ((i > 0) && (sb.charAt(i - 1) == cnext) && (cnext == '\'')) {
                        t.append('\r');
                    } else if ((i > 0) && (sb.charAt(i - 1) == cnext) && (cnext == '"')) {
                        t.append('\r');
                    } else {
                        t.append('\n');
                    }
                } else {
                    // A CR as the very last character has no following character to inspect and
                    // becomes LF.
                    t.append('\n');
                }
            } else {
                t.append(ch);
            }
        }
        return t.toString();
    }

    private String patchExtensionAttributeName = "";

    public String getPatchExtensionAttributeName() {
        return patchExtensionAttributeName;
    }

    public void setPatchExtensionAttributeName(String patchExtensionAttributeName) {
        this.patchExtensionAttributeName = patchExtensionAttributeName;
    }

    public boolean isPatchExtensionAttribute() {
        // Any non-empty name marks this as a patch attribute; null and an empty string both give
        // false.
        return StringUtils.isNotEmpty(patchExtensionAttributeName);
    }

    /**
     * Appends to the caller's list instead of returning a new one, and skips pairs not named
     * choice. A choice value that is not a String records the message, but the loop goes on with
     * the remaining pairs.
     */
    public String set_popup_choices(List<String> choices, List<XMLObjectPair> fields) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("choice".equals(fieldName)) {
                    choices.add(new String((String) fieldValue));
                }
            } catch (Exception e) {
                worked = "Problem with popup_choices";
            }
        }
        return worked;
    }

}
