package com.pelreren.communication;

import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.communication.exceptions.JAMFCommunicationInitializationException;
import com.pelreren.communication.jaxb.JAXBMessageMarshaller;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes messages with the marshaller registered for their content type. A content
 * type that no marshaller was registered for, or none at all, uses the default marshaller.
 */
public class JAMFMessageFactory
{
    /**
     * Shared by all callers and keyed by normalized content type, so registration and lookup may
     * run on different threads.
     */
    private static final Map<String, JAXBMessageMarshaller> marshallers = new ConcurrentHashMap<String, JAXBMessageMarshaller>();
    /**
     * Volatile so a default set on one thread is seen by readers on others. It stays null until a
     * marshaller is added as default.
     */
    private static volatile JAXBMessageMarshaller defaultMarshaller;

    private JAMFMessageFactory()
    {
    }

    /**
     * Registers a marshaller for the given content types; the last one added as default replaces
     * the default before it.
     */
    public static void addMarshaller(JAXBMessageMarshaller marshaller, boolean isDefault, String[] contentTypes)
    {
        // A later registration for the same normalized type replaces the earlier one. A null array
        // throws before the default can change.
        for (String contentType : contentTypes)
        {
            marshallers.put(normalize(contentType), marshaller);
        }

        // Types are stored before the default is set. A null entry that throws leaves earlier
        // entries registered and the default unchanged.
        if (isDefault)
        {
            defaultMarshaller = marshaller;
        }
    }

    public static JAMFMessage createJAMFMessage(InputStream is, String contentType) throws JAMFCommunicationException
    {
        return getMarshaller(contentType).unmarshal(is);
    }

    public static void writeMessage(JAMFMessage message, OutputStream os, String contentType, Charset charset)
            throws JAMFCommunicationException
    {
        // A null charset falls back to UTF-8.
        getMarshaller(contentType).marshal(message, os, (charset == null) ? StandardCharsets.UTF_8 : charset);
    }

    /**
     * Writes the message in UTF-8.
     */
    public static void writeMessage(JAMFMessage message, OutputStream os, String contentType) throws JAMFCommunicationException
    {
        writeMessage(message, os, contentType, StandardCharsets.UTF_8);
    }

    private static JAXBMessageMarshaller getMarshaller(String contentType) throws JAMFCommunicationInitializationException
    {
        // A null type skips the lookup, which would throw in normalize, and goes to the default.
        JAXBMessageMarshaller marshaller = (contentType == null) ? null : marshallers.get(normalize(contentType));

        if (marshaller == null)
        {
            marshaller = defaultMarshaller;
        }

        if (marshaller == null)
        {
            throw new JAMFCommunicationInitializationException("No message marshaller has been registered");
        }

        return marshaller;
    }

    /**
     * "Text/XML; charset=UTF-8" becomes "text/xml".
     */
    private static String normalize(String contentType)
    {
        int i = contentType.indexOf(';');
        // Locale.ENGLISH keeps the lowercasing independent of the default locale. ";x" gives the
        // empty key.
        return ((i < 0) ? contentType : contentType.substring(0, i)).trim().toLowerCase(Locale.ENGLISH);
    }
}
