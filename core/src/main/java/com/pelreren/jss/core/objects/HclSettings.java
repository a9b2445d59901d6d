/*
 * Mutable settings holder for one remote HCL host: identity, enablement, port, IP lists, requested
 * commands, an inventory field with its type, bundle version and status. The two IP lists are
 * copied on both set and get, so callers never share them with this object, while the command list
 * is stored and returned as the same reference.
 */
package com.pelreren.jss.core.objects;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * POJO that represents at time inventory settings
 */
public class HclSettings
{

    private int id;
    /**
     * Boxed, so it stays null until set; version, port and deviceInventoryField below behave the
     * same way.
     */
    private Integer jsamId;
    private boolean enabled;
    private String name;
    private Integer version;
    private Integer port;
    /**
     * Starts empty rather than null, so getSingleIps returns an empty list before any set call.
     */
    private List<String> singleIps = new ArrayList<String>();
    /**
     * Each entry is a pair of two strings; the getter and setter copy the list, but the Pair
     * objects inside it are shared.
     */
    private List<Pair<String, String>> rangeIps = new ArrayList<Pair<String, String>>();
    private List<HclCommand> hclCommands = new ArrayList<HclCommand>();
    private Integer deviceInventoryField;
    private HclFieldType hclFieldType;
    private String bundleVersion;
    private HclStatusCode hclStatus;

    public int getId()
    {
        return this.id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public Integer getJsamId()
    {
        return jsamId;
    }

    public void setJsamId( Integer jsamId )
    {
        this.jsamId = jsamId;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public Integer getVersion()
    {
        return version;
    }

    public void setVersion( Integer version )
    {
        this.version = version;
    }

    public List<String> getSingleIps()
    {
        // Returns a fresh copy, so adding to the returned list does not change these settings;
        // setSingleIps(null) throws NullPointerException from the ArrayList constructor.
        return new ArrayList<String>( singleIps );
    }

    public void setSingleIps( List<String> singleIps )
    {
        this.singleIps = new ArrayList<String>( singleIps );
    }

    public List<Pair<String, String>> getRangeIps()
    {
        return new ArrayList<Pair<String, String>>( rangeIps );
    }

    public void setRangeIps( List<Pair<String, String>> rangeIps )
    {
        this.rangeIps = new ArrayList<Pair<String, String>>( rangeIps );
    }

    public Integer getPort()
    {
        return port;
    }

    public void setPort( Integer port )
    {
        this.port = port;
    }

    public List<HclCommand> getHclCommands()
    {
        // Returns the stored list itself, so changes a caller makes to it show up here;
        // setHclCommands likewise keeps the passed list as is, even null.
        return hclCommands;
    }

    public void setHclCommands( List<HclCommand> hclCommands )
    {
        this.hclCommands = hclCommands;
    }

    public Integer getDeviceInventoryField()
    {
        return deviceInventoryField;
    }

    public void setDeviceInventoryField( Integer deviceInventoryField )
    {
        this.deviceInventoryField = deviceInventoryField;
    }

    public HclFieldType getHclFieldType()
    {
        return hclFieldType;
    }

    public void setHclFieldType( HclFieldType hclFieldType )
    {
        this.hclFieldType = hclFieldType;
    }

    public String getBundleVersion()
    {
        return bundleVersion;
    }

    public void setBundleVersion( String bundleVersion )
    {
        this.bundleVersion = bundleVersion;
    }

    public HclStatusCode getHclStatus()
    {
        return hclStatus;
    }

    public void setHclStatus( HclStatusCode hclStatus )
    {
        this.hclStatus = hclStatus;
    }
}
