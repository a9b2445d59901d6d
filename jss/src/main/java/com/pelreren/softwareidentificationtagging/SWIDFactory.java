package com.pelreren.softwareidentificationtagging;

import com.pelreren.softwareidentificationtagging.beans.SoftwareIdentificationTagComplexType;

import java.io.ByteArrayInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads software identification tags (ISO/IEC 19770-2:2009 XML, as computers report them with
 * their inventory) into beans. The JAXB context is made once and shared.
 */
public class SWIDFactory
{
    private static final Logger jamfLog = Logger.getLogger(SWIDFactory.class);

    /**
     * Built on first use by getContext under the class lock and never reset once set.
     */
    private static JAXBContext context;

    private SWIDFactory()
    {
    }

    /**
     * Builds the JAXB context now, so the first inventory report does not wait for it.
     */
    public static void forceJAXBContextLoad()
    {
        // A failure is only logged. The context stays null, so every createSWID call tries to
        // build it again.
        try
        {
            getContext();
        }
        catch (JAXBException e)
        {
            jamfLog.error("Unable to load the software identification tag JAXB context", e);
        }
    }

    /**
     * @param tagData the XML of one tag
     * @return the tag
     * @throws SWIDException when the data is not a readable tag
     */
    public static SoftwareIdentificationTagComplexType createSWID(byte[] tagData) throws SWIDException
    {
        try
        {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // The reader does not resolve external entities declared inside a tag.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader;
            try
            {
                // A null tagData throws NullPointerException here, outside the handling that turns
                // failures into SWIDException.
                reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(tagData));
            }
            catch (XMLStreamException e)
            {
                // Wrapped so that stream and JAXB failures both come out as one SWIDException.
                throw new JAXBException(e);
            }
            // Reading by declared type takes whatever the root element is called. A new
            // unmarshaller is made per call because unmarshallers are not thread-safe, while the
            // shared context is.
            return getContext().createUnmarshaller()
                    .unmarshal(reader, SoftwareIdentificationTagComplexType.class)
                    .getValue();
        }
        catch (JAXBException e)
        {
            throw new SWIDException("Unable to read software identification tag", e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one context.
     */
    private static synchronized JAXBContext getContext() throws JAXBException
    {
        if (context == null)
        {
            context = JAXBContext.newInstance(SoftwareIdentificationTagComplexType.class);
        }
        return context;
    }
}
