/*
 * Writes an over-the-air SCEP configuration profile to the HTTP response with removal allowed. A
 * ConfigurationProfileException is logged and turned into a 500 status, while an IOException
 * propagates.
 */
package com.pelreren.jss.mdm.enrollment;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.utils.ConfigurationUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class IdentityProfileWriter
{
    private static Logger jamfLog = Logger.getLogger(IdentityProfileWriter.class);

    public static void writeProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            Configuration config = Configuration.createOTASCEPProfile();
            // Set after creation, so the profile served is removable regardless of the default
            // createOTASCEPProfile applies.
            config.setPayloadRemovalDisallowed(false);

            ConfigurationUtils.writeToResponse(config, response, null, null, null);
        }
        catch (ConfigurationProfileException e)
        {
            jamfLog.error("Unable to write scep profile", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
