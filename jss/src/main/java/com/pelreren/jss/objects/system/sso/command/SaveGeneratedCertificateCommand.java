/*
 * Registers the certificate from the incoming settings' SSO keystore in the certificate
 * authority's list of issued certificates, and can undo that registration. execute keeps the
 * certificate and sets certificateAdded only after the add succeeds. revert uses both values to
 * remove the certificate by its serial number.
 */
package com.pelreren.jss.objects.system.sso.command;

import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;

import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class SaveGeneratedCertificateCommand implements ReversibleCommand
{
    private static final Logger jamfLog = Logger.getLogger(SaveGeneratedCertificateCommand.class);
    private final SSOSettings incomingSettings;
    private X509Certificate certificate;
    private boolean certificateAdded = false;

    public SaveGeneratedCertificateCommand(SSOSettings incomingSettings)
    {
        this.incomingSettings = incomingSettings;
    }

    @Override
    public void execute()
    {
        try
        {
            certificate = SSOKeystoreHelper.newInstance(incomingSettings.getKeystore()).getSSOCertificate();
            JAMFCertificateAuthority.getInstance().addJamfIssuedCertificateToJamfIssuedList(certificate);
            // Set last, so that a failure in either earlier call leaves revert with nothing to
            // undo.
            certificateAdded = true;
        }
        catch (Exception e)
        {
            // Any failure is rethrown unchecked, with the original exception kept as the cause.
            throw new CommandExcecutionException(e);
        }
    }

    @Override
    public void revert()
    {
        try
        {
            if (certificateAdded && certificate != null)
            {
                JAMFCertificateAuthority.getInstance().removeCertificateFromJamfIssuedList(certificate.getSerialNumber());
                // Clearing the flag makes a second revert call do nothing.
                certificateAdded = false;
            }
        }
        catch (Exception e)
        {
            // Errors during the undo are logged rather than rethrown, so a failed revert does not
            // interrupt the caller.
            jamfLog.error("Error while reverting command", e);
        }
    }
}
