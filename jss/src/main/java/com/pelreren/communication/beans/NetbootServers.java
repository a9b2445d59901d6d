/*
 * Wraps a list of NetbootServerSettings entries, bound by JAXB straight through the field as
 * repeated netbootServer elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "netbootServers", propOrder = {"netbootServer"})
public class NetbootServers {

    protected List<NetbootServerSettings> netbootServer;

    // Creates an empty list on first call and returns that same live list, so callers add entries
    // to it directly.
    public List<NetbootServerSettings> getNetbootServer() {
        if (netbootServer == null) {
            netbootServer = new ArrayList<NetbootServerSettings>();
        }
        return this.netbootServer;
    }
}
