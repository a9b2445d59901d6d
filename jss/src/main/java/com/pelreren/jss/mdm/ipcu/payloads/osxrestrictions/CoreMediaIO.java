/*
 * Models the CoreMediaIO support payload, holding one flag for whether device access is allowed,
 * true by default. Only a no-argument constructor exists, so the description passed to the
 * superclass is always empty. appendXML writes the common payload entries and then the flag.
 * fromXML delegates to the base class.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CoreMediaIO extends Payload {

    public static final String PayloadType = "com.apple.coremediaio.support";

    private boolean deviceAccessAllowed;

    public CoreMediaIO() {
        super(PayloadType, "CoreMediaIO Support", "");
        setDefaults();
    }

    @Override
    public void setDefaults() {
        PayloadTypes.initializeStrings(this);
        deviceAccessAllowed = true;
    }

    @Override
    public void appendXML(final Document doc, final Node parent, final AppleMDMCapable device,
                          final Configuration configuration) throws ConfigurationProfileException {
        super.appendXMLParent(doc, parent);
        // The key is written with spaces, Device Access Allowed, unlike the camel-case field name,
        // so code matching the field to its key cannot assume the two agree.
        XMLFormatUtility.appendValue(deviceAccessAllowed, "Device Access Allowed", doc, parent, false);
    }

    @Override
    public void fromXML(Node parent) {
        super.fromXML(parent, this);
    }

    public boolean isDeviceAccessAllowed() {
        return deviceAccessAllowed;
    }

    public void setDeviceAccessAllowed(boolean deviceAccessAllowed) {
        this.deviceAccessAllowed = deviceAccessAllowed;
    }

    @Override
    public boolean isAllowMultiplePayloads() {
        return false;
    }
}
