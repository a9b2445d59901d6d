/*
 * Builds the enrollment configuration profile that a device installs to join MDM, as an
 * `MDMProfile` holding several payloads. The profile name and description come from the enrollment
 * profile when one is given, or otherwise from localized enrollment text. The payloads are the CA
 * credentials (optional), a SCEP identity payload, any payloads from a local override file, and
 * the MDM payload. The MDM payload points the device at the check-in and server URLs, names the
 * SCEP payload as its identity, and carries the push topic from the MDM keystore. The overloads
 * all delegate to the eight-argument method, which wraps any failure in a
 * `ConfigurationProfileException`.
 */
package com.pelreren.jss.mdm.enrollment;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.MDM;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.pki.PKIHelper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.utils.PKIUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is responsible for building an MDMProfile instance.
 *
 */
public class MDMProfileFactory
{
   /**
    * Used for path debugging and for logging failures before they are rethrown.
    */
   private final static Logger jamfLog = Logger.getLogger(MDMProfileFactory.class);


   /**
    * Builds a profile without CA payloads: no enrollment profile, no locale, not personal, and
    * removable.
    */
   public static MDMProfile createMDMProfileWithoutCA(final int accessRights, final DeviceType type, final String invitation) throws ConfigurationProfileException
   {
       return createMDMProfile(accessRights, null, type, false, invitation, null, false, true);
   }
   
   /**
    * Same as the variant above, but the caller decides whether the installed profile can be
    * removed.
    */
   public static MDMProfile createMDMProfileWithoutCA(final int accessRights, final DeviceType type, final String invitation, final boolean removable) throws ConfigurationProfileException
   {
       return createMDMProfile(accessRights, null, type, false, invitation, null, false, removable);
   }
   
   /**
    * Same defaults as the without-CA variant, but includes the CA credential payloads.
    */
   public static MDMProfile createMDMProfile(final int accessRights, final DeviceType type, final String invitation) throws ConfigurationProfileException
   {
       return createMDMProfile(accessRights, null, type, true, invitation, null, false, true);
   }
   
   public static MDMProfile createMDMProfile(final int accessRights, final DeviceType type, final String invitation, final boolean removable) throws ConfigurationProfileException
   {
       return createMDMProfile(accessRights, null, type, true, invitation, null, false, removable);
   }
   
   /**
    * For enrollment-profile based enrollment: the invitation comes from the profile itself, the CA
    * is included, and the profile is removable.
    */
   public static MDMProfile createMDMProfile(final int accessRights, final EnrollmentProfile profile, final DeviceType type) throws ConfigurationProfileException
   {
       return createMDMProfile(accessRights, profile, type, true, null, null, false);
   }

   public static MDMProfile createMDMProfile(final int accessRights, final EnrollmentProfile profile, final DeviceType type, final boolean includeCA, final String osxInvitation, Locale local, boolean personal)
	throws ConfigurationProfileException
   {
	   // Delegates with `removable` fixed to true.
	   return createMDMProfile(accessRights, profile, type, includeCA, osxInvitation, local, personal, true);
   }
    /**
     * Create the Configuration Profile containing the MDM payload
     * @param profile        If the enrollment is based upon an Enrollment Profile this will is the Enrollment Profile
     * @param type           The Device Type, either Computer or iOS (all mobile devices)
     * @return
     * @throws ConfigurationProfileException
     */
    public static MDMProfile createMDMProfile(final int accessRights, final EnrollmentProfile profile, final DeviceType type, final boolean includeCA, final String osxInvitation, Locale locale, boolean personal, boolean removable)
        throws ConfigurationProfileException
    {
        try
        {
        	
        	// Defaults to English when no locale is given; otherwise the locale's language code
        	// selects the enrollment text.
        	String language = "en";
        	if(locale != null){
        		language = locale.getLanguage();
        	}
        	EnrollmentProcessText text = EnrollmentHelper.getEnrollment().getLocalizedEnrollmentProcessText(language);
            MDMProfile config = new MDMProfile(type);
            // set the removalDisallowed flag
            
            config.setPayloadRemovalDisallowed(!removable);
            
             // An enrollment profile's own description and name take precedence; otherwise
             // `personal` chooses between the personal (BYO) and enterprise texts.
             if(profile != null)
            {
                config.setPayloadDescription(profile.getDescription());
                config.setPayloadDisplayName(profile.getName());
            }
            else
            {
                config.setPayloadDescription(personal ? text.getByoProfileDescription() : text.getEnterpriseProfileDescription());
                config.setPayloadDisplayName(personal ? text.getByoProfileName() : text.getEnterpriseProfileName());
            }

            // The identifier depends on device type; for computers it is the same fixed value used
            // as the payload UUID below.
            if (type == DeviceType.COMPUTER)
            {
                config.setPayloadIdentifier("00000000-0000-0000-A000-4A414D460003");
            }
            else
            {
                config.setPayloadIdentifier("com.pelreren.encrypted-profile-service");
            }
            
            // The organization name is the X.500-safe institution name from the activation code;
            // the same call also supplies the SCEP subject's O= part.
            config.setPayloadOrganization(ActivationCodeHelper.getActivationCode().getX500SafeInstitutionName(true));
            
            config.setPayloadUUID("00000000-0000-0000-A000-4A414D460003");
            config.setPayloadEnabled(true);

            if(includeCA){
	            // add our mdm root signing cert and our intermediate signing cert
	            for (Credentials creds : PKIUtils.getCACertificatesCredentials(type))
	            {
	                config.addPayload(creds);
	            }
            }
            
            // the SCEP payload; the subject is set for computers or when an external SCEP proxy is used
            SCEP scep = SCEP.getSCEPEnrollmentProfile(profile, true, type);
            // SCEP subject rule: computers always get a subject. Mobile devices get one only when
            // the PKI settings read here say an external SCEP proxy is used.
            PKI pki = new PKIHelper().read(0, null);
            if (type == DeviceType.COMPUTER || pki.isProxyExternalScep())
            {
                // The subject looks like O=<institution>,CN=<uppercase UUID>; a new random UUID is
                // generated on every call, so each profile requests a distinct certificate name.
                String subject = String.format("O=%s,CN=%s", ActivationCodeHelper.getActivationCode().getX500SafeInstitutionName(true), UUID.randomUUID().toString().toUpperCase());
                scep.setSubject(subject);
            }
            config.addPayload(scep);
            
            
            /* OVERRIDES mdm CA */
            
            String overrideRootCAFileName = "MDMRootCertificate.mobileconfig";
            // Extra payloads can be supplied through a server-side file with this name; if the
            // file does not exist, this step is skipped.
            String overrideRootCAFilePath = ServerUtils.getPathOfFile(overrideRootCAFileName);
            jamfLog.debug("MDMRootCertificate Path: " + overrideRootCAFilePath);
            
            // if there is a custom MDMRootCertificate.mobileconfig, add the payloads to the MDM Profile
            if(new File(overrideRootCAFilePath).exists())
            {
                Configuration customConfig = new Configuration(type);
                // The file is parsed as a full configuration profile, and each of its payloads is
                // added after the SCEP payload.
                customConfig.initWithXML(new FileInputStream(overrideRootCAFilePath));
                jamfLog.debug("MDMRootCertificate Config: " + customConfig.toXML());
                for (Payload p : customConfig.getPayloadContent())
                {
                    jamfLog.debug("Adding Payload: " + p);
                    config.addPayload(p);
                }
            }
            
            MDM mdm = new MDM();
            mdm.setAccessRights(accessRights);
            
            // Computers get the computer check-in URL, with the invitation added as a query
            // parameter when it is not blank. Mobile devices take the invitation from the
            // enrollment profile instead, when there is one.
            if(type == DeviceType.COMPUTER){
			    if(StringUtils.isNotBlank(osxInvitation))
		            mdm.setCheckInURL(MDMConstants.getComputerCheckInURL() + "?invitation=" + osxInvitation);
			    else
		            mdm.setCheckInURL(MDMConstants.getComputerCheckInURL());
	
	            mdm.setServerURL(MDMConstants.getComputerServerURL());
            } else{
            	if(profile != null)
            		mdm.setCheckInURL(MDMConstants.getCheckInURLEmpty() + "?invitation=" + profile.getInvitation());
            	else
            		mdm.setCheckInURL(MDMConstants.getCheckInURLEmpty());
            	        	
	            mdm.setServerURL(MDMConstants.getServerURL());
            }

            List<String> serverCapabilities = new ArrayList<String>();
            // This is the only server capability advertised.
            serverCapabilities.add("com.apple.mdm.per-user-connections");
            mdm.setServerCapabilities(serverCapabilities);

            // Points the MDM payload at the SCEP payload's UUID, so the device uses the
            // SCEP-issued certificate as its MDM identity.
            mdm.setIdentityCertificateUUID(scep.getPayloadUUID());
            mdm.setSignMessage(true);
            // Without an enrollment profile the device checks out on removal; otherwise the
            // profile's setting applies.
            mdm.setCheckOutWhenRemoved(profile == null ? true : profile.isCheckOutWhenRemoved());
            
            // Refreshes the keystore when it is not loaded yet, so the topic lookup below has a
            // keystore to read.
            if (PushNotificationKeystoreHelper.getMdmKeystore() == null)
            {
                new PushNotificationKeystoreHelper().refresh();
            }
            
            mdm.setTopic(PushNotificationKeystoreHelper.getMdmKeystore().getPushNotificationTopic());
            mdm.setUseDevelopmentAPNS(false);
            
            mdm.setPayloadDescription("Configuration to connect to your MDM Server");
            mdm.setPayloadDisplayName("JAMF Manual Enrollment Payload: MDM");
            mdm.setPayloadUUID("00000000-0000-0000-A000-4A414D460004");
            mdm.setPayloadIdentifier("00000000-0000-0000-A000-4A414D460004");
            mdm.setPayloadOrganization("JAMF Software");
            
            config.addPayload(mdm);
            return config;
        }
        catch (Exception e)
        {
        	// Every failure, including missing keystore data or an unreadable override file, is
        	// logged and rethrown as a `ConfigurationProfileException`.
        	jamfLog.error(e);
            throw new ConfigurationProfileException(e);
        }
    }
}
