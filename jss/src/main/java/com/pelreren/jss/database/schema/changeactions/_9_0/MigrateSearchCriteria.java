/*
 * Migrates saved advanced-search and smart-group criteria rows to a newer field vocabulary by
 * running a fixed sequence of SQL updates through DataSource. The constructor fills three rename
 * maps, and process() then calls each step in a fixed order. Priorities and grouping parentheses
 * are rebuilt first, while search_field still holds the old names that the 8.x ReconField list is
 * keyed on. Then come the renames, then unit normalisation against the new names, then MAC-address
 * and extension-attribute rewrites. Each step catches its own exceptions and returns a flag, and
 * process() ANDs the flags, so one failed step does not stop the later ones.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearch;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.utils.Pair;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.Triple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A database change action whose work is driven entirely by process(). The maps it fills in the
 * constructor are read by the rename steps, so an instance must be constructed before process()
 * runs.
 */
public class MigrateSearchCriteria extends DatabaseChangeAction{

    private static final Logger jamfLog = Logger.getLogger(MigrateSearchCriteria.class);

    /**
     * Old computer field name to new field name. It is applied both to smart computer group
     * criteria and to saved searches whose type is Computers.
     */
    Map<String, String> computerSubstitutions;
    Map<String, String> deviceSubstitutions;
    /**
     * Old saved_searches.type value to new type value. updateSavedSearchCriteria filters on the
     * new values, so these renames must run before it.
     */
    Map<String, String> searchTypeSubs;

    public MigrateSearchCriteria() {
        initSubstitutions();
    }

    /**
     * Fill the substitution maps
     */
    private void initSubstitutions()
    {
        // HashMap iteration order is unspecified, so the renames are batched in no fixed order. No
        // value in either map is also a key in the same map, so no row is renamed twice and the
        // order does not change the result.
        computerSubstitutions = new HashMap<String, String>();
        deviceSubstitutions = new HashMap<String, String>();

        computerSubstitutions.put("Last Report Date", "Last Inventory Update");
        computerSubstitutions.put("Last Contact Time", "Last Check-in");
        computerSubstitutions.put("jamf Binary Version", "JAMF Binary Version");
        computerSubstitutions.put("Processor Speed", "Processor Speed MHz");
        computerSubstitutions.put("Processor Architecture", "Architecture Type");
        computerSubstitutions.put("Bus Speed", "Bus Speed MHz");
        computerSubstitutions.put("Total RAM", "Total RAM MB");
        computerSubstitutions.put("Real Name", "Full Name");
        computerSubstitutions.put("Phone", "Phone Number");
        computerSubstitutions.put("Purchased/Leased", "Purchased or Leased");
        computerSubstitutions.put("Warranty Expires", "Warranty Expiration");
        computerSubstitutions.put("Lease Expires", "Lease Expiration");
        computerSubstitutions.put("Hard Drive Size", "Drive Capacity MB");
        computerSubstitutions.put("Boot Drive Percent Full", "Boot Drive Percentage Full");
        // Two old names are folded into one new name. Both kinds of row end up with the same
        // search_field.
        computerSubstitutions.put("Boot Drive Full", "Boot Drive Percentage Full");
        computerSubstitutions.put("SMART Status", "S.M.A.R.T. Status");

        deviceSubstitutions.put("Mobile Device Display Name", "Display Name");
        deviceSubstitutions.put("Mobile Device Serial Number", "Serial Number");
        deviceSubstitutions.put("IP Address Mobile Device", "IP Address");
        deviceSubstitutions.put("Mobile Device Model", "Model");
        deviceSubstitutions.put("Mobile Device Model Identifier", "Model Identifier");
        // Three old device names (this one, "Mobile Device Model Identifier" and "Model ID") all
        // collapse into "Model Identifier".
        deviceSubstitutions.put("Mobile Device Model Details", "Model Identifier");
        deviceSubstitutions.put("Model ID", "Model Identifier");
        deviceSubstitutions.put("Device Name", "Display Name");
        deviceSubstitutions.put("Capacity", "Capacity MB");
        deviceSubstitutions.put("Available", "Available Space MB");
        deviceSubstitutions.put("Percentage", "Used Space Percentage");
        deviceSubstitutions.put("OS Version", "iOS Version");
        deviceSubstitutions.put("OS Build", "iOS Build");
        deviceSubstitutions.put("Wifi MAC Address", "Wi-Fi MAC Address");
        deviceSubstitutions.put("WiFi MAC Address", "Wi-Fi MAC Address");
        deviceSubstitutions.put("Modem Firmware", "Modem Firmware Version");
        deviceSubstitutions.put("Last Backup Time", "Last Backup");
        deviceSubstitutions.put("Real Name", "Full Name");
        deviceSubstitutions.put("Purchased/Leased", "Purchased or Leased");
        deviceSubstitutions.put("Lease Expires", "Lease Expiration");
        deviceSubstitutions.put("Warranty Expires", "Warranty Expiration");
        deviceSubstitutions.put("Passcode Present", "Passcode Status");
        deviceSubstitutions.put("Block-Level Encryption", "Block Encryption Capability");
        deviceSubstitutions.put("File-Level Encryption", "File Encryption Capability");
        deviceSubstitutions.put("Passcode Compliant", "Passcode Compliance");
        deviceSubstitutions.put("Passcode Compliant with Profile", "Passcode Compliance with Profile(s)");
        deviceSubstitutions.put("Common Name", "Certificate Name");

        // Keys are matched exactly against saved_searches.type. Both "iphones" and "mobile
        // devices" map to the same new type.
        searchTypeSubs = new HashMap<String, String>();
        searchTypeSubs.put("computers", "Computers");
        searchTypeSubs.put("iphones", "Mobile Devices");
        searchTypeSubs.put("mobile devices", "Mobile Devices");

        // Adding these after searchTypeSubs is created does not matter, because all maps are only
        // read later by process(). "Phone" and "Phone Number" map to different targets, and
        // neither target is itself a key, so neither rename feeds into the other.
        deviceSubstitutions.put("Manageable", "Managed");
        deviceSubstitutions.put("Phone", "User Phone Number");
        deviceSubstitutions.put("Phone Number", "Device Phone Number");
    }

    /**
     * Execute necessary steps to change everything.
     * @return Whether this change action has succeeded.
     */
    @Override
    public boolean process()
    {
        // Starts true and is ANDed with each step's flag. It ends false if any step reported
        // failure, but every step still runs.
        boolean success = true;

        // Must run before the renames. It looks up each search_field in the map built from the 8.x
        // ReconFields, which is keyed by the old lower-cased names. The extension-attribute
        // updates in updateOtherStuff also identify rows by priority and depend on the renumbering
        // done here.
        success &= updatePriorities();

        // Renames search_field in the smart group tables with no filter on type, since each table
        // holds only one kind of group.
        success &= updateComputerGroups();
        success &= updateMobileDeviceGroups();

        // Types are renamed before updateSavedSearchCriteria and updateSavedSearchDisplay, because
        // both of those filter saved searches by the new type names.
        success &= updateSearchTypes();

        // Criteria and display fields are renamed per search type, so a name such as "Phone" can
        // map differently for computers and for mobile devices.
        success &= updateSavedSearchCriteria();
        success &= updateSavedSearchDisplay();

        // Runs after the renames because every unit statement matches on the new field names, such
        // as "Processor Speed MHz".
        success &= updateUnits();
        // Runs last. Its extension-attribute updates match rows by (owner id, priority), which
        // updatePriorities has already renumbered.
        success &= updateOtherStuff();

        jamfLog.debug("Updated search criteria.");

        return success;
    }

    /**
     * Makes sure saved Search data with units
     * are stored in a consistent fashion.
     */
    private boolean updateUnits() {
        // Each statement casts criteria to a number with MySQL's implicit string-to-number
        // conversion. That conversion keeps only the leading numeric part, so "800 MHz"*1 becomes
        // 800. Values in a larger unit are multiplied into the column's base unit, for example
        // "2.4 GHz"*1000 becomes 2400. IGNORE turns conversion errors into warnings, so a bad row
        // does not stop the statement.
        boolean success = true;

        PreparedStatement ps = null; 
        try {
            List<String> updateCommands = new ArrayList<String>();
            // Processor Speed
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MHz%' AND search_field='Processor Speed MHz'  "); // MHz
            // The MHz statement runs first and leaves a bare number, which no longer matches
            // '%GHz%'. A GHz value never matches '%MHz%', so each row is converted at most once.
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1000)  WHERE criteria LIKE '%GHz%' AND search_field='Processor Speed MHz'  "); // GHz
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MHz%' AND search_field='Processor Speed MHz'  "); // MHz
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1000)  WHERE criteria LIKE '%GHz%' AND search_field='Processor Speed MHz'  "); // GHz
            // Bus Speed
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MHz%' AND search_field='Bus Speed MHz'  "); // MHz
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1000)  WHERE criteria LIKE '%GHz%' AND search_field='Bus Speed MHz'  "); // GHz
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MHz%' AND search_field='Bus Speed MHz'  "); // MHz
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1000)  WHERE criteria LIKE '%GHz%' AND search_field='Bus Speed MHz'  "); // GHz
            // Total Ram
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MB%' AND search_field='Total RAM MB'  "); // MB
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1024)  WHERE criteria LIKE '%GB%' AND search_field='Total RAM MB'  "); // GB
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MB%' AND search_field='Total RAM MB'  "); // MB
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1024)  WHERE criteria LIKE '%GB%' AND search_field='Total RAM MB'  "); // GB
            // Drive Capacity
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MB%' AND search_field='Drive Capacity MB'  "); // MB
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1024)  WHERE criteria LIKE '%GB%' AND search_field='Drive Capacity MB'  "); // GB
            // Terabytes go to megabytes with two factors of 1024, for example "1 TB" becomes
            // 1048576.
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1024*1024)  WHERE criteria LIKE '%TB%' AND search_field='Drive Capacity MB'  "); // TB
            // This rewrites the criteria value itself, not search_field, and applies to any field
            // holding that exact text.
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria='Boot Partitions Encrypted' WHERE criteria='Boot Partition Encrypted'  ");
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MB%' AND search_field='Drive Capacity MB'  "); // MB
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1024)  WHERE criteria LIKE '%GB%' AND search_field='Drive Capacity MB'  "); // GB
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1024*1024)  WHERE criteria LIKE '%TB%' AND search_field='Drive Capacity MB'  "); // TB
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria='Boot Partitions Encrypted' WHERE criteria='Boot Partition Encrypted'  ");
            // Life expectency
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE search_field='Life Expectancy'  ");
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1) WHERE search_field='Life Expectancy'  ");
            // iPhone
            // Capacity
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MB%' AND search_field='Capacity MB'  "); // MB
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1024)  WHERE criteria LIKE '%GB%' AND search_field='Capacity MB'  "); // GB
            updateCommands.add("UPDATE IGNORE smart_mobile_device_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MB%' AND search_field='Capacity MB'  "); // MB
            updateCommands.add("UPDATE IGNORE smart_mobile_device_group_criteria SET criteria=(criteria*1024)  WHERE criteria LIKE '%GB%' AND search_field='Capacity MB'  "); // GB
            // Available Space
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MB%' AND search_field='Available Space MB'  "); // MB
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1024)  WHERE criteria LIKE '%GB%' AND search_field='Available Space MB'  "); // GB
            updateCommands.add("UPDATE IGNORE smart_mobile_device_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%MB%' AND search_field='Available Space MB'  "); // MB
            updateCommands.add("UPDATE IGNORE smart_mobile_device_group_criteria SET criteria=(criteria*1024)  WHERE criteria LIKE '%GB%' AND search_field='Available Space MB'  "); // GB
            // Life expectancy
            updateCommands.add("UPDATE IGNORE smart_mobile_device_group_criteria SET criteria=(criteria*1)  WHERE search_field='Life Expectancy'  ");
            // Create % units
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%\\\\%' AND search_field='Boot Drive Percentage Full' ");
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%\\\\%'  AND search_field='Boot Drive Percentage Full' ");
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%\\\\%'  AND search_field='Battery Capacity' ");
            updateCommands.add("UPDATE IGNORE smart_computer_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%\\\\%'  AND search_field='Battery Capacity' ");
            updateCommands.add("UPDATE IGNORE saved_search_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%\\\\%'  AND search_field='Used Space Percentage' ");
            updateCommands.add("UPDATE IGNORE smart_mobile_device_group_criteria SET criteria=(criteria*1)  WHERE criteria LIKE '%\\\\%'  AND search_field='Used Space Percentage' ");

            // The statements run in list order. The first exception jumps to the catch and skips
            // the rest, so the order above also sets how far a partial run gets.
            for (String updateCommand : updateCommands)
            {
                ps = DataSource.prepareStatementForExecute(updateCommand);
                DataSource.execute(ps);
            }
        } catch (Exception e) {
            // One failed statement marks the whole unit step as failed. Statements that already
            // ran are not undone by this code.
            success = false;
            jamfLog.error("Error migrating search units", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * IMPORTANT: be cautious with the contents of these ReconFields. Make sure not to save them to the database
     * as it could result in corruption.
     * @return Map from ReconField.getName().toLowerCase() to the ReconField
     */
    private Map<String, ReconField> getReconFieldMap() {
        // Keys are lower-cased names so that lookups in updatePriorities ignore case, for example
        // "Total RAM" and "total ram" both find the same field. If two fields share a lower-cased
        // name, the later one wins.
        Map<String, ReconField> map = new HashMap<String, ReconField>();

        for (ReconField rf : ReconFieldHelper.get8XReconFields())
        {
            map.put(rf.getName().toLowerCase(), rf);
        }

        return map;
    }

    /**
     * Updates priority by category. Will group all contiguous criteria from the same category together
     * and set them with a closing and opening paren. In doing so it should maintain operator precedence
     * properly.
     */
    public boolean updatePriorities()
    {
        boolean success = true;

        // Holds the old 8.x field definitions. Only copies taken from it are changed below, so the
        // shared entries are never mutated.
        Map<String, ReconField> oldReconFields = getReconFieldMap();

        List<Integer> ids = new ArrayList<Integer>();
        // Each triple is (table, owner id column, row id column). The same loop handles saved
        // searches and both smart group kinds.
        List<Triple<String, String, String>> tableInformation = new ArrayList<Triple<String, String, String>>();
        tableInformation.add(new Triple<String, String, String>("saved_search_criteria", "saved_search_id", "saved_search_criteria_id"));
        tableInformation.add(new Triple<String, String, String>("smart_computer_group_criteria", "computer_group_id", "smart_computer_group_criteria_id"));
        tableInformation.add(new Triple<String, String, String>("smart_mobile_device_group_criteria", "mobile_device_group_id", "smart_mobile_device_group_criteria_id"));

        for (Triple<String, String, String> tableInfo : tableInformation)
        {
            PreparedStatement ps = null;
            ResultSet rs = null;

            try
            {
                // Reset for each table so that ids from one table are never used against the next.
                // If the SELECT fails, the list stays empty and that table is skipped.
                ids = new ArrayList<Integer>();
                // Table and column names come only from the fixed triples above, so they are
                // concatenated in. The id is bound as a parameter.
                String SQL_STRING = "SELECT DISTINCT("+tableInfo.second+") FROM "+tableInfo.first;
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    ids.add(rs.getInt(1));
                }
            }catch (Throwable t)
            {
                jamfLog.error("Error selecting IDs: ", t);
            }
            finally {
                DataSource.closeResultSet(ps, rs);
            }

            // Each owner, whether a saved search or a group, is processed on its own. An error in
            // one owner's read or write is logged and the loop moves on, and it does not change
            // the returned flag.
            for (int id : ids)
            {
                List<ReconField> criteria = new ArrayList<ReconField>();

                try{
                    // Ordering by the current priority gives the stable sort below the original
                    // order within each category.
                    String SQL_STRING = "SELECT * FROM "+tableInfo.first+" WHERE "+tableInfo.second+"=? ORDER BY priority";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, id);
                    rs = DataSource.executeQuery(ps);

                    while (rs.next())
                    {
                        // Get results for criterion
                        String fieldName = rs.getString("search_field");
                        ReconField reconField;
                        // Extension-attribute fields are not in the 8.x list. They get a synthetic
                        // ReconField whose category "Extension Attributes" has its own rank in
                        // CompareName.
                        if (fieldName.startsWith("ExtensionAttribute:")) {
                            reconField = new ReconField();
                            reconField.setName(fieldName);
                            reconField.setCategory("Extension Attributes");
                        }
                        else {
                            reconField = oldReconFields.get(fieldName.toLowerCase());
                            if (reconField != null) {
                                // A copy is taken so that setting criteria, parens and index does
                                // not change the entry held in oldReconFields.
                                reconField = reconField.getCopy();
                            }
                        }

                        // Rows whose field is unknown are left out of the list. They receive no
                        // UPDATE, so they keep their old priority and paren values.
                        if (reconField == null) {
                            jamfLog.warn("Could not find ReconField for ComputerGroup: " + fieldName);
                            continue;
                        }

                        reconField.setSearchType(rs.getString("search_type"));
                        reconField.setCriteria(rs.getString("criteria"));
                        reconField.setAndOr(rs.getString("and_or"));

                        // Remembers the row's primary key so the UPDATE below can target this
                        // exact row after sorting.
                        reconField.setIndex(rs.getInt(tableInfo.third));

                        criteria.add(reconField);
                    }
                } catch (Throwable t) {
                    jamfLog.error("Error selecting IDs: ", t);
                }
                finally {
                    DataSource.closeResultSet(ps, rs);
                }

                //Sort by category
                criteria = sortByCategory(criteria);

                // Collections.sort is stable, so rows keep their priority order within a category.
                // For example, categories [Hardware, Computer, Hardware] become [Computer,
                // Hardware, Hardware]. The loop then gives Computer an opening and a closing
                // paren, the first Hardware an opening paren and the second Hardware a closing
                // paren.
                ReconField previous = null;
                for (int i = 0; i < criteria.size(); i++)
                {
                    ReconField rf = criteria.get(i);
                    if (previous == null) { //first one
                        rf.setOpeningParen(true);
                    }
                    else {
                        // A change in category closes the previous group and opens a new one. Each
                        // run of equal categories therefore becomes one parenthesised group.
                        if (!previous.getCategory().equals(rf.getCategory())) {
                            //Changed categories
                            previous.setClosingParen(true);
                            rf.setOpeningParen(true);
                        }
                    }
                    previous = rf;
                }
                // Closes the last group. On an empty list previous stays null and nothing is set.
                if (previous != null) { previous.setClosingParen(true); } //last one

                ps = null;
                try{
                    // Priorities are rewritten as 0..n-1 in the sorted order, and opening_paren
                    // and closing_paren are stored as 1 or 0.
                    String SQL_STRING = "UPDATE "+tableInfo.first+" SET priority = ?, opening_paren=?, closing_paren=? WHERE "+tableInfo.third+"=?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);

                    for (int i = 0; i < criteria.size(); i++)
                    {
                        ReconField rf = criteria.get(i);
                        // The new priority is the position in the sorted list, not the old
                        // priority value.
                        ps.setInt(1, i);
                        ps.setInt(2, rf.isOpeningParen() ? 1 : 0);
                        ps.setInt(3, rf.isClosingParen() ? 1 : 0);
                        ps.setInt(4, rf.getIndex());
                        ps.addBatch();
                    }
                    DataSource.executeBatch(ps);
                } catch (Throwable t) {
                    jamfLog.error("Error updating priorities:", t);
                }
                finally {
                    DataSource.closeStatement(ps);
                }
            }
        }

        return success;
    }

    /**
     * Loads the display section of an extension attribute.
     * @param id extension attribute id
     * @return the display section, or null if not found
     */
    public static String getExtensionAttributeDisplay(int id)
    {
        // Returns display_in_section from the first matching row. It returns null when no row
        // matches, and also when an exception occurs, in which case the exception is logged.
        String output = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Load by ID
            String STATEMENT_SELECT_BY_ID = "SELECT display_in_section FROM extension_attributes WHERE extension_attribute_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                output = rs.getString("display_in_section");
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }

    /**
     * Link categories to extension attribute display categories
     */
    public static Map<String, String> getExtensionAttributionToCategoryMap() {
        // A new map is built on each call. Keys are display-section names and values are the
        // category names ranked in CompareName.
        Map<String, String> map = new HashMap<String, String>();

        map.put("General", "Computer");
        map.put("User and Location", "Location");
        map.put("Hardware", "Hardware");
        map.put("Operating System", "OS Configuration");
        map.put("Purchasing", "Purchasing");
        map.put("Extension Attributes", "Extension Attributes");

        return map;
    }

    public String getCategoryForExtensionAttribute(String attributionName) {
        String category = getExtensionAttributionToCategoryMap().get(attributionName);
        // Names without a mapping pass through unchanged. For example, "General" becomes
        // "Computer", "Hardware" stays "Hardware", and "Custom" stays "Custom".
        return category != null ? category : attributionName;
    }

    /**
     * Compare 2 recon field categories
     */
    public static Comparator<ReconField> CompareName = new Comparator<ReconField>(){

        @Override
        public int compare(ReconField element1, ReconField element2) {
            //1 in map means the one that appears first

            //provide an ordering array for the categories
            Map<String, Integer> categoryPriorities = new HashMap<String, Integer>();
            //To create an order of category:
            categoryPriorities.put("Computer", 1);
            // Computer and IPhones share rank 1, so in a mixed list their relative order comes
            // only from the stable sort.
            categoryPriorities.put("IPhones", 1);
            categoryPriorities.put("Mobile Device Details", 2);
            categoryPriorities.put("Location", 3);
            categoryPriorities.put("Hardware", 4);
            categoryPriorities.put("Storage", 5);
            categoryPriorities.put("OS Configuration", 6);
            categoryPriorities.put("Software", 7);
            categoryPriorities.put("Purchasing", 8);
            categoryPriorities.put("Receipts", 9);
            categoryPriorities.put("Extension Attributes", 10);
            categoryPriorities.put("Apps", 11);
            categoryPriorities.put("Security", 12);
            categoryPriorities.put("Network", 13);
            categoryPriorities.put("Certificates", 14);
            categoryPriorities.put("Configuration Profiles", 15);
            categoryPriorities.put("Provisioning Profiles", 16);
            categoryPriorities.put("Assets", 17);
            categoryPriorities.put("Peripheral", 18);
            categoryPriorities.put("Peripheral Purchasing", 19);
            categoryPriorities.put("Licensed Software", 20);
            categoryPriorities.put("Software Licenses", 21);
            categoryPriorities.put("License Purchasing", 22);

            // A category missing from the table keeps rank 0 and so sorts before every known
            // category. A null category also fails containsKey and ends up with rank 0.
            int category1priority=0;
            int category2priority=0;

            // The rank table is rebuilt on every comparison. An unknown category logs an error
            // each time it is compared, not once per list.
            if (categoryPriorities.containsKey(element1.getCategory())) {
                //We have a value for our category, lets give its value
                category1priority = categoryPriorities.get(element1.getCategory());
            } else {
                jamfLog.error("Could not find category match for: " + element1.getCategory());
            }

            if (categoryPriorities.containsKey(element2.getCategory())) {
                //We have a value for our category, lets give its value
                category2priority = categoryPriorities.get(element2.getCategory());
            } else {
                jamfLog.error("Could not find category match for: " + element2.getCategory());
            }

            //The lower priority number sorts first
            int category1ranking = category1priority;
            int category2ranking = category2priority;

            // Ranks lie between 0 and 22, so subtraction cannot overflow. For example, Hardware
            // (4) against Location (3) returns 1, and Hardware sorts after Location.
            return category1ranking - category2ranking;
        }
    };

    /**
     * Takes in a List of ReconField, sorting by category (NOT A MAP!)
     * @param list
     * @return sorted list
     */
    public static List<ReconField> sortByCategory(List<ReconField> list)
    {
        // Sorts the given list in place with CompareName and returns that same list object.
        Collections.sort(list, CompareName);
        return list;
    }

    /**
     * Migrate one-off things similar to the mac address
     */
    private boolean updateOtherStuff()
    {
        boolean success = true;

        List<Pair<String, String>> updatePairs = new ArrayList<Pair<String, String>>();

        PreparedStatement ps = null; 
        ResultSet rs = null; 

        try {
                // Migrate MAC Address format from mobile device group criteria
                String STATEMENT_SELECT_BY_ID = "SELECT * FROM smart_mobile_device_group_criteria WHERE (search_field='Wi-Fi MAC Address' OR search_field='Bluetooth MAC Address') AND criteria like '%' ";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    //Get results for criterion
                    String searchField = rs.getString("search_field"); // wifi mac or bluetooth
                    String criteria = rs.getString("criteria"); // current format
                    updatePairs.add(new Pair<String, String>(searchField, criteria));
                }
                // Only the statement is closed here. The result set variable is then reused for
                // the next query.
                DataSource.closeStatement(ps);

                // Run individual SQL statements for the data that needs to be changed
                for (Pair<String, String> pair : updatePairs)
                {
                    // Rows are matched by field and old value rather than by id, so all rows
                    // sharing that field and value are rewritten by one UPDATE.
                    String STATEMENT_UPDATE = "UPDATE smart_mobile_device_group_criteria SET criteria=? WHERE search_field=? AND criteria=? ";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                    // StringUtils.formatPartialMACAddress produces the new criteria text from the
                    // old value, which is also bound as the third parameter to find the rows.
                    ps.setString(1, StringUtils.formatPartialMACAddress(pair.getSecond())); // new criteria
                    ps.setString(2, pair.getFirst()); // search field wifi mac address or bluetooth mac address
                    ps.setString(3, pair.getSecond()); // old criteria
                    ps.execute();
                    DataSource.closeStatement(ps);
                }

                // Migrate the MAC Address format from smart group criteria
                STATEMENT_SELECT_BY_ID = "SELECT * FROM smart_computer_group_criteria WHERE search_field='MAC Address'  AND criteria like '%' ";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    //Get results for criterion
                    String searchField = rs.getString("search_field"); // mac address field
                    String criteria = rs.getString("criteria"); // current format
                    updatePairs.add(new Pair<String, String>(searchField, criteria));
                }
                DataSource.closeStatement(ps);

                // Run individual SQL statements for the data that needs to be changed
                for (Pair<String, String> pair : updatePairs)
                {
                    String STATEMENT_UPDATE = "UPDATE smart_computer_group_criteria SET criteria=? WHERE search_field=? AND criteria=? ";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                    ps.setString(1, StringUtils.formatPartialMACAddress(pair.getSecond())); // new criteria
                    ps.setString(2, pair.getFirst()); // search field mac address
                    ps.setString(3, pair.getSecond()); // old criteria
                    ps.execute();
                    DataSource.closeStatement(ps);
                }

                 //mac address in saved search criteria
                 STATEMENT_SELECT_BY_ID = "SELECT * FROM saved_search_criteria WHERE (search_field='Wi-Fi MAC Address' OR search_field='Bluetooth MAC Address' OR search_field='MAC Address') AND criteria like '%' ";
                 ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
                 rs = DataSource.executeQuery(ps);

                 while (rs.next())
                 {
                     //Get results for criterion
                     String searchField = rs.getString("search_field"); // bluetooth or wifi formatted mac address field
                     String criteria = rs.getString("criteria"); // current format
                     updatePairs.add(new Pair<String, String>(searchField, criteria));
                 }

                 DataSource.closeStatement(ps);

                 // Run individual SQL statements for the data that needs to be changed
                 for (Pair<String, String> pair : updatePairs)
                 {
                     String STATEMENT_UPDATE = "UPDATE saved_search_criteria SET criteria=? WHERE search_field=? AND criteria=? ";
                     ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

                     ps.setString(1, StringUtils.formatPartialMACAddress(pair.getSecond())); // new criteria format
                     ps.setString(2, pair.getFirst()); // mac address field
                     ps.setString(3, pair.getSecond()); // old format criteria
                     ps.execute();
                     DataSource.closeStatement(ps);
                }

                // Replace extension attribute references in saved_search_criteria with their display names
                Hashtable<String, String> extensionAttributes = new Hashtable<String, String>();
                String STATEMENT_SELECT = "SELECT extension_attribute_id, display_name FROM extension_attributes";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);

                rs = DataSource.executeQuery(ps);
                while(rs.next()) {
                    Integer id = rs.getInt("extension_attribute_id");
                    String name = rs.getString("display_name");
                    // This key format must match the search_field values written by the older
                    // schema exactly, or the criterion is only logged as missing.
                    extensionAttributes.put("ExtensionAttribute:"+ id, name);
                }

                DataSource.closeStatement(ps);
                // Rows are identified by (saved_search_id, priority, search_field). This relies on
                // updatePriorities having already numbered priorities 0..n-1 within each saved
                // search.
                List<Triple<Integer, Integer, String>> searchCriteria = new ArrayList<Triple<Integer, Integer, String>>();
                STATEMENT_SELECT = "SELECT * FROM saved_search_criteria WHERE search_field LIKE 'ExtensionAttribute%' ";

                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    Integer id = rs.getInt("saved_search_id");
                    Integer priority = rs.getInt("priority");
                    String searchField = rs.getString("search_field");
                    searchCriteria.add(new Triple<Integer, Integer, String>(id, priority, searchField));
                }
                DataSource.closeStatement(ps);


                // Only references with a known attribute are added to the batch. An unknown
                // reference is logged and its row is left unchanged.
                String STATEMENT_UPDATE = "UPDATE saved_search_criteria SET search_field=? WHERE saved_search_id=? AND priority=? AND search_field=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

                for (Triple<Integer, Integer, String> criterion : searchCriteria) {
                    // The lookup is by exact key. A field such as "ExtensionAttributeX" matches
                    // the LIKE above but has no map entry, so it ends in the warning branch.
                    if (extensionAttributes.get(criterion.getThird()) != null) {
                        ps.setString(1, extensionAttributes.get(criterion.getThird()));
                        ps.setInt(2, criterion.getFirst());
                        ps.setInt(3, criterion.getSecond());
                        ps.setString(4, criterion.getThird());
                        ps.addBatch();   
                    } else
                        jamfLog.warn("saved_search_criteria contains reference to non-existent Extension Attrubute " + criterion.getThird());
                }

                // Runs all renames for saved search criteria in one batch. If nothing was added,
                // the batch is empty.
                DataSource.executeBatch(ps); 
                DataSource.closeStatement(ps);

                // Adjust search fields to match extension attribute names in the new format
                List<Triple<Integer, Integer, String>> smartGroupCriteria = new ArrayList<Triple<Integer, Integer, String>>();
                // Uses the same reference-to-display-name rename as for saved searches, keyed on
                // computer_group_id and priority.
                STATEMENT_SELECT = "SELECT * FROM smart_computer_group_criteria WHERE search_field LIKE 'ExtensionAttribute%' ";

                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    Integer id = rs.getInt("computer_group_id");
                    Integer priority = rs.getInt("priority");
                    String searchField = rs.getString("search_field");
                    smartGroupCriteria.add(new Triple<Integer, Integer, String>(id, priority, searchField));
                }
                DataSource.closeStatement(ps);

                // The search_field in the WHERE clause guards against matching a different row
                // that shares the same group and priority.
                STATEMENT_UPDATE = "UPDATE smart_computer_group_criteria SET search_field=? WHERE computer_group_id=? AND priority=? AND search_field=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

                for (Triple<Integer, Integer, String> criterion : smartGroupCriteria) {
                    if (extensionAttributes.get(criterion.getThird()) != null) {
                        ps.setString(1, extensionAttributes.get(criterion.getThird()));
                        ps.setInt(2, criterion.getFirst());
                        ps.setInt(3, criterion.getSecond());
                        ps.setString(4, criterion.getThird());
                        ps.addBatch();   
                    } else
                        jamfLog.warn("smart_computer_group_criteria contains reference to non-existent Extension Attrubute " + criterion.getThird());
                }

                DataSource.executeBatch(ps); 
                DataSource.closeStatement(ps);

                // Now for the display fields in savedSearches
                List<Pair<Integer, String>> displayCriteria = new ArrayList<Pair<Integer, String>>();
                // Display fields have no priority column, so rows are matched by (saved_search_id,
                // field_name).
                STATEMENT_SELECT = "SELECT * FROM saved_search_display_fields WHERE field_name LIKE 'ExtensionAttribute%' ";

                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    Integer id = rs.getInt("saved_search_id");
                    String fieldName = rs.getString("field_name");
                    displayCriteria.add(new Pair<Integer, String>(id, fieldName));
                }
                DataSource.closeStatement(ps);

                // Changes every display field with this reference in the given saved search to the
                // attribute's display name.
                STATEMENT_UPDATE = "UPDATE saved_search_display_fields SET field_name=? WHERE saved_search_id=? AND field_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

                for (Pair<Integer, String> display : displayCriteria) {
                    // An unknown reference is logged and left as is, the same as for the criteria
                    // tables.
                    if (extensionAttributes.get(display.getSecond()) != null) {
                        ps.setString(1, extensionAttributes.get(display.getSecond()));
                        ps.setInt(2, display.getFirst());
                        ps.setString(3, display.getSecond());
                        ps.addBatch(); 
                    } else 
                        jamfLog.warn("saved_search_display_fields contains reference to non-existent Extension Attribute " + display.getSecond());
                }
                DataSource.executeBatch(ps);          
                DataSource.closeStatement(ps);
        } catch (Exception e) {
            // Any exception ends the remaining sub-steps of this method. Updates already executed
            // stay in place.
            success = false;
            jamfLog.error("Error migrating MAC addresses", e);
        } finally { 
            DataSource.closeResultSet(ps, rs);
        } 

        return success;
    }

    /**
     * Update the smart computer group criteria affected by the naming changes.
     * @return Whether this action has succeeded.
     */
    private boolean updateComputerGroups()
    {
        boolean success = true;
        // Changes search_field wherever it equals an old name, with one batched statement per map
        // entry.
        String sql = "UPDATE smart_computer_group_criteria SET search_field=? WHERE search_field=?";
        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            // Each entry adds one parameter set to the batch. An empty map gives an empty batch.
            for (String key : computerSubstitutions.keySet())
            {
                ps.setString(1, computerSubstitutions.get(key));
                ps.setString(2, key);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
        }
        catch (Exception e) {
            success = false;
            jamfLog.error("Error migrating computer group criteria", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Update the smart mobile device group criteria affected by the naming changes.
     * @return Whether this action has succeeded.
     */
    private boolean updateMobileDeviceGroups()
    {
        boolean success = true;
        // Uses the device map in the same way, applied to the mobile device group table.
        String sql = "UPDATE smart_mobile_device_group_criteria SET search_field=? WHERE search_field=?";
        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            for (String key : deviceSubstitutions.keySet())
            {
                ps.setString(1, deviceSubstitutions.get(key));
                ps.setString(2, key);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
        }
        catch (Exception e) {
            success = false;
            jamfLog.error("Error migrating mobile device group criteria", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Update search types to new object names.
     * @return Whether this action has succeeded.
     */
    private boolean updateSearchTypes()
    {
        boolean success = true;
        // Old type values that have no entry in searchTypeSubs are left unchanged.
        String sql = "UPDATE saved_searches SET type=? WHERE type=?";
        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            // Exact matches only, for example "iphones" becomes "Mobile Devices".
            for (String key : searchTypeSubs.keySet())
            {
                ps.setString(1, searchTypeSubs.get(key));
                ps.setString(2, key);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
        }
        catch (Exception e) {
            success = false;
            jamfLog.error("Error migrating saved search types", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Update the advanced search criteria affected by the naming changes.
     * @return Whether this action has succeeded.
     */
    private boolean updateSavedSearchCriteria()
    {
        boolean success = true;
        // Because the WHERE clause tests ss.type, a criteria row with no matching saved search
        // gets a null type, does not match, and is not updated.
        String sql = "UPDATE saved_search_criteria ssc LEFT JOIN saved_searches ss ON ssc.saved_search_id = ss.saved_search_id SET ssc.search_field=? WHERE ssc.search_field=? AND ss.type = ?";
        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            // Computer renames apply only to searches already retyped to "Computers" by
            // updateSearchTypes.
            for (String key : computerSubstitutions.keySet())
            {
                ps.setString(1, computerSubstitutions.get(key));
                ps.setString(2, key);
                // The literal type name here has to equal the value written by searchTypeSubs for
                // the filter to match any rows.
                ps.setString(3, "Computers");
                ps.addBatch();
            }

            // Device renames are added to the same batch with the "Mobile Devices" type. A shared
            // old name, such as "Phone", can therefore map to a different new name for each type.
            for (String key : deviceSubstitutions.keySet())
            {
                ps.setString(1, deviceSubstitutions.get(key));
                ps.setString(2, key);
                ps.setString(3, "Mobile Devices");
                ps.addBatch();
            }

            DataSource.executeBatch(ps);    
        }
        catch (Exception e) {
            success = false;
            jamfLog.error("Error migrating search criteria", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Update the advanced search display criteria affected by the naming changes.
     * @return Whether this action has succeeded.
     */
    private boolean updateSavedSearchDisplay()
    {
        boolean success = true;
        // Display fields have no type column, so the subquery limits each rename to fields of
        // saved searches of the given type.
        String sql = "UPDATE saved_search_display_fields SET field_name=? WHERE field_name=? AND saved_search_id IN (SELECT saved_search_id FROM saved_searches WHERE type = ?)";
        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            for (String key : computerSubstitutions.keySet())
            {
                ps.setString(1, computerSubstitutions.get(key));
                ps.setString(2, key);
                // The type filter here takes its value from the AdvancedSearchType enum, not from
                // a string literal as in updateSavedSearchCriteria.
                ps.setString(3, AdvancedSearch.AdvancedSearchType.COMPUTER.getName());
                ps.addBatch();
            }

            for (String key : deviceSubstitutions.keySet())
            {
                ps.setString(1, deviceSubstitutions.get(key));
                ps.setString(2, key);
                ps.setString(3, AdvancedSearch.AdvancedSearchType.MOBILE_DEVICE.getName());
                ps.addBatch();
            }

            DataSource.executeBatch(ps);    
        }
        catch (Exception e) {
            success = false;
            jamfLog.error("Error migrating display criteria", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        //Now we need to get rid of all the info links
        sql = "DELETE FROM saved_search_display_fields WHERE field_name LIKE '%Info Link'";
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);  
        }
        catch (Exception e) {
            success = false;
            jamfLog.error("Error migrating display criteria", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        //Now for some changes related to criteria for certain report types
        new MigrateAdvancedSearchOptions().process();

        // Reflects only the rename batch and the Info Link delete in this method.
        return success;
    }
}
