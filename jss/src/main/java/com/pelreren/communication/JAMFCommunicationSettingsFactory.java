package com.pelreren.communication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelreren.communication.beans.JAMFCommunicationSettings;
import com.pelreren.communication.exceptions.JAMFCommunicationInitializationException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the communication settings from their JSON file, e.g.
 * <code>{"humanReadable": false, "validateSchema": false}</code>.
 */
public class JAMFCommunicationSettingsFactory
{
    /**
     * Only static use; no instances.
     */
    private JAMFCommunicationSettingsFactory()
    {
    }

    /**
     * Reads the settings; the stream is closed once read.
     */
    public static JAMFCommunicationSettings createSettingsFile(InputStream is) throws JAMFCommunicationInitializationException
    {
        try
        {
            // Jackson closes the stream after reading by default. Unknown properties fail by
            // default too.
            return new ObjectMapper().readValue(is, JAMFCommunicationSettings.class);
        }
        catch (IOException e)
        {
            // Both parse and mapping errors are IOExceptions, so all of them arrive here with
            // their cause kept.
            throw new JAMFCommunicationInitializationException("Unable to read the communication settings", e);
        }
    }
}
