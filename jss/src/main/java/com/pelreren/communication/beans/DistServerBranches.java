/*
 * Wraps repeated branch elements as a list for a distribution server update.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distServerBranches", propOrder = {"branch"})
public class DistServerBranches {

    protected List<DistServerBranch> branch;

    // Creates the list on first use and returns it live, so callers add branches through this
    // getter.
    public List<DistServerBranch> getBranch() {
        if (branch == null) {
            branch = new ArrayList<DistServerBranch>();
        }
        return this.branch;
    }
}
