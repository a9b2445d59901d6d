/*
 * Represents one device group of the education payload and writes itself as a plist dict holding
 * Identifier, Name and SerialNumbers.
 */
package com.pelreren.jss.mdm.ipcu.payloads.education;

import com.pelreren.jss.mdm.ipcu.XMLAppendable;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A group of devices (by serial number) that a class uses, as listed in the education payload.
 */
public class DeviceGroup implements XMLAppendable
{
    private String identifier;
    private String name;
    /**
     * This starts as an empty list and has no setter. Callers fill it through the list that
     * getSerialNumbers returns.
     */
    private List<String> serialNumbers = new ArrayList<String>();

    @Override
    public void appendXML(Document doc, Node parent)
    {
        Element dict = doc.createElement("dict");
        // The dict is attached to parent before its keys are added, so the keys go into a node
        // that is already in the tree.
        parent.appendChild(dict);
        XMLFormatUtility.appendValue(identifier, "Identifier", doc, dict);
        XMLFormatUtility.appendValue(name, "Name", doc, dict, true);
        XMLFormatUtility.appendValue(serialNumbers, "SerialNumbers", doc, dict);
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<String> getSerialNumbers()
    {
        return serialNumbers;
    }

    @Override
    public String toString()
    {
        return "DeviceGroup [identifier=" + identifier + ", name=" + name + ", serialNumbers=" + serialNumbers + "]";
    }
}
