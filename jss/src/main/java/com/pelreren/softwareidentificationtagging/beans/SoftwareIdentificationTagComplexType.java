/*
 * Binds the root of one tag, as SWIDFactory.createSWID returns it. Nine optional child elements
 * map by name onto fields, each of a small bean type from this package. Elements not named here
 * are skipped when a tag is read. With field access, JAXB reads and writes the fields directly, so
 * the accessors exist only for callers. Every getter can return null when its element was absent.
 */
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A software identification tag (the root element software_identification_tag).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "softwareIdentificationTagComplexType")
public class SoftwareIdentificationTagComplexType
{
    /**
     * This is the package's Boolean bean, not java.lang.Boolean, so read it through isValue after
     * a null check.
     */
    @XmlElement(name = "entitlement_required_indicator")
    protected Boolean entitlementRequiredIndicator;

    @XmlElement(name = "product_title")
    protected Token productTitle;

    @XmlElement(name = "product_version")
    protected ProductVersionComplexType productVersion;

    /**
     * The same entity type serves software creator, licensor and tag creator, told apart only by
     * element name.
     */
    @XmlElement(name = "software_creator")
    protected EntityComplexType softwareCreator;

    @XmlElement(name = "software_licensor")
    protected EntityComplexType softwareLicensor;

    /**
     * The regid inside software_id is a separate element from the one in tag_creator, and nothing
     * here checks that they match.
     */
    @XmlElement(name = "software_id")
    protected SoftwareIdComplexType softwareId;

    @XmlElement(name = "tag_creator")
    protected EntityComplexType tagCreator;

    /**
     * Its repeating children come back as lists created on first access, so those getters never
     * return null, while this field itself can be null.
     */
    @XmlElement(name = "license_linkage")
    protected LicenseLinkageComplexType licenseLinkage;

    @XmlElement(name = "serial_number")
    protected Token serialNumber;

    public Boolean getEntitlementRequiredIndicator()
    {
        return entitlementRequiredIndicator;
    }

    public void setEntitlementRequiredIndicator(Boolean entitlementRequiredIndicator)
    {
        this.entitlementRequiredIndicator = entitlementRequiredIndicator;
    }

    public Token getProductTitle()
    {
        return productTitle;
    }

    public void setProductTitle(Token productTitle)
    {
        this.productTitle = productTitle;
    }

    public ProductVersionComplexType getProductVersion()
    {
        return productVersion;
    }

    public void setProductVersion(ProductVersionComplexType productVersion)
    {
        this.productVersion = productVersion;
    }

    public EntityComplexType getSoftwareCreator()
    {
        return softwareCreator;
    }

    public void setSoftwareCreator(EntityComplexType softwareCreator)
    {
        this.softwareCreator = softwareCreator;
    }

    public EntityComplexType getSoftwareLicensor()
    {
        return softwareLicensor;
    }

    public void setSoftwareLicensor(EntityComplexType softwareLicensor)
    {
        this.softwareLicensor = softwareLicensor;
    }

    public SoftwareIdComplexType getSoftwareId()
    {
        return softwareId;
    }

    public void setSoftwareId(SoftwareIdComplexType softwareId)
    {
        this.softwareId = softwareId;
    }

    public EntityComplexType getTagCreator()
    {
        return tagCreator;
    }

    public void setTagCreator(EntityComplexType tagCreator)
    {
        this.tagCreator = tagCreator;
    }

    public LicenseLinkageComplexType getLicenseLinkage()
    {
        return licenseLinkage;
    }

    public void setLicenseLinkage(LicenseLinkageComplexType licenseLinkage)
    {
        this.licenseLinkage = licenseLinkage;
    }

    public Token getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(Token serialNumber)
    {
        this.serialNumber = serialNumber;
    }
}
