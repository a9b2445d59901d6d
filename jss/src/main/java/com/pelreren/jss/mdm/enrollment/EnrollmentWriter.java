/*
 * Writes the signed profile a device installs to begin enrollment. writeProfile picks the
 * enrollment endpoint and the profile name and description, then gets the payload from
 * getEnrollmentPlist. The payload is serialized with JAXB into memory, signed for iOS and written
 * to the response stream. The name and description come from the localized enrollment text; they
 * are replaced by the personal-device text when isPersonal is set, or else by a
 * MobileDeviceEnrollmentProfile found in the request attribute "object". PKI failures are logged
 * and turned into a 500 status; the other checked exceptions in the signature propagate.
 */
package com.pelreren.jss.mdm.enrollment;

import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.plist.DefaultDataDict;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;

public class EnrollmentWriter
{
    private static Logger jamfLog = Logger.getLogger(EnrollmentWriter.class);

    public static void writeProfile(HttpServletRequest request, HttpServletResponse response,
                                    String invitation, boolean useOTAURL)
            throws ServletException, IOException, CertificateEncodingException, OperatorCreationException, CertificateAuthorityCreationException, CMSException
    {
        // The four-argument form is always the non-personal case.
        writeProfile(request, response, invitation, useOTAURL, false);
    }

    public static void writeProfile(HttpServletRequest request, HttpServletResponse response,
                                    String invitation, boolean useOTAURL, boolean isPersonal)
            throws ServletException, IOException, CertificateEncodingException, OperatorCreationException, CertificateAuthorityCreationException, CMSException
    {
        // build a signed enrollment plist with the invitation as challenge, the profile name and description, and the enrollment URL
        response.setContentType("application/x-apple-aspen-config");
        OutputStream os = response.getOutputStream();
        // The text is chosen from the request, unlike CAWriter's default, which fixes English.
        EnrollmentProcessText text = EnrollmentHelper.getEnrollment().getLocalizedEnrollmentProcessText(request);

        // build url
        String servlet;
        // The chosen path is appended directly to the HTTPS server URL, so the OTA route ends with
        // a slash and the other route does not.
        if (useOTAURL)
        {
            servlet = "/otaenroll/";
        }
        else
        {
            servlet = "/enroll/profile";
        }
        Object o = request.getAttribute("object");

        String profileName = text.getEnterpriseProfileName();
        String profileDescription = text.getEnterpriseProfileDescription();

        // Personal enrollment takes precedence and ignores the request's profile object. In the
        // non-personal case, an attribute of any other type, or none, leaves the enterprise text
        // in place.
        if (isPersonal)
        {
            profileName = text.getByoProfileName();
            profileDescription = text.getByoProfileDescription();
        }
        else
        {
            if (o instanceof MobileDeviceEnrollmentProfile)
            {
                profileName = ((MobileDeviceEnrollmentProfile)o).getName();
                profileDescription = ((MobileDeviceEnrollmentProfile)o).getDescription();
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A JAXBException is only logged, and execution goes on to sign whatever the buffer holds
        // at that point.
        try
        {
            JAXBPlistParser.save(getEnrollmentPlist(
                    SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + servlet,
                    invitation,
                    profileName,
                    profileDescription), baos);
            jamfLog.debug("Enrollment profile created.");
        }
        catch (JAXBException e)
        {
            jamfLog.error("An error occurred creating the enrollment profile.");
            jamfLog.debug("An error occurred creating the enrollment profile.", e);
        }

        try
        {
            // The whole profile is held in memory so it can be signed as one byte array before any
            // of it reaches the client.
            os.write(SecurityUtils.signConfigurationProfileResponse(baos.toByteArray(), DeviceType.IOS));
        }
        catch (PKIException e)
        {
            jamfLog.error("Unable to write enrollment profile", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        os.close();
    }

    /**
     * Returns an unsigned plist whose top dictionary is a DefaultDataDict built from the
     * description, the name and two fixed strings. Its PayloadContent holds the invitation as
     * Challenge, the enrollment URL, and the list of device attributes the device is asked to
     * report.
     */
    public static Plist getEnrollmentPlist(String enrollURL, String invite, String profileName, String profileDesc)
    {
        Plist enrollmentRequest = new JAXBPlist();
        DefaultDataDict defaultData = new DefaultDataDict(profileDesc, profileName, "00000000-0000-0000-A000-4A414D460009", "Profile Service");
        Dict payloadContentDict = defaultData.getOrCreateAndSetDict("PayloadContent");

        payloadContentDict.setString("Challenge", invite);
        payloadContentDict.setString("URL", enrollURL);

        Array deviceAttributeArray = payloadContentDict.getOrCreateAndSetArray("DeviceAttributes");
        deviceAttributeArray.addString("UDID");
        deviceAttributeArray.addString("PRODUCT");
        deviceAttributeArray.addString("SERIAL");
        deviceAttributeArray.addString("VERSION");
        deviceAttributeArray.addString("DEVICE_NAME");
        deviceAttributeArray.addString("COMPROMISED");

        // The plist receives its dictionary only after every key is filled in.
        enrollmentRequest.setDict(defaultData);
        return enrollmentRequest;
    }
}
