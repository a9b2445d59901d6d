/*
 * Binds a list of PolicyPackage entries, each written as a package element.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "packages", propOrder = {"_package"})
public class Packages {

    // Named with a leading underscore because package is a Java keyword; the annotation restores
    // the element name, while propOrder must still use _package.
    @XmlElement(name = "package")
    protected List<PolicyPackage> _package;

    public List<PolicyPackage> getPackage() {
        if (_package == null) {
            _package = new ArrayList<PolicyPackage>();
        }
        return this._package;
    }
}
