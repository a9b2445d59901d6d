/*
 * Binds product_version. name holds the version string as written, and numeric holds its parts as
 * numbers. Nothing here checks that the two agree, and either is null when the tag omits it.
 */
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A product version as text and as numbers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "productVersionComplexType")
public class ProductVersionComplexType
{
    @XmlElement(name = "name")
    protected Token name;

    @XmlElement(name = "numeric")
    protected NumericVersionComplexType numeric;

    public Token getName()
    {
        return name;
    }

    public void setName(Token name)
    {
        this.name = name;
    }

    public NumericVersionComplexType getNumeric()
    {
        return numeric;
    }

    public void setNumeric(NumericVersionComplexType numeric)
    {
        this.numeric = numeric;
    }
}
