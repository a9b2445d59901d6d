/*
 * Turns a status code into a Status carrying that code plus a title and message looked up by the
 * code's name in a properties file, which is loaded once on first use and then kept in a static
 * field shared by every call.
 */
package com.pelreren.communication;

import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.communication.exceptions.JAMFCommunicationInitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Builds the status for a status code, with the title and message that StatusCodes.properties
 * (beside this class) gives under the code's name.
 */
public class JAMFStatusCodeFactory
{
    private static final String STATUS_CODES_FILE = "StatusCodes.properties";

    /**
     * Null until the first successful load; a failed load leaves it null, so the next call tries
     * again.
     */
    private static Properties statusTexts;

    private JAMFStatusCodeFactory()
    {
    }

    /**
     * Returns null for a null code.
     */
    public static Status getStatusForCode(StatusCode code) throws JAMFCommunicationInitializationException
    {
        if (code == null)
        {
            return null;
        }

        Properties texts = getStatusTexts();

        Status status = new Status();
        status.setCode(code);
        // Keys are the constant's name plus ".title" or ".message"; a key missing from the file
        // yields null, which is set without complaint.
        status.setTitle(texts.getProperty(code.name() + ".title"));
        status.setMessage(texts.getProperty(code.name() + ".message"));

        return status;
    }

    private static synchronized Properties getStatusTexts() throws JAMFCommunicationInitializationException
    {
        if (statusTexts == null)
        {
            // A name without a leading slash is resolved in this class's package.
            InputStream is = JAMFStatusCodeFactory.class.getResourceAsStream(STATUS_CODES_FILE);

            if (is == null)
            {
                throw new JAMFCommunicationInitializationException("Status codes not found: " + STATUS_CODES_FILE);
            }

            try
            {
                Properties texts = new Properties();
                // Read through a UTF-8 reader because Properties.load on a raw stream would decode
                // ISO-8859-1.
                texts.load(new InputStreamReader(is, StandardCharsets.UTF_8));
                // Assigned only after the whole file has loaded, so a half-read set is never
                // cached.
                statusTexts = texts;
            }
            catch (IOException e)
            {
                throw new JAMFCommunicationInitializationException("Unable to read " + STATUS_CODES_FILE, e);
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // nothing more to do
                }
            }
        }

        return statusTexts;
    }
}
