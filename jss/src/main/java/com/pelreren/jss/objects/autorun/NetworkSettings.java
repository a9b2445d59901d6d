/*
 * Holds one network interface's settings as strings: configure mode, DHCP client id, DNS, IP,
 * router, search domains and subnet. A new instance starts with "Using DHCP" and every other field
 * empty. The ResultSet constructor fills it from airport_* columns. AutoRunDataHelper.update
 * writes the same getters into either the airport_* or the ethernet_* columns.
 */
package com.pelreren.jss.objects.autorun;

import java.sql.ResultSet;
import java.sql.SQLException;

public class NetworkSettings
{
    /**
     * Default mode for an unconfigured interface; the other fields default to empty strings rather
     * than null.
     */
    private String configure = "Using DHCP";
    private String dhcpClientID = "";
    private String dns = "";
    private String ip = "";
    private String router = "";
    private String searchDomains = "";
    private String subnet = "";

    public NetworkSettings()
    {
    }

    // Loads the settings from the airport_* columns of the row
    public NetworkSettings(ResultSet rs) throws SQLException
    {
        // Values are stored as returned, so a SQL NULL column replaces the default with null.
        this.setConfigure(rs.getString("airport_type"));
        setDhcpClientID(rs.getString("airport_id"));
        setDns(rs.getString("airport_dns"));
        setIp(rs.getString("airport_ip"));
        setRouter(rs.getString("airport_router"));
        setSearchDomains(rs.getString("airport_search"));
        setSubnet(rs.getString("airport_subnet"));
    }

    public String getConfigure()
    {
        return configure;
    }

    public void setConfigure(String configure)
    {
        this.configure = configure;
    }

    public String getDhcpClientID()
    {
        return dhcpClientID;
    }

    public void setDhcpClientID(String dhcpClientID)
    {
        this.dhcpClientID = dhcpClientID;
    }

    public String getDns()
    {
        return dns;
    }

    public void setDns(String dns)
    {
        this.dns = dns;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getRouter()
    {
        return router;
    }

    public void setRouter(String router)
    {
        this.router = router;
    }

    public String getSearchDomains()
    {
        return searchDomains;
    }

    public void setSearchDomains(String searchDomains)
    {
        this.searchDomains = searchDomains;
    }

    public String getSubnet()
    {
        return subnet;
    }

    public void setSubnet(String subnet)
    {
        this.subnet = subnet;
    }
}
