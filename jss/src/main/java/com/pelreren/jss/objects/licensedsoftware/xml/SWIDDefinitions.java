package com.pelreren.jss.objects.licensedsoftware.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SWIDDefinitions complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SWIDDefinitions">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="creatorRegID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="softwareIDTag" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *         &lt;element name="softwareIDTagStatus" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SWIDDefinitions", propOrder = {
        "creatorRegID",
        "softwareIDTag",
        "softwareIDTagStatus"
})
public class SWIDDefinitions {

    // The creatorRegID element is required by the schema, but it can still be null because it is
    // not validated.
    @XmlElement(required = true)
    protected String creatorRegID;
    // The two tag lists are separate and unbounded; nothing here keeps their lengths or their
    // entries matched one to one.
    protected List<String> softwareIDTag;
    protected List<String> softwareIDTagStatus;

    /**
     * Gets the value of the creatorRegID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCreatorRegID() {
        return creatorRegID;
    }

    /**
     * Sets the value of the creatorRegID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCreatorRegID(String value) {
        this.creatorRegID = value;
    }

    /**
     * Gets the value of the softwareIDTag property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the softwareIDTag property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSoftwareIDTag().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getSoftwareIDTag() {
        // Created on first access so callers can always add to the returned list.
        if (softwareIDTag == null) {
            softwareIDTag = new ArrayList<String>();
        }
        return this.softwareIDTag;
    }

    /**
     * Gets the value of the softwareIDTagStatus property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the softwareIDTagStatus property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSoftwareIDTagStatus().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getSoftwareIDTagStatus() {
        // Lazy creation, the same as softwareIDTag; the two lists are created independently of
        // each other.
        if (softwareIDTagStatus == null) {
            softwareIDTagStatus = new ArrayList<String>();
        }
        return this.softwareIDTagStatus;
    }

}
