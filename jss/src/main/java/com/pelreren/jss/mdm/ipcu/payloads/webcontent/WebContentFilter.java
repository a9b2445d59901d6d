/*
 * Builds the com.apple.webcontent-filter payload, whose keys depend on filterTypeOption. appendXML
 * takes one of three branches: PLUGIN writes the plug-in name, bundle ID and server address and
 * stops; SPECIFIC_WEBSITES writes the bookmarks; any other option writes AutoFilterEnabled and the
 * permitted URLs. Both built-in branches end with the blacklisted URLs. The setters that take a
 * Node or a profile value rebuild the fields, and three of them change filterTypeOption as a side
 * effect.
 */
package com.pelreren.jss.mdm.ipcu.payloads.webcontent;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WebContentEnums.WebContentFilterOption;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Web content filter: either the built-in filter, limiting adult content (with permitted and
 * blacklisted URLs) or allowing only the whitelisted bookmarks, or a filter plug-in.
 */
public class WebContentFilter extends Payload
{
    public static final String PayloadType = "com.apple.webcontent-filter";

    private WebContentFilterOption filterTypeOption;
    private List<String> PermittedURLs;
    private List<String> BlacklistedURLs;
    private List<WhitelistedBookmark> WhitelistedBookmarks;
    private String PluginBundleID;
    private String UserDefinedName;
    private String ServerAddress;

    public WebContentFilter()
    {
        super(PayloadType, "Web Content Filter", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        filterTypeOption = WebContentFilterOption.ADULT_CONTENT;
        PermittedURLs = new ArrayList<String>();
        BlacklistedURLs = new ArrayList<String>();
        WhitelistedBookmarks = new ArrayList<WhitelistedBookmark>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // The plug-in branch returns early, so no URL or bookmark list is written for it, even
        // when those lists hold values.
        if (filterTypeOption == WebContentFilterOption.PLUGIN)
        {
            XMLFormatUtility.appendValue("Plugin", "FilterType", doc, parent);
            XMLFormatUtility.appendValue(UserDefinedName, "UserDefinedName", doc, parent, true);
            XMLFormatUtility.appendValue(PluginBundleID, "PluginBundleID", doc, parent, true);
            XMLFormatUtility.appendValue(ServerAddress, "ServerAddress", doc, parent, true);
            return;
        }
        // From here on the filter is built in. The FilterType string is a constant and is not
        // derived from the option.
        XMLFormatUtility.appendValue("BuiltIn", "FilterType", doc, parent);
        if (filterTypeOption == WebContentFilterOption.SPECIFIC_WEBSITES)
        {
            XMLFormatUtility.appendValue(WhitelistedBookmarks, "WhitelistedBookmarks", doc, parent);
        }
        else
        {
            // On this branch AutoFilterEnabled is the constant true rather than a field. The
            // branch covers ADULT_CONTENT and any other option that is neither PLUGIN nor
            // SPECIFIC_WEBSITES.
            XMLFormatUtility.appendValue(true, "AutoFilterEnabled", doc, parent);
            XMLFormatUtility.appendValue(PermittedURLs, "PermittedURLs", doc, parent, true);
        }
        XMLFormatUtility.appendValue(BlacklistedURLs, "BlacklistedURLs", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    public void setFilterTypeOption(WebContentFilterOption filterTypeOption)
    {
        this.filterTypeOption = filterTypeOption;
    }

    /**
     * Read from a profile: a plug-in filter, or the built-in one.
     */
    public void setFilterType(String filterType)
    {
        // Only "Plugin" changes the option. "BuiltIn" or any other string keeps the current one,
        // leaving the choice to the bookmark and auto-filter setters.
        if ("Plugin".equals(filterType))
        {
            filterTypeOption = WebContentFilterOption.PLUGIN;
        }
    }

    public void setAutoFilterEnabled(boolean autoFilterEnabled)
    {
        // False leaves the option unchanged. setFilterType, this setter and
        // setWhitelistedBookmarks each overwrite filterTypeOption, so the last one called wins:
        // bookmarks read before AutoFilterEnabled=true end as ADULT_CONTENT.
        if (autoFilterEnabled)
        {
            filterTypeOption = WebContentFilterOption.ADULT_CONTENT;
        }
    }

    public void setWhitelistedBookmarks(Node array)
    {
        // Receiving a bookmark array on its own switches the filter to SPECIFIC_WEBSITES. The list
        // is rebuilt, not appended to.
        filterTypeOption = WebContentFilterOption.SPECIFIC_WEBSITES;
        WhitelistedBookmarks = new ArrayList<WhitelistedBookmark>();
        for (Object o : DefaultData.createArray(array))
        {
            // Entries that are not DefaultData dicts are skipped without notice.
            if (o instanceof DefaultData)
            {
                WhitelistedBookmarks.add(new WhitelistedBookmark((DefaultData) o));
            }
        }
    }

    public void setPermittedURLs(Node array)
    {
        PermittedURLs = strings(array);
    }

    public void setBlacklistedURLs(Node array)
    {
        BlacklistedURLs = strings(array);
    }

    /**
     * Turns each array element into its String.valueOf text, so a null element becomes "null".
     * Each call returns a new list.
     */
    private static List<String> strings(Node array)
    {
        List<String> list = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            list.add(String.valueOf(o));
        }
        return list;
    }

    public void setPluginBundleID(String pluginBundleID)
    {
        PluginBundleID = pluginBundleID;
    }

    public void setUserDefinedName(String userDefinedName)
    {
        UserDefinedName = userDefinedName;
    }

    public void setServerAddress(String serverAddress)
    {
        ServerAddress = serverAddress;
    }

    /**
     * Adds to the current list without touching filterTypeOption, so the bookmarks appear in the
     * output only while the option is SPECIFIC_WEBSITES.
     */
    public void addWhitelistedBookmark(WhitelistedBookmark bookmark)
    {
        WhitelistedBookmarks.add(bookmark);
    }

    public void addBlacklistedURLs(String url)
    {
        BlacklistedURLs.add(url);
    }
}
