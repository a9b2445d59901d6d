/*
 * Converts JAMFMessage objects to and from XML streams with JAXB. One JAXBContext is built lazily
 * and shared by all instances, and each call creates a fresh Marshaller or Unmarshaller from it.
 * When the settings ask for validation, a schema is generated from the bound classes, cached per
 * instance and attached in both directions, so invalid input or output fails with a
 * JAMFCommunicationException. Replacing the settings discards the cached schema, so it is rebuilt
 * on next use.
 */
package com.pelreren.communication.jaxb;

import com.pelreren.communication.beans.JAMFCommunicationSettings;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.communication.exceptions.JAMFCommunicationInitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Reads and writes messages as XML through JAXB. The settings decide whether the output is
 * indented and whether messages are checked, both ways, against the schema of the message
 * classes.
 */
public class JAXBMessageMarshaller
{
    private static final Logger jamfLog = Logger.getLogger(JAXBMessageMarshaller.class);

    /**
     * JAXBContext is thread-safe and costly to build, so one is shared; marshallers and
     * unmarshallers are not shared, which is why each call makes its own.
     */
    private static JAXBContext context;

    /**
     * Starts with a fresh settings object, so marshal and unmarshal work before
     * setCommunicationSetting is ever called.
     */
    private JAMFCommunicationSettings communicationSetting = new JAMFCommunicationSettings();
    /**
     * Cached per instance; null before first use and whenever validation is off.
     */
    private Schema schema;

    public void setCommunicationSetting(JAMFCommunicationSettings communicationSetting)
    {
        this.communicationSetting = communicationSetting;
        // Drops any schema built under the old settings; the next getSchema call regenerates it
        // only if the new settings turn validation on.
        this.schema = null;
    }

    public JAMFMessage unmarshal(InputStream is) throws JAMFCommunicationException
    {
        Object o;

        try
        {
            Unmarshaller unmarshaller = getContext().createUnmarshaller();
            // setSchema(null) disables validation, and getSchema returns null exactly when the
            // settings turn validation off.
            unmarshaller.setSchema(getSchema());
            // Schema violations come out as JAXBException here, so they are wrapped like any other
            // read failure.
            o = unmarshaller.unmarshal(is);
        }
        catch (JAXBException e)
        {
            throw new JAMFCommunicationException("Unable to read message", e);
        }

        // The root element may map to another bound class or to a JAXBElement, so the result is
        // checked before the cast and anything else is rejected by its class name.
        if (!(o instanceof JAMFMessage))
        {
            throw new JAMFCommunicationException("Not a message: " + o.getClass().getName());
        }

        return (JAMFMessage) o;
    }

    public void marshal(JAMFMessage message, OutputStream os, Charset charset) throws JAMFCommunicationException
    {
        try
        {
            Marshaller marshaller = getContext().createMarshaller();
            marshaller.setSchema(getSchema());
            // The charset name sets both the encoding in the XML declaration and the bytes written
            // to os, e.g. UTF-8.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, charset.name());
            // Indented output only when the settings ask for human-readable XML.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, communicationSetting.isHumanReadable());
            marshaller.marshal(message, os);
        }
        catch (JAXBException e)
        {
            throw new JAMFCommunicationException("Unable to write message", e);
        }
    }

    /**
     * Static and synchronized, so concurrent first calls build only one context; a failure leaves
     * it null, and the next call tries again.
     */
    private static synchronized JAXBContext getContext() throws JAMFCommunicationInitializationException
    {
        if (context == null)
        {
            try
            {
                // Binds JAMFMessage plus every class statically reachable from it through its
                // fields and types.
                context = JAXBContext.newInstance(JAMFMessage.class);
            }
            catch (JAXBException e)
            {
                throw new JAMFCommunicationInitializationException("Unable to create the message context", e);
            }
        }

        return context;
    }

    /**
     * The schema is generated from the message classes the first time it is needed; null when
     * validation is off.
     */
    private synchronized Schema getSchema() throws JAMFCommunicationInitializationException
    {
        // Checked before the cache, so a settings object switched to no validation stops
        // validation at once, even with a schema cached.
        if (!communicationSetting.isValidateSchema())
        {
            return null;
        }

        if (schema == null)
        {
            // generateSchema calls the resolver once per namespace, and each schema document lands
            // in its own DOMResult collected here.
            final List<DOMResult> results = new ArrayList<DOMResult>();

            try
            {
                getContext().generateSchema(new SchemaOutputResolver()
                {
                    @Override
                    public Result createOutput(String namespaceUri, String suggestedFileName) throws IOException
                    {
                        DOMResult result = new DOMResult();
                        // The system id lets generated schemas that import one another resolve
                        // those references by file name when they are compiled together.
                        result.setSystemId(suggestedFileName);
                        results.add(result);
                        return result;
                    }
                });

                // Each generated DOM becomes a Source carrying its system id; two namespaces, for
                // example, give two sources compiled into one Schema.
                Source[] sources = new Source[results.size()];
                for (int i = 0; i < sources.length; i++)
                {
                    sources[i] = new DOMSource(results.get(i).getNode(), results.get(i).getSystemId());
                }

                schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources);
            }
            catch (IOException e)
            {
                // IOException comes from writing the generated schema documents through the
                // resolver.
                throw new JAMFCommunicationInitializationException("Unable to generate the message schema", e);
            }
            catch (SAXException e)
            {
                // SAXException comes from compiling the generated documents into a Schema.
                throw new JAMFCommunicationInitializationException("Unable to load the message schema", e);
            }

            // Logged once for each schema this instance builds.
            jamfLog.debug("Message schema loaded");
        }

        return schema;
    }
}
