/*
 * Loads, caches and saves the single set of SSO settings kept in the sso_settings table. A static
 * cache is filled lazily from read on first access, and the static flag checks that SsoFilter
 * calls on each request are answered from it. refresh reloads the cache and then pushes it to
 * SSOUtils and SSOKeystoreHelper. Saving goes through update, which empties the table via delete
 * and then inserts one fresh row, so after a successful save the table holds exactly that row.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SSOUtils;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

@DependsOn(JSSServerURLHelper.class)
public class SSOSettingsHelper extends CRUDHelper<SSOSettings>
{
    private static Logger jamfLog = org.apache.log4j.Logger.getLogger(SSOSettingsHelper.class);

    /**
     * Process-wide cache shared by every instance and by the static accessors. Null means not yet
     * loaded. delete replaces it with a blank SSOSettings rather than null, so getSsoSettings
     * returns that blank object until refresh runs.
     */
    private static SSOSettings ssoSettings;

    public SSOSettingsHelper()
    {
        super(new SSOSettings());
    }

    /**
     * Reads the database only when the cache is null; later calls return the cached object even if
     * the table has changed since.
     */
    public static SSOSettings getSsoSettings()
    {
        if (ssoSettings == null)
        {
            ssoSettings = new SSOSettingsHelper().read(0);
        }
        return ssoSettings;
    }

    public static boolean isSsoEnabledForJss()
    {
        return getSsoSettings().isEnabledJss();
    }

    public static boolean isSsoEnabledForOSX()
    {
        return getSsoSettings().isEnabledOsx();
    }

    public static boolean isSsoEnabledForEnrollment()
    {
        return getSsoSettings().isEnabledEnrollment();
    }

    public static boolean isSsoBypassEnabled()
    {
        return getSsoSettings().isEnabledBypass();
    }

    /**
     * Order matters: the cache is reloaded first, so SSOUtils and the keystore helper are
     * refreshed from the new values, and only then does the base refresh run.
     */
    public void refresh()
    {
        ssoSettings = new SSOSettingsHelper().read(0);
        SSOUtils.refreshSsoConfiguration(ssoSettings);
        SSOKeystoreHelper.refresh();
        super.refresh();
    }

    /**
     * Writes nothing and reports success; in this class rows reach the table only through update.
     */
    protected boolean create(SSOSettings object)
    {
        return true;
    }

    /**
     * The id argument is ignored and every row is selected. Each row overwrites settings, so with
     * several rows the last one returned wins. With no rows a default SSOSettings is returned. On
     * an exception it is logged and whatever was built so far is returned, so the result is never
     * null.
     */
    protected SSOSettings read(int id)
    {
        SSOSettings settings = new SSOSettings();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM sso_settings";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                settings = new SSOSettings(rs);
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
        return settings;
    }

    /**
     * Replace-style save: the table is truncated first, and a false from delete stops the method
     * before inserting. If the insert then fails, the table stays empty and false is returned.
     */
    protected boolean update(SSOSettings settings)
    {
        if (!delete())
        {
            return false;
        }
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_UPDATE = "INSERT INTO sso_settings (is_enabled_jss, is_enabled_bypass, is_enabled_osx, is_enabled_enrollment, is_enabled_idp_slo," +
                    "sso_providerType, sso_providerName, saml_entity_id, saml_idp_url, saml_session_timeout, " +
                    "saml_federationMetadataFileName, saml_federationMetadataFile," +
                    "keystore_file, keystore_fileName, keystore_storePass, keystore_defaultKey, keystore_key, keystore_pass, keystore_setupType, keystore_type, nameId_mapping," +
                    "group_attribute_name, group_rdn_key) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // Values are read from a copy made by the copy constructor, while the provider name
            // below is taken from the original settings argument.
            SSOSettings localSettings = new SSOSettings(settings);
            SSOKeystore keystore = localSettings.getKeystore();

            // Booleans are stored as 1 or 0 integer columns.
            ps.setInt(1, localSettings.isEnabledJss() ? 1 : 0);
            ps.setInt(2, localSettings.isEnabledBypass() ? 1 : 0);
            ps.setInt(3, localSettings.isEnabledOsx() ? 1 : 0);
            ps.setInt(4, localSettings.isEnabledEnrollment() ? 1 : 0);
            ps.setInt(5, localSettings.isEnabledIdpSingleLogout() ? 1 : 0);
            ps.setInt(6, localSettings.getProviderTypeID());
            ps.setString(7, getFinalProviderName(settings));
            ps.setString(8, localSettings.getEntityID());
            ps.setString(9, localSettings.getIdpURL());
            ps.setInt(10, localSettings.getSessionTimeout());
            ps.setString(11, localSettings.getMetadataFileName());
            // Metadata and keystore bytes are written as blobs through in-memory streams.
            ps.setBlob(12, new ByteArrayInputStream(localSettings.getFederationMetadataFile()));
            ps.setBlob(13, new ByteArrayInputStream(keystore.getKeystoreFile()));
            ps.setString(14, keystore.getKeystoreFileName());
            // Both keystore passwords are encrypted with PasswordService before storage; the other
            // keystore strings are stored as given.
            ps.setString(15, PasswordService.encrypt(keystore.getStorePass()));
            ps.setString(16, keystore.getDefaultKey());
            ps.setString(17, keystore.getKey());
            ps.setString(18, PasswordService.encrypt(keystore.getPass()));
            ps.setString(19, keystore.getKeystoreSetupType().getName());
            ps.setString(20, keystore.getType().getName());
            ps.setInt(21, localSettings.getNameIdMapping());
            ps.setString(22, localSettings.getGroupAttributeName());
            ps.setString(23, localSettings.getGroupRdnKey());
            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * When the chosen provider's name equals that of the Other entry, the free-text name from
     * getOtherProviderTypeName is stored instead; otherwise the provider name itself is stored.
     */
    private String getFinalProviderName(SSOSettings settings)
    {
        if (settings.getProviderName().equals(SSOProviders.Other.providerName()))
            return settings.getOtherProviderTypeName();

        return settings.getProviderName();
    }

    protected boolean delete(SSOSettings object)
    {
        return delete();
    }

    /**
     * Empties the whole table with TRUNCATE. On success the static cache is reset to a blank
     * SSOSettings; on a SQLException the error is logged and the cache is left as it was.
     */
    protected boolean delete()
    {
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_TRUNCATE = "TRUNCATE sso_settings";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        ssoSettings = new SSOSettings();
        return true;
    }

    /**
     * Returns null, so this helper reports no frequency metric.
     */
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return null;
    }
}
