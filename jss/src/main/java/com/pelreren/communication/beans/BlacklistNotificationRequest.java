/*
 * Read-only JAXB bean reporting a blacklist hit: the blacklist id, process, owner and pid, all
 * filled by JAXB from the XML.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "blacklistNotificationRequest", propOrder = {"blacklistID", "process", "owner", "pid"})
public class BlacklistNotificationRequest {

    protected int blacklistID;

    protected String process;

    protected String owner;

    // Primitive ints, so a missing blacklistID or pid element reads 0.
    protected int pid;

    public int getBlacklistID() {
        return blacklistID;
    }

    public String getProcess() {
        return process;
    }

    public String getOwner() {
        return owner;
    }

    public int getPid() {
        return pid;
    }
}
