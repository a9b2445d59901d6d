/*
 * Serves the root CA configuration profile over HTTP. When a file with a fixed name exists at the
 * path ServerUtils resolves, the client is redirected to that file under the server's HTTPS URL.
 * Otherwise a profile is built from the given enrollment text and written to the response.
 * Certificate-encoding, profile and PKI failures are logged and turned into a 500 status. An
 * IOException from the redirect or the write propagates to the caller.
 */
package com.pelreren.jss.mdm.enrollment;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHelper;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ConfigurationUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CAWriter
{
    private static Logger jamfLog = Logger.getLogger(CAWriter.class);

    public static void writeProfile(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The two-argument form always uses the English enrollment text, whatever the request's
        // language.
        EnrollmentProcessText text = EnrollmentHelper.getEnrollment().getEnrollmentProcessTextByLanguageCode().get("en");
        writeProfile(request, response, text);
    }

    public static void writeProfile(HttpServletRequest request, HttpServletResponse response, EnrollmentProcessText text) throws IOException
    {
        // determine if there is a file on the filesystem to override the built in root CA.
        // This file must be named MDMRootCertificate.mobileconfig
        try
        {
            String overrideRootCAFileName = "MDMRootCertificate.mobileconfig";
            String overrideRootCAFilePath = ServerUtils.getPathOfFile(overrideRootCAFileName);

            jamfLog.debug("MDMRootCertificate Path: " + overrideRootCAFilePath);
            if (new File(overrideRootCAFilePath).exists())
            {
                // The redirect target is the HTTPS server URL plus a slash plus the bare file
                // name.
                response.sendRedirect(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/" + overrideRootCAFileName);
                // Returning here keeps the built-in profile from also being written into the
                // redirected response.
                return;
            }

            Configuration config = ConfigurationProfileHelper.buildRootCAProfile(text);

            ConfigurationUtils.writeToResponse(config, response, null, null, null);
        }
        catch (CertificateEncodingException e)
        {
            // All three handlers behave the same: they log and set the status only, with nothing
            // written to the body.
            jamfLog.error("Unable to write CA profile", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        catch (ConfigurationProfileException e)
        {
            jamfLog.error("Unable to write CA profile", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        catch (PKIException e)
        {
            jamfLog.error("Unable to write CA profile", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
