/*
 * Loads, saves and deletes user extension attribute definitions in the
 * user_object_extension_attributes table and its popup-choice table, and keeps a static in-memory
 * cache of every definition. create inserts a bare row to get an ID, then relies on update to
 * write the columns and replace the popup choices. delete removes dependent rows before the main
 * row. refresh rebuilds the cached list and the ID and lowercase-name indexes that the static
 * getters read, so those getters need refresh to have run. The other static methods build form
 * select options, fill an attribute from an XML template, and count definitions per column value
 * for metrics.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedUserSearchHelper;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroupHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UserExtensionAttributeHelper extends CRUDHelper<UserExtensionAttribute>{

	private static Logger jamfLog = Logger.getLogger(UserExtensionAttributeHelper.class);
	
	public UserExtensionAttributeHelper(){
		// Hands CRUDHelper a blank attribute as its parent object, which the metrics code later
		// uses for its class name.
		super(new UserExtensionAttribute());      
	}
	
	@Override
    protected boolean create(UserExtensionAttribute extensionAttribute) {
        PreparedStatement ps = null;

        try {
            // The empty column list inserts a row holding only defaults, so the generated ID
            // exists before any field is written; update then fills that row by this ID.
            String STATEMENT_INSERT = "INSERT INTO user_object_extension_attributes () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            extensionAttribute.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // If writing the fields or the choices fails, the bare row is removed so no blank
            // definition remains, and the caller gets false.
            if (!update(extensionAttribute)) {
                delete(extensionAttribute);
                return false;
            }
        } catch (Exception t) {
        	jamfLog.error("Error inserting user_object_extension_attributes", t);
        	// The insert failure is logged and the method reports failure.
        	return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

	@Override
    protected UserExtensionAttribute read(int id) {
		// Returns null when no row matches or a query throws; a popup-type attribute also gets its
		// choices, sorted by choice text, from a second query.
		UserExtensionAttribute extensionAttribute = null;
    	
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM user_object_extension_attributes WHERE user_object_extension_attribute_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                extensionAttribute = new UserExtensionAttribute(rs);
            }
            // The first statement and result set are closed here because ps and rs are reused for
            // the choices query.
            DataSource.closeResultSet(ps, rs);
            // Only popup menu attributes read the choices table; every other type skips the second
            // query.
            if (extensionAttribute != null && extensionAttribute.getType() == UserExtensionAttribute.TYPE_POPUP_MENU) {
                SQL_STRING = "SELECT choice FROM user_object_extension_attribute_popup_choices WHERE user_object_extension_attribute_id=? ORDER BY choice";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);
                extensionAttribute.addPopupMenuValues(rs);
                DataSource.closeResultSet(ps, rs);
            }

        } catch (Exception t) {
        	jamfLog.error("Error reading user_object_extension_attributes", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return extensionAttribute;
    }

	@Override
    protected boolean update(UserExtensionAttribute extensionAttribute) {
        // Runs three steps in order (main row, delete old choices, insert current choices) and
        // returns false at the first step that fails. This method does not undo earlier steps, so
        // a failed insert after a successful delete leaves the attribute with no stored choices.
        PreparedStatement ps = null;

        boolean success = true;
        // Update main table
        try {
            String STATEMENT_UPDATE = "UPDATE user_object_extension_attributes " +
					"SET " +
					"display_name=?, description=?, type=?, prompt_in_section=?, display_in_section=?," +
					"script_contents_mac=?,script_contents_windows=?, script_type_windows=?," +
					"checked=?, data_type=? " +
					"WHERE user_object_extension_attribute_id=?";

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
            // The ID is bound last because it fills the eleventh placeholder, the one in the WHERE
            // clause.
            ps.setInt(11, extensionAttribute.getID());
            DataSource.execute(ps);

        } catch (Exception t) {
        	jamfLog.error("Error updating user_object_extension_attributes", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        if (!success) {
            return success;
        }

        // Delete old pull down menu items
        try {
            // Choices are replaced wholesale rather than compared, so a value dropped from the
            // list disappears from the table on the next save.
            String STATEMENT_DELETE = "DELETE FROM user_object_extension_attribute_popup_choices WHERE user_object_extension_attribute_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, extensionAttribute.getID());
            DataSource.execute(ps);

        } catch (Exception t) {
        	jamfLog.error("Error deleting user_object_extension_attribute_popup_choices", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        if (!success) {
            return success;
        }

        // Now add each popup menu item explicitly
        try {
            String STATEMENT_INSERT = "INSERT INTO user_object_extension_attribute_popup_choices" +
                    "(user_object_extension_attribute_id, choice) " +
                    "VALUES (?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, extensionAttribute.getID());

            // Runs for every type, not only popup menus; an attribute holding three values queues
            // three rows that share the same ID.
            for (String choice : extensionAttribute.getPopupMenuValues()) {
                ps.setString(2, choice);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

        } catch (Exception t) {
        	jamfLog.error("Error inserting user_object_extension_attribute_popup_choices", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }
	
	@Override
	protected boolean delete(UserExtensionAttribute extensionAttribute){	
		
		// Deletes by ID from three tables in order, then refreshes the advanced user search and
		// smart user group helpers whether or not the deletes succeeded. Returns true only when
		// all three deletes ran without throwing.
		read(extensionAttribute.getID());
		PreparedStatement ps = null;
		
		boolean output = false;

        List<String> tables = new ArrayList<String>();
        // Choices and stored values are deleted before the definition itself, so no rows are left
        // pointing at an attribute that no longer exists.
        tables.add("user_object_extension_attribute_popup_choices");
        tables.add("user_object_extension_attribute_values");
        tables.add("user_object_extension_attributes");

        String lastTable = null;
        try {

            // lastTable records the table being processed, so the error log names the table whose
            // delete threw.
            for (String tableName : tables) {
                // Create statement
                lastTable = tableName;
                String SQL_STRING = "DELETE FROM " + tableName + " WHERE user_object_extension_attribute_id=?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, extensionAttribute.getID());
                DataSource.execute(ps);
            }
            output = true;
        } catch (Exception t) {
        	jamfLog.error("Error deleting from table " + lastTable, t);
        } finally {
            DataSource.closeStatement(ps);

        }
        new AdvancedUserSearchHelper().refresh();
        new SmartUserGroupHelper().refresh();
        
        return output;
	}

	/**
	 * Cache shared by all helper instances, ordered by display name; null until the first refresh.
	 */
	private static List<UserExtensionAttribute> userExtensionAttributes = null;
	/**
	 * Index by ID over the same objects held in the list.
	 */
	private static Map<Integer, UserExtensionAttribute> userExtensionAttributesByID = null;
	/**
	 * Index keyed by lowercased display name; when two names differ only in case, the later one in
	 * display-name order overwrites the earlier.
	 */
	private static Map<String, UserExtensionAttribute> userExtensionAttributesByName = null;
	/**
	 * True when the last refresh saw at least one attribute of the LDAP type.
	 */
	private static boolean haveLDAPUserExtensionAttributes = false;
	
	/**
     * Populate list, and all indexes.
     */
	@Override
    public void refresh() {
        // Create list and maps
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Reset before the scan, so a refresh after the last LDAP attribute was removed reports
        // false.
        haveLDAPUserExtensionAttributes = false;
        try {
            // Built in local collections and assigned to the static fields only after loading, so
            // readers keep seeing the previous cache while the queries run.
            List<UserExtensionAttribute> userExtensionAttributesTmp = new ArrayList<UserExtensionAttribute>();
            Map<Integer, UserExtensionAttribute> userExtensionAttributesByIDTmp = new HashMap<Integer, UserExtensionAttribute>();
            Map<String, UserExtensionAttribute> userExtensionAttributesByNameTmp = new HashMap<String, UserExtensionAttribute>();
            
            try {
                String STATEMENT_SELECT_ALL = "SELECT * FROM user_object_extension_attributes " + "ORDER BY display_name";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                
                while (rs.next()) {
                    UserExtensionAttribute cea = new UserExtensionAttribute(rs);
                    userExtensionAttributesTmp.add(cea);
                    userExtensionAttributesByIDTmp.put(cea.getID(), cea);
                    userExtensionAttributesByNameTmp.put(cea.getName().toLowerCase(), cea);
                    if (cea.getType() == UserExtensionAttribute.TYPE_LDAP) {
                    	haveLDAPUserExtensionAttributes = true;
                    }
                }
                
            } catch (Exception t) {
            	// A failed select is only logged; any rows read before the failure are still
            	// published below.
            	jamfLog.error("Error loading extension_attributes", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
            
            
            // Load popup menu choices for each attribute
            for (UserExtensionAttribute cea : userExtensionAttributesTmp) {
                // One query per attribute loads its choices; unlike read, this runs for every
                // type, not just popup menus.
                try {
                    String SQL_STRING = "SELECT choice FROM user_object_extension_attribute_popup_choices WHERE user_object_extension_attribute_id=? ORDER BY choice";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, cea.getID());
                    ResultSet popupValuesResultSet = DataSource.executeQuery(ps);
                    cea.addPopupMenuValues(popupValuesResultSet);
                } catch (Exception t) {
                	jamfLog.error("Error loading user_object_extension_attribute_popup_choices", t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            }
            
            // The three fields are assigned one after another, replacing the previous cache.
            userExtensionAttributes = userExtensionAttributesTmp;
            userExtensionAttributesByID = userExtensionAttributesByIDTmp;
            userExtensionAttributesByName = userExtensionAttributesByNameTmp;
            super.refresh();
        } catch (Exception e) {
        	jamfLog.error(e.toString());
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Recon fields for users are updated from the cache even when loading failed, because this
        // call sits outside the try.
        ReconFieldHelper.updateExtensionAttributesInReconFields(ReconFieldHelper.ReconFieldType.USER);
    }
	
	private static Map<String, UserExtensionAttribute> getUserExtensionAttributesByName() {
        return userExtensionAttributesByName;
    }
 
	public static List<UserExtensionAttribute> getUserExtensionAttributes() {
        return userExtensionAttributes;
    }
    
    public static boolean isHaveLDAPUserExtensionAttributes() {
		return haveLDAPUserExtensionAttributes;
	}

	/**
	 * Filters the cached list by type code and returns what getClone gives for each match, whereas
	 * the no-argument getter returns the cached list itself. It iterates without a null check, so
	 * refresh must have run first.
	 */
	public static List<UserExtensionAttribute> getUserExtensionAttributes(int type) {
    	List<UserExtensionAttribute> attributes = new ArrayList<UserExtensionAttribute>();
    	for(UserExtensionAttribute attribute : getUserExtensionAttributes()){
    		if(attribute.getType() == type){
    			attributes.add(attribute.getClone());
    		}
    	}
    	return attributes;
    }

    /**
     * Unlike the other getters, returns an empty list rather than throwing when refresh has not
     * run yet.
     */
    public static List<UserExtensionAttribute> getCloneOfUserExtensionAttributes() {
        List<UserExtensionAttribute> clones = new ArrayList<UserExtensionAttribute>();
        if (userExtensionAttributes != null) {
            for (UserExtensionAttribute original : userExtensionAttributes) {
                clones.add(original.getClone());
            }
        }
        return clones;
    }

    private static Map<Integer, UserExtensionAttribute> getUserExtensionAttributesByID() {
        return userExtensionAttributesByID;
    }

    public static UserExtensionAttribute getUserExtensionAttributeByID(int id) {
        // Needs a prior refresh; an ID missing from the map yields null.
        return getUserExtensionAttributesByID().get(id);
    }

    public static UserExtensionAttribute getUserExtensionAttributeByID(String StringID) {
        // Any string Integer.parseInt rejects, null included, becomes -1: "12" looks up 12, while
        // "abc" looks up -1.
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            // ok to swallow
        }
        return getUserExtensionAttributeByID(id);
    }

    public static UserExtensionAttribute getUserExtensionAttributeByName(String name) {
        // Lowercasing matches the keys written in refresh, so "Department" and "DEPARTMENT" find
        // the same attribute; a null name throws.
        return getUserExtensionAttributesByName().get(name.toLowerCase());
    }

    public static InputField.SelectOptions getDataTypeOptions() {
        // Value and label pairs for the data type select; the date label shows the text format
        // expected.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(UserExtensionAttribute.DATA_TYPE_STRING, "String");
        options.addOption(UserExtensionAttribute.DATA_TYPE_INTEGER, "Integer");
        options.addOption(UserExtensionAttribute.DATA_TYPE_DATE, "Date (YYYY-MM-DD hh:mm:ss)");
        return options;
    }
    
    public static InputField.SelectOptions getInputTypeOptions() {
        // Offers only text and popup, though cached definitions may also carry the script and LDAP
        // types used elsewhere in this class.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(UserExtensionAttribute.TYPE_TEXT, "Text Field");
        options.addOption(UserExtensionAttribute.TYPE_POPUP_MENU, "Pop–up Menu");
        return options;
    }
    
    public static InputField.SelectOptions getWindowsScriptTypeOptions() {
		// These options use the single-argument addOption, unlike the value and label pairs in the
		// two methods above.
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(UserExtensionAttribute.WINDOWS_SCRIPT_TYPE_VB);
		options.addOption(UserExtensionAttribute.WINDOWS_SCRIPT_TYPE_BATCH);
		options.addOption(UserExtensionAttribute.WINDOWS_SCRIPT_TYPE_POWERSHELL);
		return options;
	}

    public static InputField.SelectOptions getDisplayLocationOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(UserExtensionAttribute.DISPLAY_SECTION_USER);
        options.addOption(UserExtensionAttribute.DISPLAY_SECTION_HARDWARE);
        options.addOption(UserExtensionAttribute.DISPLAY_SECTION_OS);
        options.addOption(UserExtensionAttribute.DISPLAY_SECTION_LOCATION);
        options.addOption(UserExtensionAttribute.DISPLAY_SECTION_PURCHASING);
        options.addOption(UserExtensionAttribute.DISPLAY_SECTION_EXTENSION_ATTRIBUTES);
        return options;
    }

    public static InputField.SelectOptions getReconDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(UserExtensionAttribute.DISPLAY_RECON_TAB_COMPUTER);
        options.addOption(UserExtensionAttribute.DISPLAY_RECON_TAB_LOCATION);
        options.addOption(UserExtensionAttribute.DISPLAY_RECON_TAB_PURCHASING);
        options.addOption(UserExtensionAttribute.DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES);
        return options;
    }

    public static UserExtensionAttribute createFromXML(InputStream stream) {
        // Starts from a new default attribute; if parsing fails, that default is returned
        // unchanged.
        UserExtensionAttribute cea = new UserExtensionAttribute();
        createFromXML(stream, cea);
        return cea;
    }

    public static void createFromXML(InputStream stream, UserExtensionAttribute cea) {
        // Fills an existing attribute from an XML template. After a successful parse the type
        // becomes script, and each known child element that is present overwrites one field;
        // absent elements leave their fields as they were.
        try {
            SAXBuilder builder = new SAXBuilder();
            // Every external entity or DTD reference resolves to empty input, so parsing reads
            // nothing beyond the given stream.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.build(stream);

            // Set after the build, so a document that fails to parse leaves the type untouched.
            cea.setType(UserExtensionAttribute.TYPE_SCRIPT);

            Element root = doc.getRootElement();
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
        	// Parse and read errors are logged at debug level and not rethrown, so callers cannot
        	// tell a failed parse from a sparse template.
        	jamfLog.debug("JDOMException: ", e);
        } catch (IOException e) {
        	jamfLog.debug("IOException: ", e);
        }
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Collects counts of definitions grouped by data type, type, prompt section and display
        // section. Each entry is labelled with the simple class name of the parent object. Each
        // query block fails on its own, logging and moving on to the next.
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        //get the frequency distribution for data types
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) as cnt,data_type as metricType from " + "user_object_extension_attributes GROUP BY data_type");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Numeric codes become labels through the enum helper; for example, two rows
                // sharing one data_type code produce a single entry with count 2.
                metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), UserExtensionAttribute.UEADataType.fromValueToString(rs.getInt("metricType")), rs.getInt("cnt")));
            }
        } catch (Exception t) {
        	jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        //get the frequency distribution for the type of creation
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) as cnt,type as metricType from " + "user_object_extension_attributes GROUP BY type");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), UserExtensionAttribute.UEAType.fromValueToString(rs.getInt("metricType")), rs.getInt("cnt")));
            }
        } catch (Exception t) {
        	jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        //get the frequency distribution for the prompt at recon
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) as cnt,prompt_in_section as metricType from " + "user_object_extension_attributes GROUP BY prompt_in_section");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // prompt_in_section is read as a string because the column holds section names,
                // matching the setString used for it in update.
                metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), UserExtensionAttribute.UEAPrompt.fromValueToString(rs.getString("metricType")), rs.getInt("cnt")));
            }
        } catch (Exception t) {
        	jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        //get the frequency distribution for location to display on recon
        metrics.addAll(buildFrequencyDistributionList("SELECT COUNT(*) as cnt,display_in_section as metricType from " + "user_object_extension_attributes GROUP BY display_in_section"));

        // The display-section counts come from the inherited buildFrequencyDistributionList and
        // are appended after the three hand-built groups.
        return metrics;
    }
}
