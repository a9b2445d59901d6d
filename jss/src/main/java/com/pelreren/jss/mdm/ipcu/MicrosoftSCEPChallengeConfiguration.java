/*
 * Loads, replaces and removes rows of ms_scep_challenge_configurations, each keyed by a payload
 * identifier and holding an NDES admin URL, account name and password. The two public lookups only
 * choose the key: a SCEP payload's identifier, or the fixed management framework identifier. Both
 * share one query that builds an instance from the first matching row. An instance made with the
 * public constructor keeps its field defaults until setters run. save deletes any row with the
 * same identifier and then inserts this instance's fields. The password field holds the value
 * decrypted by PasswordService and is encrypted again only when written.
 */
package com.pelreren.jss.mdm.ipcu;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Where a dynamic Microsoft CA challenge is fetched from (the NDES admin page and its account) for
 * one SCEP payload, or for the management framework. Rows of ms_scep_challenge_configurations are
 * keyed by the payload identifier.
 */
public class MicrosoftSCEPChallengeConfiguration
{
    private static final Logger jamfLog = Logger.getLogger(MicrosoftSCEPChallengeConfiguration.class);

    /** Payload identifier of the management framework's own configuration. */
    public static final String MANAGEMENT_FRAMEWORK_IDENTIFIER = "com.pelreren.scep.ms.managementFrameworkId";

    private String payloadIdentifier = "";
    /**
     * Stays -1 unless setConfigurationProfileID is called, and save writes it as it stands.
     */
    private int configurationProfileID = -1;
    /**
     * The three server fields have no setters, so an instance from the public constructor saves
     * these empty strings.
     */
    private String scepServerAdminURL = "";
    private String scepServerUsername = "";
    private String scepServerPassword = "";

    public MicrosoftSCEPChallengeConfiguration()
    {
    }

    /**
     * Reads the row at the current cursor position, so the caller must already have called next();
     * a SQL NULL in admin_url or username leaves that field null rather than empty.
     */
    private MicrosoftSCEPChallengeConfiguration(ResultSet rs) throws SQLException
    {
        payloadIdentifier = rs.getString("payload_identifier");
        configurationProfileID = rs.getInt("configuration_profile_id");
        scepServerAdminURL = rs.getString("admin_url");
        scepServerUsername = rs.getString("username");
        // Decrypted here, so getScepServerPassword returns the decrypted value rather than the
        // stored column.
        scepServerPassword = PasswordService.decrypt(rs.getString("password_encrypted"));
    }

    /**
     * Returns null both when no row exists for the payload's identifier and when the read fails.
     */
    public static MicrosoftSCEPChallengeConfiguration lookupForProfile(SCEP scep)
    {
        return lookup(scep.getPayloadIdentifier());
    }

    public static MicrosoftSCEPChallengeConfiguration lookupForManagementFrameworkSettings()
    {
        return lookup(MANAGEMENT_FRAMEWORK_IDENTIFIER);
    }

    /**
     * The stored configuration for the identifier, or null when there is none.
     */
    private static MicrosoftSCEPChallengeConfiguration lookup(String payloadIdentifier)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM ms_scep_challenge_configurations WHERE payload_identifier = ?");
            ps.setString(1, payloadIdentifier);
            rs = DataSource.executeQuery(ps);
            // Only the first matching row is read; any further rows with the same identifier are
            // ignored.
            return rs.next() ? new MicrosoftSCEPChallengeConfiguration(rs) : null;
        }
        catch (SQLException e)
        {
            // A database error is logged and then reported like a missing row, so a null result
            // alone does not tell the two cases apart.
            jamfLog.error("Error reading Microsoft SCEP challenge configuration " + payloadIdentifier, e);
            return null;
        }
        finally
        {
            // Reached after a found row, after no row and after an error, so the statement and
            // result set are handed to closeResultSet on every path.
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Replaces the stored configuration of this payload identifier with this one.
     */
    public boolean save()
    {
        PreparedStatement ps = null;
        try
        {
            // Removing the existing row first makes the insert a replacement of this identifier's
            // configuration rather than an additional row.
            delete();
            ps = DataSource.prepareStatementForExecute("INSERT INTO ms_scep_challenge_configurations "
                    + "(payload_identifier, configuration_profile_id, admin_url, username, password_encrypted) VALUES (?, ?, ?, ?, ?)");
            ps.setString(1, payloadIdentifier);
            ps.setInt(2, configurationProfileID);
            ps.setString(3, scepServerAdminURL);
            ps.setString(4, scepServerUsername);
            // Encrypted on the way in, matching the decrypt in the row constructor.
            ps.setString(5, PasswordService.encrypt(scepServerPassword));
            DataSource.execute(ps);
            // True only when the insert ran without an SQLException.
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error saving Microsoft SCEP challenge configuration " + payloadIdentifier, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    public boolean delete()
    {
        PreparedStatement ps = null;
        try
        {
            // Deletes every row with this identifier; it still returns true when no row matched.
            ps = DataSource.prepareStatementForExecute("DELETE FROM ms_scep_challenge_configurations WHERE payload_identifier = ?");
            ps.setString(1, payloadIdentifier);
            DataSource.execute(ps);
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error deleting Microsoft SCEP challenge configuration " + payloadIdentifier, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    public void setPayloadIdentifier(String payloadIdentifier)
    {
        this.payloadIdentifier = payloadIdentifier;
    }

    public void setConfigurationProfileID(int configurationProfileID)
    {
        this.configurationProfileID = configurationProfileID;
    }

    public String getScepServerAdminURL()
    {
        return scepServerAdminURL;
    }

    public String getScepServerUsername()
    {
        return scepServerUsername;
    }

    public String getScepServerPassword()
    {
        return scepServerPassword;
    }
}
