/*
 * Models one class of the education payload as an XMLAppendable dict. It holds a name, a beacon ID
 * and three identifier sets, which callers fill through the getters. appendXML writes all five as
 * a new dict under the parent.
 */
package com.pelreren.jss.mdm.ipcu.payloads.education;

import com.pelreren.jss.mdm.ipcu.XMLAppendable;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class of the education payload: its name and beacon, its teachers (leaders) and students
 * (members) by user identifier, and its device groups. Each identifier is listed once.
 */
public class Group implements XMLAppendable
{
    private String name;
    private int beaconID;
    /**
     * LinkedHashSet drops a repeated identifier and keeps first-insertion order, so adding "a",
     * "b", "a" writes the array a, b.
     */
    private Collection<String> leaderIdentifiers = new LinkedHashSet<String>();
    private Collection<String> memberIdentifiers = new LinkedHashSet<String>();
    private Collection<String> deviceGroupIdentifiers = new LinkedHashSet<String>();

    @Override
    public void appendXML(Document doc, Node parent)
    {
        // Each call creates its own dict under the given parent. beaconID is an int, so an unset
        // beacon is written as 0.
        Element dict = doc.createElement("dict");
        parent.appendChild(dict);
        XMLFormatUtility.appendValue(name, "Name", doc, dict);
        XMLFormatUtility.appendValue(beaconID, "BeaconID", doc, dict);
        XMLFormatUtility.appendValue(leaderIdentifiers, "LeaderIdentifiers", doc, dict);
        XMLFormatUtility.appendValue(memberIdentifiers, "MemberIdentifiers", doc, dict);
        XMLFormatUtility.appendValue(deviceGroupIdentifiers, "DeviceGroupIdentifiers", doc, dict);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setBeaconID(int beaconID)
    {
        this.beaconID = beaconID;
    }

    /**
     * Returns the live set, not a copy; adding identifiers through these getters is the only way
     * to fill the three sets.
     */
    public Collection<String> getLeaderIdentifiers()
    {
        return leaderIdentifiers;
    }

    public Collection<String> getMemberIdentifiers()
    {
        return memberIdentifiers;
    }

    public Collection<String> getDeviceGroupIdentifiers()
    {
        return deviceGroupIdentifiers;
    }

    @Override
    public String toString()
    {
        return "Group [name=" + name + ", beaconID=" + beaconID + ", leaders=" + leaderIdentifiers + ", members=" + memberIdentifiers
                + ", deviceGroups=" + deviceGroupIdentifiers + "]";
    }
}
