/*
 * Binds software_id as two optional children, read into Token and RegistrationId. Code that keys
 * software by this id should use the pair, since the unique id alone can repeat across
 * registration ids. Each field is null when its element is absent.
 */
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The id of the software: unique within the registration id of the tag creator.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "softwareIdComplexType")
public class SoftwareIdComplexType
{
    @XmlElement(name = "unique_id")
    protected Token uniqueId;

    @XmlElement(name = "tag_creator_regid")
    protected RegistrationId tagCreatorRegid;

    public Token getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(Token uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public RegistrationId getTagCreatorRegid()
    {
        return tagCreatorRegid;
    }

    public void setTagCreatorRegid(RegistrationId tagCreatorRegid)
    {
        this.tagCreatorRegid = tagCreatorRegid;
    }
}
