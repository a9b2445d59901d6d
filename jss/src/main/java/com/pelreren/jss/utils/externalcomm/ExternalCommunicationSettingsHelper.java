/*
 * Loads the HTTP proxy settings once from the database and caches them in a static field. It can
 * also turn those settings into a Commons HttpClient HostConfiguration for a given URI.
 * getHttpProxySettings reads on first use through readHttpProxySettings, which picks how to build
 * the HttpProxySettings from the stored proxy_type. getHostConfig takes such settings, and null or
 * disabled settings yield no configuration.
 */
package com.pelreren.jss.utils.externalcomm;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.URI;
import org.apache.log4j.Logger;

public class ExternalCommunicationSettingsHelper
{
    private static final Logger jamfLog = Logger.getLogger(ExternalCommunicationSettingsHelper.class);

    /**
     * Stays null until a read returns settings; a read that fails returns null, so the next call
     * queries the database again.
     */
    private static HttpProxySettings proxySettings = null;

    public static HttpProxySettings getHttpProxySettings()
    {
        if (proxySettings == null)
        {
            proxySettings = readHttpProxySettings();
        }
        return proxySettings;
    }

    private static HttpProxySettings readHttpProxySettings()
    {
        HttpProxySettings proxy = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT * FROM external_communication_settings WHERE external_communication_settings_id=?";

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // The settings live in the single row whose id is 1.
            ps.setInt(1, 1);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                int proxyType = rs.getInt("proxy_type");
                // getByType maps unknown codes to None rather than null, so the switch always has
                // a case to take.
                switch (HttpProxySettings.HttpProxyType.getByType(proxyType))
                {
                    case None:
                        proxy = new HttpProxySettings();
                        break;
                    case ReadFromDb:
                        proxy = new HttpProxySettings(rs);
                        break;
                    case ReadJavaSettings:
                        proxy = HttpProxySettings.createFromJavaSettings();
                        break;
                }
            }
            else
            {
                // No row means no proxy: the default object has proxyEnabled false.
                proxy = new HttpProxySettings();
            }
        }
        catch (Exception t)
        {
            // Any exception, including one from preparing or running the query, leaves proxy null,
            // and that null is returned and not cached.
            jamfLog.error("Problem retrieving HTTP proxy settings", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return proxy;
    }

    public static HostConfiguration getHostConfig(HttpProxySettings proxy, URI uri)
    {
        // A null return tells the caller there is no proxy host configuration to apply.
        if (proxy == null || !proxy.isProxyEnabled())
        {
            return null;
        }

        try
        {
            HostConfiguration hostConfig = new HostConfiguration();
            hostConfig.setHost(uri);
            hostConfig.setProxy(proxy.getProxyHost(), proxy.getProxyPort());
            return hostConfig;
        }
        catch (Exception e)
        {
            // Any exception from setting the host or proxy also falls back to null, the same as
            // having no proxy.
            jamfLog.error("Proxy settings found but HostConfiguration threw exception. Proxy will not be used.", e);
            return null;
        }

    }
}
