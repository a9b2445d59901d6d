/*
 * Reads and writes the client_security table and keeps a static cached copy of the settings. read
 * builds a ClientSecurity from the first row, or returns a default object when there is no row or
 * an error occurs. update empties the table and then inserts a single row built from the object.
 * refresh reads the row again into the static cache that getJSSClientSecurity returns. SkewOptions
 * supplies the clock skew choices for a dropdown, and create and delete return false.
 */
package com.pelreren.jss.objects.computermanagementframework.clientsecurity;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ClientSecurityHelper extends CRUDHelper<ClientSecurity>
{
	private static Logger jamfLog = Logger.getLogger(ClientSecurityHelper.class);
	public ClientSecurityHelper()
	{
		super(new ClientSecurity());
	}

	//Cached single client security object, set on refresh.
	private static ClientSecurity jssClientSecurity = null;

	public static ClientSecurity getJSSClientSecurity()
	{
		return jssClientSecurity;
	}

	protected static void setJSSClientSecurity(ClientSecurity jssClientSecurity)
	{
        ClientSecurityHelper.jssClientSecurity = jssClientSecurity;
	}

	protected boolean create(ClientSecurity object)
	{
		return false;
	}

	/**
	 * The id is ignored; whatever row the query returns first is used.
	 */
	protected ClientSecurity read(int id)
	{
		ClientSecurity clientSecurity = new ClientSecurity();
        PreparedStatement ps = null;
		ResultSet rs = null;
		try
        {
            String STATEMENT_SELECT = ""
					+ "SELECT * "
					+ "FROM client_security";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			rs = DataSource.executeQuery(ps);

			if(rs.next()) {
				// When there are no rows, the default object built above is returned.
				clientSecurity = new ClientSecurity(rs);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the default object is returned, so a failure looks the same to
			// the caller as an empty table.
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return clientSecurity;
	}

	protected boolean update(ClientSecurity jssClientSecurity)
	{
		PreparedStatement ps = null;
		boolean output = false;
		try
		{
			// Emptying the table before the insert keeps it at no more than one row.
			String STATEMENT_TRUNCATE = "TRUNCATE client_security";
			ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
			DataSource.execute(ps);
			String STATEMENT_INSERT =
					"INSERT INTO client_security" +
							" (enable_certificate_based_authentication," +
							" enable_push_notifications," +
							" jss_certificate_is_valid," +
							" max_clock_skew," +
							" verify_message_signatures," +
							" require_certificate_communication," +
							" package_validation_level)" +
							" VALUES(?, ?, ?, ?, ?, ?, ?)";

			ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
			// Flags are written as 1 or 0, which the ResultSet constructor reads back with == 1.
			ps.setInt(1, jssClientSecurity.isEnableCertificateCommunication() ? 1 : 0);
			ps.setInt(2, jssClientSecurity.isEnablePushNotifications() ? 1 : 0);
			ps.setInt(3, jssClientSecurity.isCertificateValid() ? 1: 0);
			ps.setInt(4, jssClientSecurity.getMaxClockSkew());
			ps.setInt(5, jssClientSecurity.isVerifyMessageSignatures() ? 1 : 0);
			ps.setInt(6, jssClientSecurity.isRequireCertificateCommunication() ? 1 : 0);
			// A null level would throw here; the exception is caught and logged, and the method
			// returns false.
			ps.setInt(7, jssClientSecurity.getPackageValidationLevel().getValue());
			DataSource.execute(ps);
			// This is only reached after both the truncate and the insert have run without
			// throwing.
			output = true;
		}
		catch(Exception ex)
		{
			jamfLog.error(ex, ex);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;
	}

	protected boolean delete(ClientSecurity object)
	{
		return false;
	}

	public void refresh()
	{
		// The cache is filled from a fresh read before the superclass refresh runs.
		ClientSecurityHelper.setJSSClientSecurity(new ClientSecurityHelper().read(0));
		super.refresh();
	}

	/**
	 * Values are in seconds, for example FIVE_MINUTES = 5 * 60 = 300; -1 stands for no maximum,
	 * matching the ClientSecurity default.
	 */
	public enum SkewOptions
	{
		COMPUTERS("No Maximum", -1),
		FIVE_MINUTES("5 minutes", 5 * 60),
		FIFTEEN_MINUTES("15 minutes", 15 * 60);


		private String key;
		private int value;

		SkewOptions(String key, int value)
		{
			this.key = key;
			this.value = value;
		}

		/**
		 * The label returned here becomes the text of each dropdown option.
		 */
		public String toString()
		{
			return key;
		}

		public int toValue()
		{
			return value;
		}

		public static InputField.SelectOptions getOptions()
		{
			InputField.SelectOptions options = new InputField.SelectOptions();
			for (SkewOptions o : SkewOptions.values())
			{
				options.addOption(o.toValue(), o.toString());
			}
			return options;
		}
	}

	public List<FreqWrapper> getFrequencyDistributionMetric(){
		// No metrics are provided for this object, so this returns null.
		return null;
	}

}
