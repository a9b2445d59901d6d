/*
 * A keyed map that holds an IPAddress and a ResourcePath for one AirPrint printer. It can be built
 * from the two strings, from another DefaultData, or from an XML node. The node form parses
 * through DefaultData and copies only those two keys, so any other keys in the source are dropped.
 * The getters cast the stored values to String.
 */
package com.pelreren.jss.mdm.ipcu.payloads.airprint;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Node;

public class AirPrintDictionary extends DefaultData
{
    private static final long serialVersionUID = 232811986910852305L;

    public AirPrintDictionary(String IPAddress, String ResourcePath)
    {
        put("IPAddress",IPAddress);
        put("ResourcePath", ResourcePath);
    }

    public AirPrintDictionary(DefaultData data)
    {
        put("IPAddress", data.get("IPAddress"));
        put("ResourcePath", data.get("ResourcePath"));
    }

    public AirPrintDictionary(Node n)
    {
        this(new DefaultData(n));
    }

    /**
     * @return the IPAddress
     */
    public String getIPAddress()
    {
        return (String)get("IPAddress");
    }

    /**
     * @param IPAddress the IPAddress to set
     */
    public void setIPAddress(String IPAddress)
    {
        put("IPAddress", IPAddress);
    }

    /**
     * @return the ResourcePath
     */
    public String getResourcePath()
    {
        return (String)get("ResourcePath");
    }

    /**
     * @param ResourcePath the ResourcePath to set
     */
    public void setResourcePath(String ResourcePath)
    {
        put("ResourcePath", ResourcePath);
    }
}
