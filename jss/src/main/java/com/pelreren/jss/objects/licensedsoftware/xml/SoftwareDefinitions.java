package com.pelreren.jss.objects.licensedsoftware.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SoftwareDefinitions complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SoftwareDefinitions">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="applications" type="{}Applications"/>
 *         &lt;element name="fonts" type="{}Fonts"/>
 *         &lt;element name="plugins" type="{}Plugins"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoftwareDefinitions", propOrder = {
        "applications",
        "fonts",
        "plugins"
})
public class SoftwareDefinitions {

    // All three children are required by the schema but are not created automatically, so getters
    // return null until set or unmarshalled.
    @XmlElement(required = true)
    protected Applications applications;
    @XmlElement(required = true)
    protected Fonts fonts;
    @XmlElement(required = true)
    protected Plugins plugins;

    /**
     * Gets the value of the applications property.
     *
     * @return possible object is
     * {@link Applications }
     */
    public Applications getApplications() {
        // This can return null; use getApplications().getApplication() only after checking.
        return applications;
    }

    /**
     * Sets the value of the applications property.
     *
     * @param value allowed object is
     *              {@link Applications }
     */
    public void setApplications(Applications value) {
        this.applications = value;
    }

    /**
     * Gets the value of the fonts property.
     *
     * @return possible object is
     * {@link Fonts }
     */
    public Fonts getFonts() {
        return fonts;
    }

    /**
     * Sets the value of the fonts property.
     *
     * @param value allowed object is
     *              {@link Fonts }
     */
    public void setFonts(Fonts value) {
        this.fonts = value;
    }

    /**
     * Gets the value of the plugins property.
     *
     * @return possible object is
     * {@link Plugins }
     */
    public Plugins getPlugins() {
        return plugins;
    }

    /**
     * Sets the value of the plugins property.
     *
     * @param value allowed object is
     *              {@link Plugins }
     */
    public void setPlugins(Plugins value) {
        this.plugins = value;
    }

}
