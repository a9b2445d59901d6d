package com.pelreren.jss.utils;

import java.io.Closeable;

import org.apache.log4j.Logger;

/**
 * Stream helpers
 */
public class IOUtils
{
    private static final Logger jamfLog = Logger.getLogger(IOUtils.class);

    /**
     * Closes the resource if there is one; a failure to close is logged, not thrown.
     */
    public static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                // Catches Exception rather than only IOException, so runtime exceptions from close
                // are also logged instead of thrown.
                closeable.close();
            }
            catch (Exception e)
            {
                jamfLog.warn("Unable to close " + closeable, e);
            }
        }
    }
}
