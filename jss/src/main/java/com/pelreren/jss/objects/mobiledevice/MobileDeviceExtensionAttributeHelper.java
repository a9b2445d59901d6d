/*
 * Stores mobile device extension attribute definitions in the database and mirrors them in static
 * in-memory caches. create inserts an empty row to get a new id and then hands off to update.
 * update writes the columns, replaces the pop-up choices, and renames references to the old name
 * in group criteria, saved searches and user preferences. delete removes the attribute's rows and
 * cleans up references. refresh rebuilds the cached list and maps that the static getters read, so
 * those getters need refresh to have run at least once.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * refresh reads the inventory collection settings from MobileDeviceInventoryCollectionHelper to
 * decide the LDAP flag.
 */
@DependsOn(MobileDeviceInventoryCollectionHelper.class)
public class MobileDeviceExtensionAttributeHelper extends CRUDHelper<MobileDeviceExtensionAttribute>
{

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceExtensionAttributeHelper.class);
    /**
     * Cached list in display_name order, as loaded by refresh. It is replaced as a whole, never
     * edited in place.
     */
    private static List<MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributes = null;
    /**
     * Keyed by attribute id and built from the same objects as the list, so a lookup here and a
     * list entry are the same instance.
     */
    private static Map<Integer, MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesByID = null;
    /**
     * Keyed by the lower-cased name, which makes lookups by name case-insensitive; if two names
     * differ only in case, the row loaded later wins.
     */
    private static Map<String, MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesByName = null;


    /**
     * True only when some cached attribute is of LDAP type and the inventory collection setting to
     * update LDAP info on mobile device submissions is on. Computed during refresh.
     */
    private static boolean haveLDAPMobileDeviceExtensionAttributes = false;

    public MobileDeviceExtensionAttributeHelper()
    {
        super(new MobileDeviceExtensionAttribute());
    }

    @Override
    @SuppressWarnings("CallToThreadDumpStack")
    protected boolean create(MobileDeviceExtensionAttribute extensionAttribute)
    {
        PreparedStatement ps = null;

        try
        {
            // Inserts a row that holds only column defaults, so the database assigns the id. Every
            // real column is filled in afterwards by update.
            String STATEMENT_INSERT = "INSERT INTO mobile_device_extension_attributes () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The id must be set on the object before update runs, because update's WHERE clauses
            // and the pop-up choice rows all key on it.
            extensionAttribute.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // update also reads the just-inserted row as the "old" version and rewrites references
            // from its default name to the new one.
            if (!update(extensionAttribute))
            {
                return false;
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error inserting extension_attributes", t);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    @SuppressWarnings("CallToThreadDumpStack")
    protected MobileDeviceExtensionAttribute read(int id)
    {
        // Stays null when no row matches the id, and callers receive that null.
        MobileDeviceExtensionAttribute extensionAttribute = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String SQL_STRING = "SELECT * FROM mobile_device_extension_attributes " +
                    "WHERE mobile_device_extension_attribute_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                extensionAttribute = new MobileDeviceExtensionAttribute(rs);
            }

            // The first result set is closed before ps and rs are reused for the pop-up query.
            DataSource.closeResultSet(ps, rs);

            // Pop-up choices are loaded only for pop-up menu attributes; other types come back
            // without them, unlike in refresh, which loads choices for every type.
            if (extensionAttribute != null && extensionAttribute.getType() == MobileDeviceExtensionAttribute.TYPE_POPUP_MENU)
            {
                SQL_STRING = "SELECT choice FROM mobile_device_extension_attribute_popup_choices " +
                        "WHERE mobile_device_extension_attribute_id=? ORDER BY choice";

                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);

                extensionAttribute.addPopupMenuValues(rs);
                DataSource.closeResultSet(ps, rs);

            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error reading mobile_device_extension_attributes", t);
            // On a failure partway through, whatever was built so far is returned: null, or an
            // attribute without its pop-up choices.
            return extensionAttribute;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return extensionAttribute;
    }


    @Override
    @SuppressWarnings("CallToThreadDumpStack")
    protected boolean update(MobileDeviceExtensionAttribute extensionAttribute)
    {
        PreparedStatement ps = null;
        boolean success = true;
        // The stored version is read before any write so that its old name is still known when
        // references are renamed below; it is null when no row exists.
        MobileDeviceExtensionAttribute oldExtensionAttribute = read(extensionAttribute.getID());

        try
        {
            String STATEMENT_UPDATE = "UPDATE mobile_device_extension_attributes SET " +
                    "display_name=?, " +
                    "description=?, " +
                    "type=?, " +
                    "display_in_section=?," +
                    "checked=?, " +
                    "data_type=?, " +
                    "ldap_attribute_mapping=? " +
                    "WHERE mobile_device_extension_attribute_id=?";


            // Column order matches the placeholders: name maps to display_name and the checked
            // flag is stored as an int.
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, extensionAttribute.getName());
            ps.setString(2, extensionAttribute.getDescription());
            ps.setInt(3, extensionAttribute.getType());
            ps.setString(4, extensionAttribute.getDisplayInSection());
            ps.setInt(5, extensionAttribute.getCheckedInt());
            ps.setInt(6, extensionAttribute.getDataType());
            ps.setString(7, extensionAttribute.getLDAPAttributeMapping());
            ps.setInt(8, extensionAttribute.getID());
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("Error updating extension_attributes", t);
            // A failure here or in the delete below stops update at once with false, before
            // choices or references are touched.
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        /////////
        // Insert into mobile_device_extension_attribute_popup_choices
        /////////

        try
        {
            String STATEMENT_DELETE = "DELETE FROM mobile_device_extension_attribute_popup_choices WHERE mobile_device_extension_attribute_id=?";
            // Choices are replaced wholesale: every existing row for this id is deleted and the
            // current list is re-inserted, whatever the attribute type.
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, extensionAttribute.getID());
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting mobile_device_extension_attribute_popup_choices", t);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }



        try
        {
            String STATEMENT_INSERT = "INSERT INTO mobile_device_extension_attribute_popup_choices" +
                    "(mobile_device_extension_attribute_id, choice) VALUES " +
                    "(?, ?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            // Parameter 1 is set only once; JDBC keeps a parameter's value across addBatch calls,
            // so each batched row reuses this id with a new choice.
            ps.setInt(1, extensionAttribute.getID());


            // With an empty choice list no rows are batched, so the attribute ends with no
            // choices.
            for (String choice : extensionAttribute.getPopupMenuValues())
            {
                ps.setString(2, choice);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("Error inserting mobile_device_extension_attribute_popup_choices", t);
            // From here on, failures are logged and recorded in success but do not stop the
            // remaining steps.
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        /**
         * Update smart_mobile_device_group_criteria
         */

        if (oldExtensionAttribute != null)
        {
            try
            {
                // Renames criteria whose search_field exactly equals the old name; if the name did
                // not change, this rewrites rows with the same value.
                String STATEMENT_UPDATE = "UPDATE smart_mobile_device_group_criteria SET search_field=? WHERE search_field=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating extension attribute in smart_mobile_device_group_criteria", t);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }


            /**
             * Update saved_search_criteria
             */

            try
            {
                // Same exact-match rename for saved search criteria, which refer to the attribute
                // by name rather than by id.
                String STATEMENT_UPDATE = "UPDATE saved_search_criteria SET search_field=? WHERE search_field=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating extension attribute in saved_search_criteria", t);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            /**
             * Update saved_search_display_fields
             */
            try
            {
                // Display columns of saved searches are stored by field name, so they are renamed
                // too.
                String STATEMENT_UPDATE = "UPDATE saved_search_display_fields SET field_name=? WHERE field_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating extension attribute in saved_search_display_fields", t);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            /**
             * Update user_preferences's selected columns
             */
            try
            {
                // Only preferences whose key_pair_name is mobileDeviceDisplayHeadings are touched,
                // so other preferences holding the same text stay as they are.
                String STATEMENT_UPDATE = "UPDATE user_preferences SET key_pair_value=? WHERE key_pair_value=? AND key_pair_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, extensionAttribute.getName());
                ps.setString(2, oldExtensionAttribute.getName());
                ps.setString(3, "mobileDeviceDisplayHeadings");
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating extension attribute in user_preferences", t);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

        }


        // The search and smart group helpers are refreshed so they pick up the new name; this runs
        // even when earlier steps failed.
        new AdvancedMobileDeviceSearchHelper().refresh();
        new SmartMobileDeviceGroupHelper().refresh();
        return success;
    }

    @Override
    @SuppressWarnings("CallToThreadDumpStack")
    protected boolean delete(MobileDeviceExtensionAttribute extensionAttribute)
    {
        // Read before deleting, since the name is needed afterwards to clean up preferences and
        // display fields.
        MobileDeviceExtensionAttribute oldExtensionAttribute = read(extensionAttribute.getID());
        PreparedStatement ps = null;
        boolean output = false;

        // Dependent rows (pop-up choices, then per-device values) are deleted before the attribute
        // row itself.
        List<String> tables = new ArrayList<String>();
        tables.add("mobile_device_extension_attribute_popup_choices");
        tables.add("mobile_device_extension_attribute_values");
        tables.add("mobile_device_extension_attributes");
        String lastTable = null;

        try
        {
            for (String tableName : tables)
            {
                // Recorded before each delete so that the log names the table whose delete failed;
                // the loop stops at the first failure.
                lastTable = tableName;
                String SQL_STRING = "DELETE FROM " + tableName + " " +
                        "WHERE mobile_device_extension_attribute_id=?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, extensionAttribute.getID());
                DataSource.execute(ps);
            }
            // output is true only when all three deletes ran; the cleanup steps below log errors
            // but never change the return value.
            output = true;
        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting from table " + lastTable, t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        /**
         * Update user_preferences's selected columns
         */
        if (oldExtensionAttribute != null)
        {
            try
            {
                // Removes the attribute from users' chosen mobile device columns, matched by its
                // old name.
                String STATEMENT_UPDATE = "DELETE FROM user_preferences WHERE key_pair_value=? AND key_pair_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, oldExtensionAttribute.getName());
                ps.setString(2, "mobileDeviceDisplayHeadings");
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error deleting extension attribute in user_preferences", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            try
            {
                // Only display fields of saved searches of type 'Mobile Devices' are removed, so a
                // same-named field in another kind of search is kept.
                String STATEMENT_UPDATE = "DELETE FROM saved_search_display_fields WHERE field_name=? AND " +
                        "saved_search_id IN (SELECT saved_search_id FROM saved_searches WHERE type='Mobile Devices')";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(1, oldExtensionAttribute.getName());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error deleting extension attribute in saved_search_display_fields", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

        }

        // Runs whether or not the deletes succeeded.
        new AdvancedMobileDeviceSearchHelper().refresh();
        new SmartMobileDeviceGroupHelper().refresh();
        return output;
    }

    @Override
    @SuppressWarnings("CallToThreadDumpStack")
    public void refresh()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Reset first, so the flag reflects only the attributes loaded in this pass.
        haveLDAPMobileDeviceExtensionAttributes = false;
        try
        {
            // Everything is built into local collections and only assigned to the static fields at
            // the end, so readers never see a collection while it is being filled.
            List<MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesTmp = new ArrayList<MobileDeviceExtensionAttribute>();
            Map<Integer, MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesByIDTmp = new HashMap<Integer, MobileDeviceExtensionAttribute>();
            Map<String, MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributesByNameTmp = new HashMap<String, MobileDeviceExtensionAttribute>();

            try
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_extension_attributes ORDER BY display_name";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    MobileDeviceExtensionAttribute cea = new MobileDeviceExtensionAttribute(rs);
                    mobileDeviceExtensionAttributesTmp.add(cea);
                    mobileDeviceExtensionAttributesByIDTmp.put(cea.getID(), cea);
                    // Example: "Asset Tag" is stored under "asset tag", so
                    // getMobileDeviceExtensionAttributeByName("ASSET TAG") finds it.
                    mobileDeviceExtensionAttributesByNameTmp.put(cea.getName().toLowerCase(), cea);

                    if (cea.getType() == MobileDeviceExtensionAttribute.TYPE_LDAP && MobileDeviceInventoryCollectionHelper.getInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions())
                    {
                        haveLDAPMobileDeviceExtensionAttributes = true;
                    }
                }
            }
            catch (Exception t)
            {
                // If loading fails partway, the rows read so far are still processed below and
                // installed as the new cache.
                jamfLog.error("Error loading extension_attributes", t);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }

            /////////
            // Load mobile_device_extension_attribute_popup_choices
            /////////

            for (MobileDeviceExtensionAttribute cea : mobileDeviceExtensionAttributesTmp)
            {
                // One query per attribute. A failure for one attribute is logged and the loop
                // moves on, leaving that attribute without choices.
                try
                {
                    String SQL_STRING = "SELECT choice FROM mobile_device_extension_attribute_popup_choices " +
                            "WHERE mobile_device_extension_attribute_id=? ORDER BY choice";

                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, cea.getID());

                    ResultSet popupValuesResultSet = DataSource.executeQuery(ps);

                    cea.addPopupMenuValues(popupValuesResultSet);
                }
                catch (Exception t)
                {
                    jamfLog.error("Error loading mobile_device_extension_attribute_popup_choices", t);
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }
            }

            // The three fields are assigned one after another, not as one atomic step.
            mobileDeviceExtensionAttributes = mobileDeviceExtensionAttributesTmp;
            mobileDeviceExtensionAttributesByID = mobileDeviceExtensionAttributesByIDTmp;
            mobileDeviceExtensionAttributesByName = mobileDeviceExtensionAttributesByNameTmp;
            // The superclass refresh runs only after the new caches are in place.
            super.refresh();
        }
        catch (Exception e)
        {
            jamfLog.error(e.toString());
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Recon fields are synced with the mobile device extension attributes even when loading
        // above failed.
        ReconFieldHelper.updateExtensionAttributesInReconFields(ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);

    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No frequency distribution is produced for extension attributes; callers get null, not an
        // empty list.
        return null;
    }


    private static Map<String, MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributesByName()
    {
        // Returns the live cached map, which is why it stays private.
        return mobileDeviceExtensionAttributesByName;
    }


    public static List<MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributes()
    {
        // Returns the cached list itself, not a copy, so changes to it affect every reader; before
        // the first refresh it is null.
        return mobileDeviceExtensionAttributes;
    }

    public static boolean isHaveLDAPMobileDeviceExtensionAttributes()
    {
        return haveLDAPMobileDeviceExtensionAttributes;
    }

    public static List<MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributes(int type)
    {
        // Filters the cached list by type and returns copies made by getClone, so callers can
        // change the results without touching the cache. It iterates the cached list directly, so
        // refresh must already have run.
        List<MobileDeviceExtensionAttribute> attributes = new ArrayList<MobileDeviceExtensionAttribute>();
        for (MobileDeviceExtensionAttribute attribute : getMobileDeviceExtensionAttributes())
        {
            if (attribute.getType() == type)
            {
                attributes.add(attribute.getClone());
            }
        }
        return attributes;
    }

    public static List<MobileDeviceExtensionAttribute> getCloneOfMobileDeviceExtensionAttributes()
    {
        // Unlike the typed variant, this one treats a cache not yet loaded as empty and returns an
        // empty list.
        List<MobileDeviceExtensionAttribute> clones = new ArrayList<MobileDeviceExtensionAttribute>();
        if (mobileDeviceExtensionAttributes != null)
        {
            for (MobileDeviceExtensionAttribute original : mobileDeviceExtensionAttributes)
            {
                clones.add(original.getClone());
            }
        }

        return clones;
    }

    private static Map<Integer, MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributesByID()
    {
        return mobileDeviceExtensionAttributesByID;
    }

    public static MobileDeviceExtensionAttribute getMobileDeviceExtensionAttributeByID(int id)
    {
        // Returns the cached instance itself, or null when no attribute has that id.
        return getMobileDeviceExtensionAttributesByID().get(id);
    }

    public static MobileDeviceExtensionAttribute getMobileDeviceExtensionAttributeByID(String StringID)
    {
        // Non-numeric input, for example "abc", makes parseInt throw; the exception is swallowed
        // and the lookup uses the key -1.
        int id = -1;
        try
        {
            id = Integer.parseInt(StringID);
        }
        catch (NumberFormatException e)
        {
        }
        return getMobileDeviceExtensionAttributeByID(id);
    }

    public static MobileDeviceExtensionAttribute getMobileDeviceExtensionAttributeByName(String name)
    {
        // The name is lower-cased to match how refresh keys the map, so the lookup ignores case.
        return getMobileDeviceExtensionAttributesByName().get(name.toLowerCase());
    }


    public static InputField.SelectOptions getDataTypeOptions()
    {
        // The keys are the data type constants stored in the data_type column; the labels are what
        // the form shows.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceExtensionAttribute.DATA_TYPE_STRING, "String");
        options.addOption(MobileDeviceExtensionAttribute.DATA_TYPE_INTEGER, "Integer");
        options.addOption(MobileDeviceExtensionAttribute.DATA_TYPE_DATE, "Date (YYYY-MM-DD hh:mm:ss)");
        return options;
    }

    public static InputField.SelectOptions getInputTypeOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // Text and pop-up menu input types are always offered.
        options.addOption(MobileDeviceExtensionAttribute.TYPE_TEXT, "Text Field");
        options.addOption(MobileDeviceExtensionAttribute.TYPE_POPUP_MENU, "Pop–up Menu");

        // The LDAP mapping type is offered only when at least one LDAP server is configured.
        if (LDAPServerHelper.haveLDAPServersConfigured())
        {
            options.addOption(MobileDeviceExtensionAttribute.TYPE_LDAP, "LDAP Attribute Mapping");
        }

        return options;
    }

    public static InputField.SelectOptions getDisplayLocationOptions()
    {
        // Lists the inventory sections an attribute can be shown in; each section constant is
        // passed alone as its option.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_GENERAL);
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_HARDWARE);
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_LOCATION);
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_PURCHASING);
        options.addOption(MobileDeviceExtensionAttribute.DISPLAY_SECTION_EXTENSION_ATTRIBUTES);
        return options;
    }
}
