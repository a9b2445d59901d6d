/*
 * Persists Self Service plugins in the self_service_plugins table and keeps static in-memory
 * caches of them. create inserts an empty row to obtain an ID, then delegates to update to write
 * every column, and deletes the row again if that fails. update first saves a changed icon
 * attachment, then writes the row with an incremented version. refresh reloads all rows into three
 * caches: an ordered list, a map by ID and a map by lowercased name. The static lookups read those
 * caches and so depend on refresh having populated them. Two enums supply select options for the
 * edit form, and getFrequencyDistributionMetric counts plugins by stored type and open target.
 */
package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SelfServicePluginHelper extends CRUDHelper<SelfServicePlugin>
{

    private static final Logger jamfLog = Logger.getLogger(SelfServicePluginHelper.class);

    public SelfServicePluginHelper()
    {
        super(new SelfServicePlugin());
    }

    //Self Service Plugin Caches
    private static List<SelfServicePlugin> selfServicePlugins = null;
    /**
     * Caches start null and are only replaced wholesale by refresh, never modified in place.
     */
    private static Map<Integer, SelfServicePlugin> selfServicePluginsByID = null;
    private static Map<String, SelfServicePlugin> selfServicePluginsByName = null;

    @Override
    protected boolean create(SelfServicePlugin selfServicePlugin)
    {
        boolean success = true;
        PreparedStatement ps = null;

        // first insert an empty row to get autoID
        try
        {
            // An all-defaults insert exists only to have the database allocate the auto ID.
            final String STATEMENT_INSERT = "INSERT INTO self_service_plugins () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The new ID is set on the caller's object so the following update's WHERE clause
            // targets the just-inserted row.
            selfServicePlugin.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // then update to add all data
            success = update(selfServicePlugin);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Removes the placeholder row when the full update failed, so no half-written plugin is
        // left behind.
        if (!success)
        {
            delete(selfServicePlugin);
        }

        return success;
    }

    @Override
    protected SelfServicePlugin read(int id)
    {
        SelfServicePlugin selfServicePlugin = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM self_service_plugins WHERE self_service_plugin_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // The loop keeps the last matching row. The result is null when no row matches or the
            // query throws.
            while (rs.next()) {
                selfServicePlugin = new SelfServicePlugin(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return selfServicePlugin;
    }

    @Override
    protected boolean update(SelfServicePlugin selfServicePlugin)
    {
        PreparedStatement ps = null;
        boolean output = false;

        try {
            // update any changes to ICON attachment object
            Icon icon = selfServicePlugin.getIcon();
            // The icon is saved only when it carries contents; otherwise icon_attachment_id is
            // rewritten with the plugin's current iconID.
            if (icon != null && icon.getContents() != null)
            {
                boolean iconInserted = true;
                // An iconID of -1 means the plugin has no icon record yet, so one is created.
                if (selfServicePlugin.getIconID() == -1)
                    iconInserted = new IconHelper().create(icon, null);
                else
                {
                    // Reuse the existing icon record only when the name is unchanged; otherwise create a new one.
                    Icon currentIcon = IconHelper.getIconByID(selfServicePlugin.getIconID());
                    // A renamed icon gets a new attachment record rather than overwriting the old
                    // one. The plugin is then pointed at the new ID.
                    if(currentIcon != null && icon.getName().equals(currentIcon.getName())){
                        icon.setID(selfServicePlugin.getIconID());
                        iconInserted = new IconHelper().update(icon, (Account)null);
                    }else
                        iconInserted = new IconHelper().create(icon, null);
                }

                // An icon save failure aborts before the plugin row is touched.
                if (!iconInserted)
                    return false;

                // Parameter 6 below writes this ID, linking the row to the saved icon.
                selfServicePlugin.setIconID(icon.getID());
            }

            final String STATEMENT_UPDATE = "UPDATE self_service_plugins "
                    + "SET display_name=?, description=?, type=?, url=?, version=?, icon_attachment_id=?, bundle_name=?, bundle_contents=?, priority=?, open_in_browser_automatically=? "
                    + "WHERE self_service_plugin_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, selfServicePlugin.getName());
            ps.setString(2, selfServicePlugin.getDescription());
            // Type is stored as an integer: 0 for "url", 1 for anything else, including null. The
            // metrics queries below rely on these same codes.
            ps.setInt(3, "url".equals(selfServicePlugin.getType()) ? 0 : 1);
            ps.setString(4, selfServicePlugin.getUrl());

            // increment version number every time we make a database change
            selfServicePlugin.setVersion(selfServicePlugin.getVersion() + 1);

            // The version is raised in memory before execute runs. For example, a plugin at
            // version 3 writes 4, and keeps 4 on the object even if the statement then fails.
            ps.setInt(5, selfServicePlugin.getVersion());
            ps.setInt(6, selfServicePlugin.getIconID());
            ps.setString(7, selfServicePlugin.getBundleName());
            ps.setBytes(8, selfServicePlugin.getBundleContents());
            ps.setInt(9, selfServicePlugin.getPriority());
            // The boolean is stored as 1 or 0, matching the open_in_browser_automatically filters
            // in the metrics queries.
            ps.setInt(10, selfServicePlugin.isOpenInBrowserAutomatically() ? 1 : 0);
            ps.setInt(11, selfServicePlugin.getID());
            DataSource.execute(ps);
            output = true;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    @Override
    protected boolean delete(SelfServicePlugin selfServicePlugin)
    {
        PreparedStatement ps = null;
        boolean output = false;

        try {
            // delete plugin
            final String STATEMENT_DELETE = "DELETE FROM self_service_plugins WHERE self_service_plugin_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, selfServicePlugin.getID());
            DataSource.execute(ps);

            output = true;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    /**
     * All rows are read into fresh collections and then swapped in, so readers never see a
     * half-filled cache. If the query throws partway, the caches become whatever rows were read
     * before the failure, possibly none.
     */
    @Override
    public void refresh()
    {
        // first repopulate caches
        List<SelfServicePlugin> selfServicePluginsTmp = new ArrayList<SelfServicePlugin>();
        Map<Integer, SelfServicePlugin> selfServicePluginsByIDTmp = new HashMap<Integer, SelfServicePlugin>();
        Map<String, SelfServicePlugin> selfServicePluginsByNameTmp = new HashMap<String, SelfServicePlugin>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM self_service_plugins ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                SelfServicePlugin b = new SelfServicePlugin(rs);
                selfServicePluginsTmp.add(b);
                selfServicePluginsByIDTmp.put(b.getID(), b);
                // Names are keyed in lowercase. Two rows whose names differ only in case share a
                // key, and the later one in display_name order wins.
                selfServicePluginsByNameTmp.put(b.getName().toLowerCase(), b);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        selfServicePlugins = selfServicePluginsTmp;
        selfServicePluginsByID = selfServicePluginsByIDTmp;
        selfServicePluginsByName = selfServicePluginsByNameTmp;

        // The superclass refresh runs only after the new caches are in place.
        super.refresh();
    }

    public static synchronized List<SelfServicePlugin> getSelfServicePlugins()
    {
        return selfServicePlugins;
    }

    /**
     * IDs with no cached plugin are skipped silently, and the survivors are returned via
     * sortByName.
     */
    public static synchronized List<SelfServicePlugin> getSelfServicePlugins(List<Integer> selfServicePluginIDs)
    {
        List<SelfServicePlugin> selfServicePlugins = new ArrayList<>();

        for (Integer id : selfServicePluginIDs)
        {
            SelfServicePlugin s = getSelfServicePluginByID(id);
            if (s != null)
            {
                selfServicePlugins.add(s);
            }
        }

        return sortByName(selfServicePlugins);
    }

    private static Map<Integer, SelfServicePlugin> getSelfServicePluginsByID()
    {
        return selfServicePluginsByID;
    }

    private static Map<String, SelfServicePlugin> getSelfServicePluginsByName()
    {
        return selfServicePluginsByName;
    }

    public static SelfServicePlugin getSelfServicePluginByID(int id)
    {
        return getSelfServicePluginsByID().get(id);
    }

    /**
     * Unparsable text leaves the ID at -1, and that value is used as the lookup key.
     */
    public static SelfServicePlugin getSelfServicePluginByID(String StringID)
    {
        int id = -1;
        try
        {
            id = Integer.parseInt(StringID);
        }
        catch (NumberFormatException e) {}

        return getSelfServicePluginsByID().get(id);
    }


    /*
     * is case-insensitive
     */
    public static SelfServicePlugin getSelfServicePluginByName(String name)
    {
        // For example, "Docs" and "DOCS" both look up the key "docs".
        return getSelfServicePluginsByName().get(name.toLowerCase());
    }

    public static boolean nameExists(SelfServicePlugin selfServicePlugin)
    {
        SelfServicePlugin existing = getSelfServicePluginByName(selfServicePlugin.getName());
        // A match with the same ID is the plugin itself, so it is not a duplicate. Take plugin 5
        // named "Docs": editing plugin 5 gives false, but another plugin named "docs" gives true.
        if (existing == null || existing.getID() == selfServicePlugin.getID())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static InputField.SelectOptions getSelfServicePluginOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        for (SelfServicePlugin o : getSelfServicePlugins())
        {
            options.addOption(o.getID(), o.getName());
        }

        return options;
    }

    /**
     * The key is the label shown in the form and the value is the stored type string. "url" is the
     * value that the servlet, the form handling and update all test for.
     */
    public enum PluginTypeOptions
    {
        BundlePlugin("Self Service Plug-in Bundle", "bundle"),
        URLPlugin("Plug-in URL", "url");

        private String key;
        private String value;

        PluginTypeOptions(String key, String value)
        {
            this.key = key;
            this.value = value;
        }

        public String toString()
        {
            return key;
        }

        public String toValue()
        {
            return value;
        }

        public static InputField.SelectOptions getOptions()
        {
            InputField.SelectOptions options = new InputField.SelectOptions();
            for (PluginTypeOptions o : values())
            {
                // addOption receives the stored value first and the display label second.
                options.addOption(o.toValue(), o.toString());
            }
            return options;
        }
    }

    /**
     * Key and value are identical. "Open in Browser" is the value the form handling compares
     * against to set openInBrowserAutomatically.
     */
    public enum PluginOpenTargetOptions
    {
        SelfService("Open in Self Service", "Open in Self Service"),
        Browser("Open in Browser", "Open in Browser");

        private String key;
        private String value;

        PluginOpenTargetOptions(String key, String value)
        {
            this.key = key;
            this.value = value;
        }

        public String toString()
        {
            return key;
        }

        public String toValue()
        {
            return value;
        }

        public static InputField.SelectOptions getOptions()
        {
            InputField.SelectOptions options = new InputField.SelectOptions();
            for (PluginOpenTargetOptions o : values())
            {
                options.addOption(o.toValue(), o.toString());
            }
            return options;
        }
    }
	/**
	 * Four counts are collected. The display-preference counts cover only URL plugins (type 0),
	 * and the type counts split 0 into "Url" and 1 into "Bundle", matching the encoding written by
	 * update.
	 */
	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		List<FreqWrapper> metrics = Lists.newArrayList();

		// Self Service Plugin : show in Self Service
		metrics.addAll(buildFrequencyDistributionList( 
				"SELECT COUNT(*) AS cnt, 'In Self Service' AS metricType FROM self_service_plugins WHERE type=0 AND open_in_browser_automatically=0",
				"SelfServicePluginDisplayPref"));
		
		// Self Service Plugin : show in Browser
		metrics.addAll(buildFrequencyDistributionList( 
				"SELECT COUNT(*) AS cnt, 'In Browser' AS metricType FROM self_service_plugins WHERE type=0 AND open_in_browser_automatically=1",
				"SelfServicePluginDisplayPref"));

		// Self Service Plugin : Url
		metrics.addAll(buildFrequencyDistributionList( 
				"SELECT COUNT(*) AS cnt, 'Url' AS metricType FROM self_service_plugins WHERE type=0",
				"SelfServicePluginType"));
		
		// Self Service Plugin : Bundle
		metrics.addAll(buildFrequencyDistributionList( 
				"SELECT COUNT(*) AS cnt, 'Bundle' AS metricType FROM self_service_plugins WHERE type=1",
				"SelfServicePluginType"));

		return metrics;
	}
}
