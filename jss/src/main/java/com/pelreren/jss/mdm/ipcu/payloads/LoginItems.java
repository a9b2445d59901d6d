/*
 * Holds the login items of a managed login items payload, plus one flag that appendXML never
 * writes. appendXML writes the parent's keys, then always writes the
 * AutoLaunchedApplicationDictionary-managed key with an array and lets each LoginItem append its
 * own entry. Loading rebuilds the list from the stored array through
 * setAutoLaunchedApplicationDictionary_managed. The suppression flag comes out only through
 * getLoginWindow, which builds a separate LoginWindow payload for the caller.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.payloads.loginitems.LoginItem;
import com.pelreren.jss.mdm.ipcu.payloads.loginwindow.LoginWindow;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Items opened at login (AutoLaunchedApplicationDictionary-managed). When the user must not be
 * able to suppress them, a login window payload saying so is written next to this one.
 */
public class LoginItems extends Payload
{
    public static final String PayloadType = "com.apple.loginitems.managed";

    private List<LoginItem> items;
    /**
     * Defaults to false. It is not part of this payload's XML and is read only by getLoginWindow.
     */
    private boolean disableLoginItemsSuppression;

    public LoginItems()
    {
        super(PayloadType, "Login Items", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        items = new ArrayList<LoginItem>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // The key is written before the array, as plist pairs them. Both are written even with no
        // items, which gives an empty array.
        Element key = doc.createElement("key");
        Text text = doc.createTextNode("AutoLaunchedApplicationDictionary-managed");
        key.appendChild(text);
        parent.appendChild(key);
        Element array = doc.createElement("array");
        parent.appendChild(array);
        for (LoginItem item : items)
        {
            // Each item adds its own element to the shared array.
            item.appendXML(doc, array);
        }
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * fromXML's setter for the AutoLaunchedApplicationDictionary-managed array.
     */
    public void setAutoLaunchedApplicationDictionary_managed(Node array)
    {
        // Replaces the list; array entries that are not DefaultData dictionaries are skipped.
        items = new ArrayList<LoginItem>();
        for (Object o : DefaultData.createArray(array))
        {
            if (o instanceof DefaultData)
            {
                DefaultData data = (DefaultData) o;
                // An entry with no Hide value gets false written into the loaded data before its
                // item is built, so every item built here has a Hide value.
                if (data.get("Hide") == null)
                {
                    data.put("Hide", Boolean.FALSE);
                }
                items.add(new LoginItem(data));
            }
        }
    }

    public void setDisableLoginItemsSuppression(boolean disableLoginItemsSuppression)
    {
        this.disableLoginItemsSuppression = disableLoginItemsSuppression;
    }

    /**
     * The login window payload that stops the user suppressing these items, or null when they
     * may.
     */
    public LoginWindow getLoginWindow()
    {
        if (!disableLoginItemsSuppression)
        {
            return null;
        }
        // Builds a new LoginWindow on each call, carrying only the suppression setting and this
        // payload's device type.
        LoginWindow loginWindow = new LoginWindow();
        loginWindow.setDisableLoginItemsSuppression(true);
        loginWindow.setDeviceType(getDeviceType());
        return loginWindow;
    }
}
