package com.pelreren.jss.objects.licensedsoftware.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.pelreren.jss.objects.licensedsoftware.xml package.
 * <p>
 * An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace matches the unqualified root element name used in the schema.
     */
    private final static QName _LicensedSoftwareObject_QNAME = new QName("", "licensedSoftwareObject");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.pelreren.jss.objects.licensedsoftware.xml
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Applications }
     */
    public Applications createApplications() {
        // Each factory method returns a plain new instance; list properties start out null and are
        // created on first access through their getters.
        return new Applications();
    }

    /**
     * Create an instance of {@link Fonts }
     */
    public Fonts createFonts() {
        return new Fonts();
    }

    /**
     * Create an instance of {@link SWIDDefinitions }
     */
    public SWIDDefinitions createSWIDDefinitions() {
        return new SWIDDefinitions();
    }

    /**
     * Create an instance of {@link SoftwareDefinitions }
     */
    public SoftwareDefinitions createSoftwareDefinitions() {
        return new SoftwareDefinitions();
    }

    /**
     * Create an instance of {@link Plugins }
     */
    public Plugins createPlugins() {
        return new Plugins();
    }

    /**
     * Create an instance of {@link LicensedSoftwareObject }
     */
    public LicensedSoftwareObject createLicensedSoftwareObject() {
        return new LicensedSoftwareObject();
    }

    /**
     * Create an instance of {@link FileDefinition }
     */
    public FileDefinition createFileDefinition() {
        return new FileDefinition();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LicensedSoftwareObject }{@code >}
     */
    @XmlElementDecl(namespace = "", name = "licensedSoftwareObject")
    public JAXBElement<LicensedSoftwareObject> createLicensedSoftwareObject(LicensedSoftwareObject value) {
        // The scope argument is null because the element is declared globally, not inside another
        // type.
        return new JAXBElement<LicensedSoftwareObject>(_LicensedSoftwareObject_QNAME, LicensedSoftwareObject.class, null, value);
    }

}
