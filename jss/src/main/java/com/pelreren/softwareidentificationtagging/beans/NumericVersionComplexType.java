/*
 * Binds four numeric version parts, each an optional unsigned-int element read into UInt. JAXB
 * fills the fields directly. A part the tag omits stays null rather than zero, so callers must
 * check each getter. For example, 10.2.1 tagged with only major, minor and build leaves review
 * null.
 */
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A version as numbers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "numericVersionComplexType")
public class NumericVersionComplexType
{
    @XmlElement(name = "major")
    protected UInt major;

    @XmlElement(name = "minor")
    protected UInt minor;

    @XmlElement(name = "build")
    protected UInt build;

    @XmlElement(name = "review")
    protected UInt review;

    public UInt getMajor()
    {
        return major;
    }

    public void setMajor(UInt major)
    {
        this.major = major;
    }

    public UInt getMinor()
    {
        return minor;
    }

    public void setMinor(UInt minor)
    {
        this.minor = minor;
    }

    public UInt getBuild()
    {
        return build;
    }

    public void setBuild(UInt build)
    {
        this.build = build;
    }

    public UInt getReview()
    {
        return review;
    }

    public void setReview(UInt review)
    {
        this.review = review;
    }
}
