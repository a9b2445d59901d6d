/*
 * Stores the single Self Service settings row and keeps a static cached copy of it. `read` selects
 * the table and keeps the last row. `update` truncates the table and inserts one row, then clears
 * all computer notifications when notifications are disabled. `refresh` reloads the cache before
 * calling the base refresh, and `getSelfService` returns that cache. The nested enums translate
 * the login-level and local-authentication choices between display labels, stored values and form
 * select options.
 */
package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class SelfServiceHelper extends CRUDHelper<SelfService>
{
    private static Logger jamfLog = Logger.getLogger(SelfServiceHelper.class);

    public SelfServiceHelper()
    {
        // The base helper receives an empty `SelfService` as its prototype object.
        super(new SelfService());
	}

	/**
	 * Shared by all instances: `refresh` writes it and `getSelfService` returns it, so it is null
	 * until `refresh` has run once.
	 */
	private static SelfService selfService = null;


	@Override
	protected boolean create(SelfService object)
	{
		return false;
	}

	@Override
	protected SelfService read(int id)
	{
		// This default object is returned when the table is empty or the query fails before any
		// row is read.
		SelfService cci = new SelfService();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            final String STATEMENT_SELECT = "SELECT * FROM self_service";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            // Each row replaces the previous object, so the last row wins; `update` keeps the
            // table at a single row.
            while (rs.next()) {
	            cci = new SelfService(rs);
	        }
        }
        catch(Exception e)
        {
            // After an error, the method still returns whatever `cci` held: the default or the
            // last row fully read.
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
		return cci;
	}

	@Override
	protected boolean update(SelfService ss)
	{
        PreparedStatement ps = null;
        boolean output = false;

        try
        {
            // Truncating first leaves exactly one row after the insert; if the insert then fails,
            // the table stays empty and the result is false.
            final String STATEMENT_TRUNCATE = "TRUNCATE self_service";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            final String STATEMENT_INSERT = "INSERT INTO self_service(user_login_level, users_authenticate, install_automatically, install_location, notifications_enabled)" +
                "VALUES(?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, ss.getUserLoginLevel());
            // Booleans are written as 1/0, which matches the `== 1` checks in `SelfService`'s row
            // constructor.
            ps.setInt(2, ss.isUsersAuthenticate() ? 1 : 0);
            ps.setInt(3, ss.isInstallAutomatically() ? 1 : 0);
            ps.setString(4, ss.getInstallLocation());
            ps.setInt(5, ss.isNotificationsEnabled() ? 1 : 0);

            DataSource.execute(ps);
            output = true;
        }
        catch(Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // This runs after the try block, so notifications are cleared whenever the object has them
        // disabled, even if the save failed.
        if (!ss.isNotificationsEnabled())
        {
            new SelfServiceNotificationHelper().deleteAllComputerNotifications();
        }
        return output;
	}

	@Override
	protected boolean delete(SelfService object)
	{
		return false;
	}

    public void refresh()
    {
        // The read uses a fresh helper and its result is stored in the static cache before the
        // base refresh runs.
        selfService = new SelfServiceHelper().read(0);
        super.refresh();
    }

    public synchronized static SelfService getSelfService()
    {
        return selfService;
    }

	public enum NetworkUserLoginOptions
	{
		/**
		 * The first argument is the label returned by `toString`; the second is the stored value
		 * as text, which `toIntValue` parses.
		 */
		Required("Require login with an LDAP account, JSS user account, or Single Sign-On", "2"),
		Anonymous("Allow users to log in to the login menu", "1"),
		NotRequired("No login", "0");

		private String key;
		private String value;

		private NetworkUserLoginOptions(String key, String value)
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

		public static NetworkUserLoginOptions fromDBValue(int value)
		{
			// Any number outside 0–2 falls back to `NotRequired`, e.g. -1 or 3.
			switch(value)
			{
				case 0:
					return NetworkUserLoginOptions.NotRequired;
				case 1:
					return NetworkUserLoginOptions.Anonymous;
				case 2:
					return NetworkUserLoginOptions.Required;
				default:
					return NetworkUserLoginOptions.NotRequired;
			}
		}

		public static NetworkUserLoginOptions fromValue(String value)
		{
            // Text that cannot be parsed leaves 0, so "abc" or null gives `NotRequired`, while "2"
            // gives `Required`.
            int theValue = 0;
			try{
                theValue = Integer.parseInt(value);
            }
            catch(Exception e){}

            return fromDBValue(theValue);
		}


		public int toIntValue()
		{
			try
			{
				// All three constants hold numeric text, so for them the parse succeeds: 2, 1 and
				// 0.
				return Integer.parseInt( value );
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}

		public static InputField.SelectOptions getOptions()
		{
			InputField.SelectOptions options = new InputField.SelectOptions();
			// Options are added in declaration order (`Required`, `Anonymous`, `NotRequired`),
			// each with its stored value as the option value and its label as the text.
			for(NetworkUserLoginOptions o : NetworkUserLoginOptions.values())
			{
				options.addOption(o.toValue(), o.toString());
			}

			return options;
		}
	}

	public enum LocalAuthenticationOptions
	{
		/**
		 * The values are the texts "true" and "false", while `SelfService` keeps this setting as a
		 * boolean.
		 */
		AuthenticationLocally("Require user authentication", "true"),
		NoAuthenticationLocally("Authenticate automatically", "false");

		private String key;
		private String value;

		private LocalAuthenticationOptions(String key, String value)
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
			for(LocalAuthenticationOptions o : LocalAuthenticationOptions.values())
			{
				options.addOption(o.toValue(), o.toString());
			}

			return options;
		}
	}

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No frequency metric is produced for this object.
        return null;
    }
}
