/*
 * Holds a proxy host, port, credentials and an enabled flag. These can come from one of three
 * sources: the no-argument default, which is disabled with an empty host and port -1; a database
 * row; or the JVM's http.proxy* system properties. The last two sources always mark the proxy as
 * enabled. HttpProxyType maps the stored integer code to the source to use.
 */
package com.pelreren.jss.utils.externalcomm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpProxySettings
{
    private static final Logger jamfLog = Logger.getLogger(HttpProxySettings.class);

    public enum HttpProxyType {
        None(-1),
        ReadFromDb(1),
        ReadJavaSettings(2);

        private int type = -1;
        /**
         * Enum constants are created before other static fields, so values() already returns every
         * constant when this map is built.
         */
        private static Map<Integer, HttpProxyType> byType = createByTypeMap();

        private static Map<Integer, HttpProxyType> createByTypeMap()
        {
            Map<Integer, HttpProxyType> map = new HashMap<>();
            for (HttpProxyType type : HttpProxyType.values())
            {
                map.put(type.getType(), type);
            }

            return map;
        }

        HttpProxyType(int type)
        {
            this.type = type;
        }

        public int getType()
        {
            return type;
        }

        public static HttpProxyType getByType(int proxyType)
        {
            // Codes with no constant fall back to None; for example getByType(3) gives None, and
            // getByType(2) gives ReadJavaSettings.
            if (byType.containsKey(proxyType)) {
                return byType.get(proxyType);
            }
            return None;
        }
    }

    // properties
    private boolean proxyEnabled = false;
    private String proxyHost = "";
    /**
     * -1 means no port was set.
     */
    private int proxyPort = -1;
    private String authUsername = "";
    private String authPassword = "";

    public HttpProxySettings()
    {}

    public HttpProxySettings(String proxyHost, int proxyPort)
    {
        proxyEnabled = true;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Under JDBC, a SQL NULL port reads as 0 and a NULL text column reads as null.
     */
    public HttpProxySettings(ResultSet rs) throws SQLException
    {
        proxyEnabled = true;
        proxyHost = rs.getString("http_proxy_host");
        proxyPort = rs.getInt("http_proxy_port");
        authUsername = rs.getString("http_proxy_auth_username");
        authPassword = rs.getString("http_proxy_auth_password");
    }

    public static HttpProxySettings createFromJavaSettings()
    {
        HttpProxySettings proxy = new HttpProxySettings();

        // System.getProperty returns null for any property that is unset, so host and credentials
        // may end up null.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPortStr = System.getProperty("http.proxyPort");
        String proxyUser = System.getProperty("http.proxyUser");
        String proxyPassword = System.getProperty("http.proxyPassword");

        // The password is left out of this debug line.
        jamfLog.debug("Reading Java properties for HTTP Proxy. " +
                "proxyHost:" + proxyHost + " , " +
                "proxyPort:" + proxyPortStr + " , " +
                "proxyUser:" + proxyUser);

        int proxyPort = -1;
        try
        {
            // A null or non-numeric value throws NumberFormatException, which is caught, so the
            // port stays -1; for example "8080" gives 8080 and "abc" gives -1.
            proxyPort = Integer.parseInt(proxyPortStr);
        }
        catch (Exception t) {}

        // The enabled flag is set whether or not the properties exist, so the result can be
        // enabled with a null host and port -1.
        proxy.setProxyEnabled(true);
        proxy.setProxyHost(proxyHost);
        proxy.setProxyPort(proxyPort);
        proxy.setAuthUsername(proxyUser);
        proxy.setAuthPassword(proxyPassword);

        return proxy;
    }

    public boolean isProxyEnabled()
    {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled)
    {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost()
    {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost)
    {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public String getAuthUsername()
    {
        return authUsername;
    }

    public void setAuthUsername(String authUsername)
    {
        this.authUsername = authUsername;
    }

    public String getAuthPassword()
    {
        return authPassword;
    }

    public void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }
}
