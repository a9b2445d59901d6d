/*
 * Loads and saves the autorun imaging settings in the autorun_preferences table and keeps a static
 * copy for other code. read ignores its ID and takes the first row, falling back to defaults.
 * update replaces the table's contents with one row built from the object. refresh reloads the
 * static copy that getAutorunPreferences returns. The nested enum lists the three ways of
 * comparing cached files and turns them into select options for the form.
 */
package com.pelreren.jss.objects.computermanagementframework.autorunpreferences;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class AutorunPreferencesHelper extends CRUDHelper<AutorunPreferences>
{
	private static Logger jamfLog = Logger.getLogger(AutorunPreferencesHelper.class);

    public AutorunPreferencesHelper()
    {
        super(new AutorunPreferences());
    }

    @Override
    protected boolean create(AutorunPreferences target)
    {
        return false;
    }


	/**
	 * Static copy filled only by refresh; it stays null until refresh first runs.
	 */
	static private AutorunPreferences autorunPreferences = null;
	@Override
    protected AutorunPreferences read(int id) {
		// This local shadows the static field, so read never changes the cached copy; it starts as
		// defaults and is returned unchanged when there is no row or an error occurs.
		AutorunPreferences autorunPreferences = new AutorunPreferences();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
	    	{
			String STATEMENT_SELECT = "SELECT * FROM autorun_preferences";

			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			rs = DataSource.executeQuery(ps);

	    	// Only the first row is used.
	    	if (rs.next())
						autorunPreferences = new AutorunPreferences(rs);

            DataSource.closeResultSet(ps, rs);
		}
	    	catch(Exception e)
			{
	    		jamfLog.error(e, e);
		    }
	    	finally
			{
	    		DataSource.closeResultSet(ps, rs);
		    }

	    return autorunPreferences;
    }

    @Override
    protected boolean update(AutorunPreferences autorunPreferences) {
        PreparedStatement ps = null;
        boolean output = false;

        try
        {
        	String TRUNCATE = "TRUNCATE autorun_preferences";
		

            // Emptying the table before the insert leaves a single settings row after each save.
            ps = DataSource.prepareStatementForExecute(TRUNCATE);
            DataSource.execute(ps);
       
	 String STATEMENT_UPDATE = "INSERT INTO autorun_preferences  (autorun_delay, autorun_delay_random, free_space, compare_cached_files) " +
                    "VALUES (?, ?, ?, ?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1,    autorunPreferences.getDelay());
            ps.setInt(2,    autorunPreferences.getDelayRandom());
            ps.setInt(3,    autorunPreferences.getFreeSpace());
	    ps.setString(4, autorunPreferences.getCompareCachedFiles());

            DataSource.execute(ps);

            // Set only after both statements have run, so any exception returns false.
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
	protected boolean delete(AutorunPreferences object)
	{
		return false;
	}

	@Override
	public void refresh() {
        // Reads from the database afresh and swaps in the new object before the base refresh runs.
        autorunPreferences = new AutorunPreferencesHelper().read(0);
        super.refresh();
    }

	public static synchronized AutorunPreferences getAutorunPreferences() {
		return autorunPreferences;
    }

    /**
     * Each option pairs a label shown to the user with the value stored in compare_cached_files.
     */
    public static enum CompareCachedPackageOptions {

        Size("File size", AutorunPreferences.SIZE),
        Date("Modification Date", AutorunPreferences.DATE),
        Checksum("Checksum", AutorunPreferences.CHECKSUM);

        private String key;
        private String value;

        CompareCachedPackageOptions(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key;
        }

        public String toValue() {
            return value;
        }

        /**
         * Options come out in declaration order, Size, Date, Checksum, each keyed by its stored
         * value with its label as text.
         */
        public static InputField.SelectOptions getOptions() {

            InputField.SelectOptions options = new InputField.SelectOptions();
            for (CompareCachedPackageOptions o : values())
                options.addOption(o.toValue(), o.toString());

            return options;
        }
    }
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No frequency metric is produced for these settings; callers get null.
        return null;
    }
}
