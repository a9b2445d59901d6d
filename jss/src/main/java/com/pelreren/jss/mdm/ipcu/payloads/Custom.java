/*
 * Holds one preference domain and its settings, and writes them as a PayloadContent dict nested as
 * domain, then a Forced list, then mcx_preference_settings. Settings arrive three ways:
 * setPayloadContent(Node) unwraps that same nesting from a stored plist, setData parses an
 * uploaded file, and readObjectChangesFromRequest takes the domain and plist XML from the form.
 * All three paths share the domain and settings fields. setPayloadContent and the form reader keep
 * the previous settings when they find none usable.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Custom settings: the preferences of one domain, forced on the computer (PayloadContent, domain,
 * Forced, mcx_preference_settings). The settings come from an uploaded plist or from the page.
 */
public class Custom extends Payload
{
    public static final String PayloadType = "com.apple.ManagedClient.preferences";

    public static final String SIDE_TAB_CUSTOM = "Custom Settings";
    public static final String FIELD_CUSTOM_DOMAIN = "FIELD_CUSTOM_DOMAIN";
    public static final String FIELD_CUSTOM_SETTINGS = "FIELD_CUSTOM_SETTINGS";

    private String domain;
    private DefaultData settings;
    private FileItem uploadedFile;

    public Custom()
    {
        super(PayloadType, "Custom Settings", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        settings = new DefaultData();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // The PayloadContent key and an empty dict are written every time, even when there is no
        // domain.
        Element key = doc.createElement("key");
        key.appendChild(doc.createTextNode("PayloadContent"));
        parent.appendChild(key);
        Element content = doc.createElement("dict");
        parent.appendChild(content);
        // With a blank domain the dict stays empty and the settings are left out.
        if (StringUtils.isBlank(domain))
        {
            return;
        }
        // Builds domain -> Forced -> [ {mcx_preference_settings: settings} ], where the Forced
        // value is a one-element list.
        DefaultData forced = new DefaultData();
        forced.put("mcx_preference_settings", settings);
        List<DefaultData> forcedList = new ArrayList<DefaultData>();
        forcedList.add(forced);
        DefaultData domainData = new DefaultData();
        domainData.setName(domain);
        domainData.put("Forced", forcedList);
        // The wrapper is named by the domain string and written inside the content dict.
        domainData.appendXML(doc, content);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * Reads the first domain of the PayloadContent dict and its forced settings.
     */
    @SuppressWarnings("unchecked")
    public void setPayloadContent(Node dict)
    {
        DefaultData content = new DefaultData(dict);
        for (Map.Entry<String, Object> entry : content.entrySet())
        {
            // The domain is set from the first entry the dict yields, even when that entry's value
            // has the wrong shape.
            domain = entry.getKey();
            if (entry.getValue() instanceof DefaultData)
            {
                Object forced = ((DefaultData) entry.getValue()).get("Forced");
                // Each step is type-checked, so a missing Forced key, an empty list or a non-dict
                // element leaves the settings unchanged.
                if (forced instanceof List && !((List<Object>) forced).isEmpty() && ((List<Object>) forced).get(0) instanceof DefaultData)
                {
                    Object prefs = ((DefaultData) ((List<Object>) forced).get(0)).get("mcx_preference_settings");
                    if (prefs instanceof DefaultData)
                    {
                        settings = (DefaultData) prefs;
                    }
                }
            }
            // Only the first entry is read, and an empty dict changes neither the domain nor the
            // settings.
            break;
        }
    }

    /** The preference domain whose settings are forced; the payload's form shows it. */
    public String getDomain()
    {
        return domain;
    }

    /**
     * The settings as plist XML.
     */
    public String getPayloadContent()
    {
        return settings.toXML();
    }

    /**
     * Takes the settings from an uploaded plist (XML or binary).
     */
    public void setData(InputStream in) throws IOException
    {
        // Replaces the settings with the parse of the whole stream's bytes and leaves the domain
        // untouched.
        settings = DefaultData.initWithBinaryData(org.apache.commons.io.IOUtils.toByteArray(in));
    }

    /**
     * Reads the domain and the settings (plist XML) from the page.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        String suffix = "_" + getIndex();
        // Stored even when blank, so a blank form entry clears the earlier domain, and appendXML
        // then writes an empty dict.
        domain = request.getParameter(FIELD_CUSTOM_DOMAIN + suffix);
        if (StringUtils.isBlank(domain))
        {
            incrementErrorCount();
            if (response != null)
            {
                response.addErrorToRequest(FIELD_CUSTOM_DOMAIN + suffix, "", TAB_PROFILE, SIDE_TAB_CUSTOM, null, null);
            }
        }
        String xml = request.getParameter(FIELD_CUSTOM_SETTINGS + suffix);
        // A blank settings field is not an error and keeps the settings already held, such as ones
        // set by setData.
        if (StringUtils.isNotBlank(xml))
        {
            try
            {
                // Text that is not a valid plist throws IllegalArgumentException, which is counted
                // and shown with a message, and the earlier settings stay.
                settings = new DefaultData(xml);
            }
            catch (IllegalArgumentException e)
            {
                incrementErrorCount();
                if (response != null)
                {
                    response.addErrorToRequest(FIELD_CUSTOM_SETTINGS + suffix, "The settings are not a valid plist", TAB_PROFILE, SIDE_TAB_CUSTOM, null, null);
                }
            }
        }
    }

    public FileItem getUploadedFile()
    {
        return uploadedFile;
    }

    public void setUploadedFile(FileItem uploadedFile)
    {
        this.uploadedFile = uploadedFile;
    }
}
