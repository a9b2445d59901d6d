package com.pelreren.jss.objects.licensedsoftware.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LicensedSoftwareObject complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="LicensedSoftwareObject">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="publisher" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="platform" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="softwareDefinitions" type="{}SoftwareDefinitions" minOccurs="0"/>
 *         &lt;element name="swidDefinitions" type="{}SWIDDefinitions" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicensedSoftwareObject", propOrder = {
        "displayName",
        "publisher",
        "platform",
        "softwareDefinitions",
        "swidDefinitions"
})
@XmlRootElement
public class LicensedSoftwareObject {

    // These three fields are required by the schema, but nothing here checks them, so each can
    // still be null after unmarshalling or construction.
    @XmlElement(required = true)
    protected String displayName;
    @XmlElement(required = true)
    protected String publisher;
    @XmlElement(required = true)
    protected String platform;
    // Both definition blocks are optional, so either getter can return null and callers have to
    // check before use.
    protected SoftwareDefinitions softwareDefinitions;
    protected SWIDDefinitions swidDefinitions;

    /**
     * Gets the value of the displayName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDisplayName() {
        // This can be null if the required displayName element was missing from the input.
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the publisher property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPublisher() {
        return publisher;
    }

    /**
     * Sets the value of the publisher property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPublisher(String value) {
        this.publisher = value;
    }

    /**
     * Gets the value of the platform property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * Sets the value of the platform property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPlatform(String value) {
        this.platform = value;
    }

    /**
     * Gets the value of the softwareDefinitions property.
     *
     * @return possible object is
     * {@link SoftwareDefinitions }
     */
    public SoftwareDefinitions getSoftwareDefinitions() {
        // Unlike the list properties, this value is not created on demand and stays null until it
        // is set or read from XML.
        return softwareDefinitions;
    }

    /**
     * Sets the value of the softwareDefinitions property.
     *
     * @param value allowed object is
     *              {@link SoftwareDefinitions }
     */
    public void setSoftwareDefinitions(SoftwareDefinitions value) {
        this.softwareDefinitions = value;
    }

    /**
     * Gets the value of the swidDefinitions property.
     *
     * @return possible object is
     * {@link SWIDDefinitions }
     */
    public SWIDDefinitions getSwidDefinitions() {
        // Returns null when the XML had no swidDefinitions element.
        return swidDefinitions;
    }

    /**
     * Sets the value of the swidDefinitions property.
     *
     * @param value allowed object is
     *              {@link SWIDDefinitions }
     */
    public void setSwidDefinitions(SWIDDefinitions value) {
        this.swidDefinitions = value;
    }

}
