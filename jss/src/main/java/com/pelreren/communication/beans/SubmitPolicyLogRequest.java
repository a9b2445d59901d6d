/*
 * Request reporting one policy run: its id, username, reported IP, version, event log lines,
 * package ids to add to and remove from autorun, and a truncated flag. Each list sits in its own
 * nested wrapper type, so a reader goes request, wrapper getter, then list getter.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitPolicyLogRequest", propOrder = {
    "id", "username", "reportedIp", "version", "events", "packageIdsToAddToAutorun",
    "packageIdsToRemoveFromAutorun", "truncated"
})
public class SubmitPolicyLogRequest {

    protected int id;

    protected String username;

    protected String reportedIp;

    protected String version;

    // The three wrapper fields stay null when their elements are absent, so check each before
    // calling its list getter; once a wrapper exists, its list getter never returns null.
    protected Events events;

    protected PackageIdsToAddToAutorun packageIdsToAddToAutorun;

    protected PackageIdsToRemoveFromAutorun packageIdsToRemoveFromAutorun;

    // Boxed Boolean: null means the element was missing, distinct from false.
    protected Boolean truncated;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getReportedIp() {
        return reportedIp;
    }

    public String getVersion() {
        return version;
    }

    public Events getEvents() {
        return events;
    }

    public PackageIdsToAddToAutorun getPackageIdsToAddToAutorun() {
        return packageIdsToAddToAutorun;
    }

    public PackageIdsToRemoveFromAutorun getPackageIdsToRemoveFromAutorun() {
        return packageIdsToRemoveFromAutorun;
    }

    // Named with "is" but returns Boolean, so unboxing a null result in a condition throws
    // NullPointerException.
    public Boolean isTruncated() {
        return truncated;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"event"})
    public static class Events {

        protected List<String> event;

        public List<String> getEvent() {
            if (event == null) {
                event = new ArrayList<String>();
            }
            return this.event;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"addPackageId"})
    public static class PackageIdsToAddToAutorun {

        // Integer elements, each a package id; duplicates are kept as received since the list does
        // no checking.
        protected List<Integer> addPackageId;

        public List<Integer> getAddPackageId() {
            if (addPackageId == null) {
                addPackageId = new ArrayList<Integer>();
            }
            return this.addPackageId;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"removePackageId"})
    public static class PackageIdsToRemoveFromAutorun {

        protected List<Integer> removePackageId;

        public List<Integer> getRemovePackageId() {
            if (removePackageId == null) {
                removePackageId = new ArrayList<Integer>();
            }
            return this.removePackageId;
        }
    }
}
