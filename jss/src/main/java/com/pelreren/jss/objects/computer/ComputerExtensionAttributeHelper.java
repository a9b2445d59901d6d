/*
 * Keeps computer extension attribute definitions in the extension_attributes table and their
 * pop-up choices in sync with a static in-memory cache, and supplies form options, XML import and
 * usage counts for them. create inserts an empty row to obtain an ID and then relies on update to
 * write every column and the choice list. update and delete also rewrite or remove the attribute's
 * name wherever saved searches, smart group criteria and user preferences refer to it, then reload
 * the advanced search and smart group helpers. refresh reloads every row into temporary
 * collections and assigns them to the static fields that all static lookups read, so most lookups
 * return null or throw until refresh has run once.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.computergroup.SmartComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Each instance is a CRUD helper built around a fresh ComputerExtensionAttribute as its parent
 * object, while the cache it fills is static and shared by every instance, so a refresh through
 * any instance changes what all static lookups return.
 */
public class ComputerExtensionAttributeHelper extends CRUDHelper<ComputerExtensionAttribute> {

    private static Logger jamfLog = Logger.getLogger(ComputerExtensionAttributeHelper.class);

    public ComputerExtensionAttributeHelper() {
        super(new ComputerExtensionAttribute());
    }

    private static List<ComputerExtensionAttribute> computerExtensionAttributes = null;            // List of ComputerExtensionAttributes
    private static Map<Integer, ComputerExtensionAttribute> computerExtensionAttributesByID = null;        // Map of computer_extension_attribute_id to ComputerExtensionAttributes
    private static Map<String, ComputerExtensionAttribute> computerExtensionAttributesByName = null;        // Map of lower-cased computer_extension_attribute_name to ComputerExtensionAttributes
    private static Map<String, ComputerExtensionAttribute> computerExtensionAttributesByPatchName = null;    // Map of patch_extension_attribute_name to ComputerExtensionAttributes

    /**
     * Set to true during refresh when a loaded row has TYPE_LDAP; refresh clears it before reading
     * rows, so from that reset until the matching row is read, readers see false.
     */
    private static boolean haveLDAPComputerExtensionAttributes = false;

    @Override
    protected boolean create(ComputerExtensionAttribute extensionAttribute) {
        PreparedStatement ps = null;
        try {
            // The insert supplies no columns, so the new row holds only database defaults plus the
            // generated key; the key is copied onto the object so that update targets that row.
            String STATEMENT_INSERT = "INSERT INTO extension_attributes () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            extensionAttribute.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // update writes every column and the choice list; if it fails, the blank row is left
            // in the table and create reports false. Because update reads the stored row first,
            // its rename step compares against whatever name the blank row holds.
            if (!update(extensionAttribute)) return false;
        } catch (Exception t) {
            jamfLog.error("Error inserting extension_attributes", t);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected ComputerExtensionAttribute read(int id) {
        ComputerExtensionAttribute extensionAttribute = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM extension_attributes WHERE extension_attribute_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Only the first matching row is used; with no match the method returns null and skips
            // the choices query.
            if (rs.next()) {
                extensionAttribute = new ComputerExtensionAttribute(rs);
            }
            // The first pair is closed before ps and rs are reassigned, because the finally block
            // only closes whichever pair the variables hold at the end.
            DataSource.closeResultSet(ps, rs);
            if (extensionAttribute != null) {
                // Choices are queried only for pop-up menu attributes and come back sorted by
                // choice text.
                if (extensionAttribute.getType() == ComputerExtensionAttribute.TYPE_POPUP_MENU) {
                    SQL_STRING = "SELECT choice FROM extension_attribute_popup_choices WHERE extension_attribute_id=? ORDER BY choice";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, id);
                    rs = DataSource.executeQuery(ps);
                    extensionAttribute.addPopupMenuValues(rs);
                    DataSource.closeResultSet(ps, rs);
                }
            }
        } catch (Exception t) {
            // Errors are logged and not rethrown: the caller gets null if the first query failed,
            // or an attribute without its choices if only the second did.
            jamfLog.error("Error reading extension_attributes", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return extensionAttribute;
    }

    @Override
    protected boolean update(ComputerExtensionAttribute extensionAttribute) {
        PreparedStatement ps = null;

        // The stored copy is read before the UPDATE overwrites display_name, because its name is
        // the value the rename queries below search for.
        boolean success = true;

        // Get a copy that is in the database to find out what the old name was
        ComputerExtensionAttribute oldExtensionAttribute = read(extensionAttribute.getID());

        // Update the extension_attributes table with the basic information...
        try {
            // Every column is written from the object, so a field left unset on it overwrites the
            // stored value; parameter 13 is the row key.
            String STATEMENT_UPDATE = "UPDATE extension_attributes SET display_name=?, description=?, type=?, prompt_in_section=?, display_in_section=?," +
                    "script_contents_mac=?,script_contents_windows=?, script_type_windows=?," +
                    "checked=?, data_type=?, ldap_attribute_mapping=?, patch_extension_attribute_name=? WHERE extension_attribute_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, extensionAttribute.getName());
            ps.setString(2, extensionAttribute.getDescription());
            ps.setInt(3, extensionAttribute.getType());
            ps.setString(4, extensionAttribute.getPromptInSection());
            ps.setString(5, extensionAttribute.getDisplayInSection());
            ps.setString(6, extensionAttribute.getScriptContentsMac());
            ps.setString(7, extensionAttribute.getScriptContentsWindows());
            ps.setString(8, extensionAttribute.getScriptTypeWindows());
            ps.setInt(9, extensionAttribute.getCheckedInt());
            ps.setInt(10, extensionAttribute.getDataType());
            ps.setString(11, extensionAttribute.getLDAPAttributeMapping());
            ps.setString(12, extensionAttribute.getPatchExtensionAttributeName());
            ps.setInt(13, extensionAttribute.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error updating extension_attributes", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // A failure in the row update or the choice delete returns at once; from the choice insert
        // onward a failure only clears success, and the remaining steps still run.
        if (!success) return success;

        // Now delete the old choices, if any
        try {
            // Choices are replaced wholesale: all stored rows for this ID are deleted and the
            // object's current list reinserted, so dropping a value from the list removes it from
            // the table.
            String STATEMENT_DELETE = "DELETE FROM extension_attribute_popup_choices WHERE extension_attribute_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, extensionAttribute.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting extension_attribute_popup_choices", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        if (!success) return success;

        // ...and finally add in the popup choices
        try {
            String STATEMENT_INSERT = "INSERT INTO extension_attribute_popup_choices(extension_attribute_id, choice) VALUES (?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, extensionAttribute.getID());
            // One batched row per entry in getPopupMenuValues, whatever the attribute type; an
            // empty list sends an empty batch.
            for (String choice : extensionAttribute.getPopupMenuValues()) {
                ps.setString(2, choice);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t) {
            jamfLog.error("Error inserting extension_attribute_popup_choices", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Now update the name in the search fields if they changed
        if (oldExtensionAttribute != null) {
            try {
                String STATEMENT_UPDATE = "UPDATE smart_computer_group_criteria SET search_field=? WHERE search_field=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error updating extension attribute in smart_computer_group_criteria", t);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }

            try {
                String STATEMENT_UPDATE = "UPDATE saved_search_criteria SET search_field=? WHERE search_field=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error updating extension attribute in saved_search_criteria", t);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }

            try {
                String STATEMENT_UPDATE = "UPDATE saved_search_display_fields SET field_name=? WHERE field_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error updating extension attribute in saved_search_display_fields", t);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }

            try {
                String STATEMENT_UPDATE = "UPDATE user_preferences SET key_pair_value=? WHERE " +
                        " key_pair_value=? AND key_pair_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                // Only preferences stored under the computerDisplayHeadings key are renamed, so
                // other preferences holding the same text are left alone.
                ps.setString(3, "computerDisplayHeadings");
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error updating extension attribute in user_preferences", t);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }


        // Both dependent caches are reloaded after every update, successful or not, so they pick
        // up the rewritten search fields.
        new AdvancedComputerSearchHelper().refresh();
        new SmartComputerGroupHelper().refresh();

        return success;
    }

    /*
    * Deletes this attribute, and all associated computer values
    */
    @Override
    protected boolean delete(ComputerExtensionAttribute extensionAttribute) {

        // Get a copy that is in the database to find out what the old name was
        ComputerExtensionAttribute oldExtensionAttribute = read(extensionAttribute.getID());

        // The stored copy was read before any delete, since read returns null once the
        // extension_attributes row is gone, and its name drives the reference cleanup below.
        PreparedStatement ps = null;
        boolean output = false;
        // Tables are cleared in listed order, child tables before the definition row. The loop
        // stops at the first failing delete, which lastTable names in the log, and output stays
        // false.
        List<String> tables = new ArrayList<String>();
        tables.add("extension_attribute_popup_choices");
        tables.add("extension_attribute_values");
        tables.add("extension_attributes");

        String lastTable = null;
        try {
            for (String tableName : tables) {
                lastTable = tableName;
                String SQL_STRING = "DELETE FROM " + tableName + " WHERE extension_attribute_id=?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, extensionAttribute.getID());
                DataSource.execute(ps);
            }
            // The return value reflects only the table deletes; failures in the reference cleanup
            // below are logged but leave output unchanged.
            output = true;
        } catch (Exception t) {
            jamfLog.error("Error deleting from table " + lastTable, t);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Now update the search fields if the EA is deleted
        if (oldExtensionAttribute != null) {
            try {
                String STATEMENT_UPDATE = "DELETE FROM user_preferences WHERE " +
                        " key_pair_value=? AND key_pair_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, oldExtensionAttribute.getName());
                ps.setString(2, "computerDisplayHeadings");
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error deleting extension attribute in user_preferences", t);
            } finally {
                DataSource.closeStatement(ps);
            }

            try {
                // Display fields are removed only from saved searches of type Computers, leaving
                // same-named fields in other search types.
                String STATEMENT_UPDATE = "DELETE FROM saved_search_display_fields WHERE " +
                        "field_name=? AND saved_search_id IN (SELECT saved_search_id FROM saved_searches WHERE type='Computers')";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error deleting extension attribute in saved_search_display_fields", t);
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        // Reloaded as in update so that searches and groups stop offering the deleted attribute.
        new AdvancedComputerSearchHelper().refresh();
        new SmartComputerGroupHelper().refresh();

        return output;
    }


    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;

        haveLDAPComputerExtensionAttributes = false;

        try {
            // Rows are collected in local collections and assigned to the static fields only near
            // the end, so lookups made during the reload still read the previous cache.
            List<ComputerExtensionAttribute> computerExtensionAttributesTmp = new ArrayList<ComputerExtensionAttribute>();
            Map<Integer, ComputerExtensionAttribute> computerExtensionAttributesByIDTmp = new HashMap<Integer, ComputerExtensionAttribute>();
            Map<String, ComputerExtensionAttribute> computerExtensionAttributesByNameTmp = new HashMap<String, ComputerExtensionAttribute>();
            Map<String, ComputerExtensionAttribute> computerExtensionAttributesByPatchNameTmp = new HashMap<String, ComputerExtensionAttribute>();

            try {
                // Rows come back in display_name order, which becomes the order of the list
                // getComputerExtensionAttributes returns.
                String STATEMENT_SELECT_ALL = "SELECT * FROM extension_attributes ORDER BY display_name";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    ComputerExtensionAttribute cea = new ComputerExtensionAttribute(rs);
                    computerExtensionAttributesTmp.add(cea);
                    computerExtensionAttributesByIDTmp.put(cea.getID(), cea);
                    // Names are keyed in lower case, so two attributes that differ only in case
                    // share a key: the later one in display_name order replaces the earlier in
                    // this map, while both stay in the list.
                    computerExtensionAttributesByNameTmp.put(cea.getName().toLowerCase(), cea);
                    // Attributes whose patch name is null or empty stay out of the patch map;
                    // patch names are stored as they are, so that lookup is case-sensitive.
                    if (!StringUtils.isEmpty(cea.getPatchExtensionAttributeName())) {
                        computerExtensionAttributesByPatchNameTmp.put(cea.getPatchExtensionAttributeName(), cea);
                    }
                    if (cea.getType() == ComputerExtensionAttribute.TYPE_LDAP) {
                        haveLDAPComputerExtensionAttributes = true;
                    }
                }
            } catch (Exception t) {
                jamfLog.error("Error loading extension_attributes", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            // Choices are fetched with one query per attribute, for every type, after the main
            // result set is closed; a failure for one attribute is logged and the loop continues
            // with the next.
            for (ComputerExtensionAttribute cea : computerExtensionAttributesTmp) {
                try {
                    String SQL_STRING = "SELECT choice FROM extension_attribute_popup_choices WHERE extension_attribute_id=? ORDER BY choice";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, cea.getID());
                    ResultSet popupValuesResultSet = DataSource.executeQuery(ps);
                    cea.addPopupMenuValues(popupValuesResultSet);
                } catch (Exception t) {
                    jamfLog.error("Error loading extension_attribute_popup_choices", t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            }
            //success so far
            computerExtensionAttributes = computerExtensionAttributesTmp;
            computerExtensionAttributesByID = computerExtensionAttributesByIDTmp;
            computerExtensionAttributesByName = computerExtensionAttributesByNameTmp;
            computerExtensionAttributesByPatchName = computerExtensionAttributesByPatchNameTmp;
            // The base class refresh runs only after the new collections have been assigned.
            super.refresh();
        } catch (Exception e) {
            jamfLog.error(e.toString());
        } finally {
            DataSource.closeResultSet(ps, rs);
        }


        // update user recon fields for all tabs
        ReconFieldHelper.updateExtensionAttributesInReconFields(ReconFieldHelper.ReconFieldType.COMPUTER);
    }

    private static Map<String, ComputerExtensionAttribute> getComputerExtensionAttributesByName() {
        return computerExtensionAttributesByName;
    }

    /**
     * Returns the cached list itself, not a copy, or null before the first refresh; adding to or
     * removing from it changes the cache every caller sees.
     */
    public static List<ComputerExtensionAttribute> getComputerExtensionAttributes() {
        return computerExtensionAttributes;
    }

    private static Map<String, ComputerExtensionAttribute> getComputerExtensionAttributesByPatchName() {
        return computerExtensionAttributesByPatchName;
    }

    /**
     * Exact, case-sensitive lookup on the stored patch name; the map is null until refresh has
     * run, so calling this earlier throws a NullPointerException.
     */
    public static ComputerExtensionAttribute getComputerExtensionAttributesByPatchName(String name) {
        return getComputerExtensionAttributesByPatchName().get(name);
    }

    public static boolean isHaveLDAPComputerExtensionAttributes() {
        return haveLDAPComputerExtensionAttributes;
    }


    /**
     * Returns getClone copies rather than the cached objects, in display_name order. Example:
     * passing TYPE_POPUP_MENU yields copies of only the pop-up attributes. Iterating a null cache
     * throws, so refresh must have run first.
     */
    public static List<ComputerExtensionAttribute> getComputerExtensionAttributes(int type) {
        List<ComputerExtensionAttribute> attributes = new ArrayList<ComputerExtensionAttribute>();

        for (ComputerExtensionAttribute attribute : getComputerExtensionAttributes()) {
            if (attribute.getType() == type) {
                attributes.add(attribute.getClone());
            }
        }

        return attributes;
    }

    /**
     * Unlike the filtered variant, this checks for a null cache and returns an empty list before
     * the first refresh.
     */
    public static List<ComputerExtensionAttribute> getCloneOfComputerExtensionAttributes() {
        List<ComputerExtensionAttribute> clones = new ArrayList<ComputerExtensionAttribute>();

        if (computerExtensionAttributes != null) {
            for (ComputerExtensionAttribute original : computerExtensionAttributes) {
                clones.add(original.getClone());
            }
        }

        return clones;
    }


    private static Map<Integer, ComputerExtensionAttribute> getComputerExtensionAttributesByID() {
        return computerExtensionAttributesByID;
    }

    /**
     * Needs refresh to have run, since the ID map is null until then; an unknown ID returns null.
     */
    public static ComputerExtensionAttribute getComputerExtensionAttributeByID(int id) {
        return getComputerExtensionAttributesByID().get(id);
    }

    /**
     * A string that is not a decimal int, including null, falls back to -1: "12" looks up ID 12,
     * while "abc" looks up ID -1.
     */
    public static ComputerExtensionAttribute getComputerExtensionAttributeByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException nfe) {
        }

        return getComputerExtensionAttributeByID(id);
    }


    /**
     * The argument is lower-cased to match the map keys, so "Battery Health" and "battery health"
     * find the same attribute; a null name throws.
     */
    public static ComputerExtensionAttribute getComputerExtensionAttributeByName(String name) {
        return getComputerExtensionAttributesByName().get(name.toLowerCase());
    }


    public static InputField.SelectOptions getDataTypeOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(ComputerExtensionAttribute.DATA_TYPE_STRING, "String");
        options.addOption(ComputerExtensionAttribute.DATA_TYPE_INTEGER, "Integer");
        options.addOption(ComputerExtensionAttribute.DATA_TYPE_DATE, "Date (YYYY-MM-DD hh:mm:ss)");

        return options;
    }


    public static InputField.SelectOptions getInputTypeOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(ComputerExtensionAttribute.TYPE_TEXT, "Text Field");
        options.addOption(ComputerExtensionAttribute.TYPE_POPUP_MENU, "Pop–up Menu");
        options.addOption(ComputerExtensionAttribute.TYPE_SCRIPT, "Script");
        // The LDAP mapping type is offered only when an LDAP server is configured and inventory
        // submissions update LDAP information; otherwise the form lists three input types.
        if (LDAPServerHelper.haveLDAPServersConfigured() && ComputerInventoryCollectionHelper.getComputerInventoryCollection().isUpdateLDAPInfoOnComputerInventorySubmissions()) {
            options.addOption(ComputerExtensionAttribute.TYPE_LDAP, "LDAP Attribute Mapping");
        }

        return options;
    }

    public static InputField.SelectOptions getWindowsScriptTypeOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(ComputerExtensionAttribute.WINDOWS_SCRIPT_TYPE_VB);
        options.addOption(ComputerExtensionAttribute.WINDOWS_SCRIPT_TYPE_BATCH);
        options.addOption(ComputerExtensionAttribute.WINDOWS_SCRIPT_TYPE_POWERSHELL);

        return options;
    }


    public static InputField.SelectOptions getDisplayLocationOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(ComputerExtensionAttribute.DISPLAY_SECTION_COMPUTER);
        options.addOption(ComputerExtensionAttribute.DISPLAY_SECTION_HARDWARE);
        options.addOption(ComputerExtensionAttribute.DISPLAY_SECTION_OS);
        options.addOption(ComputerExtensionAttribute.DISPLAY_SECTION_LOCATION);
        options.addOption(ComputerExtensionAttribute.DISPLAY_SECTION_PURCHASING);
        options.addOption(ComputerExtensionAttribute.DISPLAY_SECTION_EXTENSION_ATTRIBUTES);

        return options;
    }

    public static InputField.SelectOptions getReconDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(ComputerExtensionAttribute.DISPLAY_RECON_TAB_COMPUTER);
        options.addOption(ComputerExtensionAttribute.DISPLAY_RECON_TAB_LOCATION);
        options.addOption(ComputerExtensionAttribute.DISPLAY_RECON_TAB_PURCHASING);
        options.addOption(ComputerExtensionAttribute.DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES);
        return options;
    }


    /**
     * Always returns a new attribute; if parsing fails it holds only what the no-argument
     * constructor set.
     */
    public static ComputerExtensionAttribute createFromXML(InputStream stream) {
        ComputerExtensionAttribute cea = new ComputerExtensionAttribute();
        createFromXML(stream, cea);
        return cea;
    }

    /**
     * Fills cea from children of the root element, and an absent element leaves its field
     * untouched. Parse and read errors are logged at debug level and not rethrown, so a failed
     * import looks to the caller like a document with no recognised elements.
     */
    public static void createFromXML(InputStream stream, ComputerExtensionAttribute cea) {
        Document doc;
        SAXBuilder builder;
        try {
            builder = new SAXBuilder();
            // Do not resolve external entities or DTDs from the uploaded document
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = builder.build(stream);
            // Every successful import is typed as a script; this runs only after the document has
            // parsed, so on a parse error the type is left as it was.
            cea.setType(ComputerExtensionAttribute.TYPE_SCRIPT);
            Element root = doc.getRootElement();
            // Element names are matched exactly and only as direct children of the root; getValue
            // returns the element's text content, including the text of any nested elements.
            if (root.getChild("displayName") != null) {
                cea.setName(root.getChild("displayName").getValue());
            }
            if (root.getChild("displayInCategory") != null) {
                cea.setTemplateCategory(root.getChild("displayInCategory").getValue());
            }
            if (root.getChild("description") != null) {
                cea.setDescription(root.getChild("description").getValue());
            }
            if (root.getChild("dataType") != null) {
                // dataType is passed as the raw text, leaving its conversion to the setter.
                cea.setDataType(root.getChild("dataType").getValue());
            }
            if (root.getChild("scriptContentsMac") != null) {
                cea.setScriptContentsMac(root.getChild("scriptContentsMac").getValue());
            }
            if (root.getChild("scriptTypeWindows") != null) {
                cea.setScriptTypeWindows(root.getChild("scriptTypeWindows").getValue());
            }
            if (root.getChild("scriptContentsWindows") != null) {
                cea.setScriptContentsWindows(root.getChild("scriptContentsWindows").getValue());
            }
        } catch (JDOMException e) {
            jamfLog.debug("JDOMException: ", e);
        } catch (IOException e) {
            jamfLog.debug("IOException: ", e);
        }
    }

    /**
     * Calculates frequency distribution metric for each field.
     *
     * @return List of FreqWrapper
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Collects five groupings over extension_attributes: data type, type, prompt section,
        // display section and platform. Each of the first three queries catches its own errors, so
        // a failure there is logged and the later groupings still run.
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Get data type frequency
        try {
            String get_frequency_statement = "SELECT COUNT(*) as cnt,data_type as metricType from extension_attributes GROUP BY data_type";
            ps = DataSource.prepareStatementForExecuteQuery(get_frequency_statement);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Each grouped row becomes one FreqWrapper holding a label and its count. Example:
                // three attributes sharing one data_type code give a single entry with that code's
                // CEADataType label and count 3.
                metrics.add(new FreqWrapper(
                        getParentObject().getClass().getSimpleName(),
                        ComputerExtensionAttribute.CEADataType.fromValueToString(rs.getInt("metricType")),
                        rs.getInt("cnt")));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Get type frequency
        try {
            String get_frequency_statement = "SELECT COUNT(*) as cnt,type as metricType from extension_attributes GROUP BY type";
            ps = DataSource.prepareStatementForExecuteQuery(get_frequency_statement);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                metrics.add(new FreqWrapper(
                        getParentObject().getClass().getSimpleName(),
                        ComputerExtensionAttribute.CEAType.fromValueToString(rs.getInt("metricType")),
                        rs.getInt("cnt")));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Get prompt in section frequency
        try {
            String get_frequency_statement = "SELECT COUNT(*) as cnt,prompt_in_section as metricType from extension_attributes GROUP BY prompt_in_section";
            ps = DataSource.prepareStatementForExecuteQuery(get_frequency_statement);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // prompt_in_section is read as a string and converted through CEAPrompt, unlike
                // the numeric codes grouped above.
                metrics.add(new FreqWrapper(
                        getParentObject().getClass().getSimpleName(),
                        ComputerExtensionAttribute.CEAPrompt.fromValueToString(rs.getString("metricType")),
                        rs.getInt("cnt")));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Get display in section frequency
        String statment = "SELECT COUNT(*) as cnt,display_in_section as metricType from extension_attributes GROUP BY display_in_section";
        // Display section and platform counts go through the inherited builder, which receives the
        // SQL with the same cnt and metricType aliases as the queries above.
        metrics.addAll(buildFrequencyDistributionList(statment));
        // Get platform frequency
        statment = "SELECT COUNT(*) as cnt,platform as metricType from extension_attributes GROUP BY platform";
        metrics.addAll(buildFrequencyDistributionList(statment));

        return metrics;
    }

}
