/*
 * Models a user extension attribute: its input type (script, text field or pop-up menu), its data
 * type and its Mac and Windows script bodies. Its objects are built from a database row or filled
 * from parsed XML field pairs. The XML path runs set_user_extension_attribute, then
 * set_input_type, then set_popup_choices, and each step passes back an error string that is empty
 * on success. Create, read, update and delete go to a new UserExtensionAttributeHelper on each
 * call. The three nested enums map the stored integer or string codes to named constants through a
 * lookup map built once per enum.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UserExtensionAttribute extends ExtensionAttribute implements Cloneable
{
    /*
    Type field values
     */
    public static int TYPE_SCRIPT = 0;
    public static int TYPE_TEXT = 1;
    public static int TYPE_POPUP_MENU = 2;
    public static int DATA_TYPE_STRING = 0;
    public static int DATA_TYPE_INTEGER = 1;
    public static int DATA_TYPE_DATE = 2;
    public static String WINDOWS_SCRIPT_TYPE_VB = "VBScript";
    public static String WINDOWS_SCRIPT_TYPE_BATCH = "Batch File";
    public static String WINDOWS_SCRIPT_TYPE_POWERSHELL = "PowerShell";
    public static String DISPLAY_SECTION_USER = "General";
    public static String DISPLAY_RECON_TAB_USER = "User";

    /**
     * Maps the stored input-type codes 1 and 2 to constants; code 0 (TYPE_SCRIPT) has no constant
     * here, so fromValue(0) returns null.
     */
    public enum UEAType
    {
        Text(1), Popup(2);

        /**
         * Declared after the constants, so EnumSet.allOf can see every constant when the class
         * initializes and fills this map once.
         */
        private static final Map<Integer, UEAType> lookup = getLookupMap();

        private static Map<Integer, UEAType> getLookupMap()
        {
            Map<Integer, UEAType> tempLookup = new HashMap<Integer, UEAType>();
            for (UEAType enumVal : EnumSet.allOf(UEAType.class))
            {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        private Integer value;

        private UEAType(Integer c)
        {
            value = c;
        }

        /**
         * Returns the map's live key view rather than a copy.
         */
        public static Set<Integer> getValues()
        {
            return lookup.keySet();
        }

        public static Collection<UEAType> getTypes()
        {
            return lookup.values();
        }

        public Integer getValue()
        {
            return value;
        }

        public static UEAType fromValue(Integer value)
        {
            return lookup.get(value);
        }

        /**
         * Uses the constant's name, so fromValueToString(2) gives "Popup".
         */
        public static String fromValueToString(Integer value)
        {
            return fromValue(value).toString();
        }
    }

    /**
     * The codes match DATA_TYPE_STRING, DATA_TYPE_INTEGER and DATA_TYPE_DATE, so fromValue(1)
     * returns the constant Integer.
     */
    public enum UEADataType
    {
        String(0), Integer(1), Date(2);

        private static final Map<Integer, UEADataType> lookup = getLookupMap();

        private static Map<Integer, UEADataType> getLookupMap()
        {
            Map<Integer, UEADataType> tempLookup = new HashMap<Integer, UEADataType>();
            for (UEADataType enumVal : EnumSet.allOf(UEADataType.class))
            {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        private Integer value;

        private UEADataType(Integer c)
        {
            value = c;
        }

        public static Set<Integer> getValues()
        {
            return lookup.keySet();
        }

        public static Collection<UEADataType> getTypes()
        {
            return lookup.values();
        }

        public Integer getValue()
        {
            return value;
        }

        public static UEADataType fromValue(Integer value)
        {
            return lookup.get(value);
        }

        public static String fromValueToString(Integer value)
        {
            return fromValue(value).toString();
        }
    }

    /**
     * Keys are display strings, not numbers: "User" resolves to recon_user and "General" to user,
     * matching DISPLAY_RECON_TAB_USER and DISPLAY_SECTION_USER.
     */
    public enum UEAPrompt
    {
        recon_user("User"), user("General");

        private static final Map<String, UEAPrompt> lookup = getLookupMap();

        private static Map<String, UEAPrompt> getLookupMap()
        {
            Map<String, UEAPrompt> tempLookup = new HashMap<String, UEAPrompt>();
            for (UEAPrompt enumVal : EnumSet.allOf(UEAPrompt.class))
            {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        private String value;

        private UEAPrompt(String c)
        {
            value = c;
        }

        public static Set<String> getValues()
        {
            return lookup.keySet();
        }

        public static Collection<UEAPrompt> getTypes()
        {
            return lookup.values();
        }

        public String getValue()
        {
            return value;
        }

        public static UEAPrompt fromValue(String value)
        {
            return lookup.get(value);
        }

        /**
         * The name of the constant is returned, so fromValueToString("General") gives "user".
         */
        public static String fromValueToString(String value)
        {
            return fromValue(value).toString();
        }
    }


    private String scriptContentsMac = "";

    private String scriptContentsWindows = "";
    private String scriptTypeWindows = WINDOWS_SCRIPT_TYPE_VB;
    /**
     * Holds one of the DATA_TYPE_* codes; a new object starts as a string attribute.
     */
    private int dataType = DATA_TYPE_STRING;          // String,Integer, or Date
    private String promptInSection = DISPLAY_SECTION_USER;
    private String templateCategory = "";
    /**
     * Starts at -1, meaning the object has no position in any array yet.
     */
    private int indexInArray = -1;

    /**
     * Fills in the privilege names that the base class checks for each operation, and the labels
     * used in messages.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "Create User Extension Attributes";
        privilegeRead = "Read User Extension Attributes";
        privilegeUpdate = "Update User Extension Attributes";
        privilegeDelete = "Delete User Extension Attributes";
        humanReadableName = "User Extension Attribute";
        humanReadableNamePlural = "User Extension Attributes";
    }


    /**
     * Every other constructor chains here, so privileges and the default display section are
     * always set.
     */
    public UserExtensionAttribute()
    {
        init();
        displayInSection = DISPLAY_SECTION_USER;
    }



    /**
     * Reads one row by column name, and the row must carry every column listed; pop-up choices
     * come from a separate result set through addPopupMenuValues.
     */
    public UserExtensionAttribute(ResultSet rs)
            throws SQLException
    {
        this();
        setID(rs.getInt("user_object_extension_attribute_id"));
        setName(rs.getString("display_name"));
        setPromptInSection(rs.getString("prompt_in_section"));
        setDisplayInSection(rs.getString("display_in_section"));
        setType(rs.getInt("type"));
        // A stored 1 means checked, and any other value means unchecked.
        setChecked(rs.getInt("checked") == 1);
        setScriptContentsMac(rs.getString("script_contents_mac"));
        setScriptContentsWindows(rs.getString("script_contents_windows"));
        setScriptTypeWindows(rs.getString("script_type_windows"));
        setDataType(rs.getInt("data_type"));
        setDescription(rs.getString("description"));
    }

    /**
     * Walks the result set from its current cursor to the end and adds each "choice" column as a
     * menu value in row order.
     */
    @Override
    public void addPopupMenuValues(ResultSet rs)
            throws SQLException
    {
        while (rs.next())
        {
            addPopupMenuValue(rs.getString("choice"));
        }
    }

    @Override
    public boolean create(Account user)
    {
        return (new UserExtensionAttributeHelper()).create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return (new UserExtensionAttributeHelper()).read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        boolean worked;

        worked = (new UserExtensionAttributeHelper()).update(this, user);

        return worked;
    }

    @Override
    public boolean delete(Account user)
    {
        boolean worked;

        worked = (new UserExtensionAttributeHelper()).delete(this, user);

        return worked;
    }

    @Override
    public int getID()
    {
        return id;
    }

    /**
     * Identifies this object's kind to the shared CRUD code through a constant, not through the
     * record id.
     */
    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_USER_EXTENSION_ATTRIBUTE;
    }

    @Override
    public void setID(int ID)
    {
        this.id = ID;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String displayName)
    {
        this.name = displayName;
    }


    public String getScriptContentsMac()
    {
        return scriptContentsMac;
    }

    public String getScriptContentsWindows()
    {
        return scriptContentsWindows;
    }

    public void setScriptContentsMac(String scriptContents)
    {
        this.scriptContentsMac = scriptContents;
    }

    public void setScriptContentsWindows(String scriptContents)
    {
        this.scriptContentsWindows = scriptContents;
    }

    public void setScriptTypeWindows(String scriptType)
    {
        this.scriptTypeWindows = scriptType;
    }

    public String getScriptTypeWindows()
    {
        return this.scriptTypeWindows;
    }

    public String getPromptInSection()
    {
        return promptInSection;
    }

    public void setPromptInSection(String promptInSection)
    {
        this.promptInSection = promptInSection;
    }


    public String getTemplateCategory()
    {
        return templateCategory;
    }

    public void setTemplateCategory(String templateCategory)
    {
        this.templateCategory = templateCategory;
    }

    @Override
    public int getIndexInArray()
    {
        return indexInArray;
    }

    @Override
    public void setIndexInArray(int indexInArray)
    {
        this.indexInArray = indexInArray;
    }

    @Override
    public int getDataType()
    {
        return dataType;
    }

    /**
     * Gives the label shown to users; DATA_TYPE_INTEGER shows as "Number" and an unknown code
     * gives "".
     */
    @Override
    public String getDataTypeOption()
    {

        String s = "";
        if (dataType == DATA_TYPE_STRING)
        {
            s = "String";
        }
        else if (dataType == DATA_TYPE_INTEGER)
        {
            s = "Number";
        }
        else if (dataType == DATA_TYPE_DATE)
        {
            s = "Date";
        }
        return s;
    }

    @Override
    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    /**
     * Matching ignores case, so "integer", "Real", "Float" and "Number" all give
     * DATA_TYPE_INTEGER; a name that matches nothing leaves the current type unchanged.
     */
    @Override
    public void setDataType(String dataType)
    {
        if (dataType.equalsIgnoreCase("String"))
        {
            this.dataType = DATA_TYPE_STRING;
        }
        else if (dataType.equalsIgnoreCase("Integer"))
        {
            this.dataType = DATA_TYPE_INTEGER;
        }
        else if (dataType.equalsIgnoreCase("Real"))      // non-int
        {
            this.dataType = DATA_TYPE_INTEGER;
        }
        else if (dataType.equalsIgnoreCase("Float"))      // non-int
        {
            this.dataType = DATA_TYPE_INTEGER;
        }
        else if (dataType.equalsIgnoreCase("Number"))
        {
            this.dataType = DATA_TYPE_INTEGER;
        }
        else if (dataType.equalsIgnoreCase("Date"))
        {
            this.dataType = DATA_TYPE_DATE;
        }
    }

    /**
     * Builds the key from the record id, so id 42 gives "EXTENSION_ATTRIBUTE_42".
     */
    @Override
    public String getIdentifier()
    {
        return "EXTENSION_ATTRIBUTE_" + id;
    }


    /**
     * Returns null instead of throwing when cloning is refused.
     */
    public UserExtensionAttribute getClone()
    {
        try
        {
            return (UserExtensionAttribute) clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * Gathers each "EditFromTemplate" token found in the Mac script followed by the Windows
     * script, keeping the order of first appearance. A token runs up to the next double quote, so
     * ...="EditFromTemplate_Path"... yields "EditFromTemplate_Path". The map only filters out
     * repeats.
     */
    public List<String> getVariables()
    {
        // collect the distinct "EditFromTemplate..." tokens found in the script contents


        List<String> variables = new ArrayList<String>();

        Map<String, String> variablesHM = new HashMap<String, String>();

        String temp = getScriptContentsMac() + getScriptContentsWindows();
        String variable;
        while (temp.indexOf("EditFromTemplate") != -1)
        {
            temp = temp.substring(temp.indexOf("EditFromTemplate"));
            variable = temp.substring(0, temp.indexOf("\""));
            if (!variablesHM.containsKey(variable))
            {
                variables.add(variable);
                variablesHM.put(variable, variable);
            }
            // Moves past the token just read so the next search begins after it and the loop ends.
            temp = temp.substring(variable.length());
        }
        return variables;
    }


    /**
     * Script bodies are listed only for script-type attributes, since other input types do not use
     * them.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Type", getDataTypeOption(), false);
        if (getType() == TYPE_SCRIPT)
        {
            description.addAttribute("Mac Script", getScriptContentsMac(), false);
            description.addAttribute("Windows Script", getScriptContentsWindows(), false);
        }
        return description.toString();
    }

    @Override
    public boolean isUploadAllowed()
    {
        return false;
    }

    @Override
    protected Object clone()
            throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Compares names without regard to case, so "alpha" sorts before "Beta".
     */
    public static Comparator<UserExtensionAttribute> CompareDisplayName = new Comparator<UserExtensionAttribute>()
    {

        @Override
        public int compare(UserExtensionAttribute element1, UserExtensionAttribute element2)
        {

            return element1.getName().compareToIgnoreCase(element2.getName());
        }
    };

    /**
     * Sorts the given list in place and returns that same list.
     */
    public static List<UserExtensionAttribute> sortByDisplayName(List<UserExtensionAttribute> a)
    {
        Collections.sort(a, CompareDisplayName);
        return a;
    }

    @Override
    public UserExtensionAttribute getCopy()
    {
        return (UserExtensionAttribute) super.getCopy();
    }


    /**
     * Applies parsed XML pairs in order. "id" is ignored on purpose, and unknown names are
     * skipped. Once a step leaves a non-blank error message, the loop stops at the next check, and
     * that message is returned.
     */
    public String set_user_extension_attribute(List<XMLObjectPair> fields)
    {
        String worked = "";

        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("id".equals(fieldName))
                {
                    // do nothing
                }
                else if ("name".equals(fieldName))
                {
                    setName((String) fieldValue);
                }
                else if ("description".equals(fieldName))
                {
                    setDescription((String) fieldValue);
                }
                else if ("data_type".equals(fieldName))
                {
                    setDataType((String) fieldValue);
                }
                else if ("input_type".equals(fieldName))
                {
                    // The nested input_type result replaces any earlier message, so its error is
                    // what the caller sees.
                    worked = set_input_type((List) fieldValue);
                }
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                worked = "Problem with user_extension_attribute";
            }
        }


        return worked;
    }


    /**
     * Gathers the type and any pop-up choices from the pairs first, in any order, and applies them
     * only once the loop ends with no error.
     */
    public String set_input_type(List<XMLObjectPair> fields)
    {
        String worked = "";
        String type = "";
        List<String> choices = new ArrayList<String>();
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try
            {
                if ("type".equals(fieldName))
                {
                    type = (String) fieldValue;
                }
                else if ("popup_choices".equals(fieldName))
                {

                    worked = set_popup_choices(choices, (List) fieldValue);

                }

            }
            catch (Exception e)
            {
                worked = "Problem with input_type";
            }

        }

        if (StringUtils.isBlank(worked))
        {
            // A missing or blank type is the only case reported as an error; a type that is
            // present but unrecognized leaves the attribute's type unchanged.
            if (StringUtils.isBlank(type))
            {
                worked = "Type is required for input_type";
            }
            else
            {
                // Matching ignores case: "Text Field" gives a text input, and any type ending in
                // "menu", such as "Pop-up Menu", gives a pop-up with the choices gathered here.
                if ("Text Field".equalsIgnoreCase(type))
                {
                    setType(TYPE_TEXT);
                }
                else if (type.toLowerCase().endsWith("menu"))
                {
                    setType(TYPE_POPUP_MENU);
                    setPopupMenuValues(choices);
                }
            }
        }

        return worked;
    }


    /**
     * Appends each "choice" value to the caller's list, which set_input_type later installs; pairs
     * with other names are ignored.
     */
    public String set_popup_choices(List<String> choices, List<XMLObjectPair> fields)
    {
        String worked = "";

        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try
            {
                if ("choice".equals(fieldName))
                {
                    choices.add(new String((String) fieldValue));
                }


            }
            catch (Exception e)
            {
                worked = "Problem with popup_choices";
            }


        }

        return worked;
    }

}
