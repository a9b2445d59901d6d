/*
 * Holds a mixed list of directory bindings, where each entry's XML element name tells which
 * binding class it is.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "directoryBindings", propOrder = {"directoryBinding"})
public class DirectoryBindings {

    // On marshalling, the runtime class of each entry picks the element name: an
    // ActiveDirectoryBinding entry is written as activeDirectoryBinding. On unmarshalling, the
    // element name picks the class, so each new binding type needs its own entry here.
    @XmlElements({
        @XmlElement(name = "activeDirectoryBinding", type = ActiveDirectoryBinding.class),
        @XmlElement(name = "openDirectoryBinding", type = OpenDirectoryBinding.class),
        @XmlElement(name = "admitMacBinding", type = ADmitMacBinding.class),
        @XmlElement(name = "centrifyBinding", type = CentrifyBinding.class),
        @XmlElement(name = "likewiseBinding", type = LikewiseBinding.class)
    })
    protected List<PolicyDirectoryBinding> directoryBinding;

    // Lazily creates the list and returns the live list, so it is never null after this call.
    public List<PolicyDirectoryBinding> getDirectoryBinding() {
        if (directoryBinding == null) {
            directoryBinding = new ArrayList<PolicyDirectoryBinding>();
        }
        return this.directoryBinding;
    }
}
