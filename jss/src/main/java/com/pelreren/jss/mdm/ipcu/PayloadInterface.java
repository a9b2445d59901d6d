package com.pelreren.jss.mdm.ipcu;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface PayloadInterface {

    /**
     * Returns false when the given payload must not appear alongside this one in the same profile.
     */
    boolean canCoexist(Payload p);

    void setDefaults();

    /**
     * Adds the XML section of this payload to parent
     *
     *
     * @param doc XML Document
     * @param parent parent dict node
     * @param ampc device to build data for
     * @param tab tab object containing profile data
     */
    void appendXML(Document doc, Node parent,
                   AppleMDMCapable ampc, Configuration tab)
            throws ConfigurationProfileException;

    /**
     * Fills this payload from the dict node read from an existing profile.
     */
    void fromXML(Node parent);
}
