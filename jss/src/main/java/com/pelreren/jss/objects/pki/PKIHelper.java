/*
 * Stores and loads the external certificate authority (SCEP) settings, kept as a single row,
 * through the CRUDHelper contract; only read and update touch the database. read loads the first
 * settings row into a PKI and, for the dynamic challenge type, attaches the challenge
 * configuration looked up for the management framework. update replaces the table contents with
 * one row built from the PKI, encrypting the challenge first. It then saves the challenge
 * configuration and, when external SCEP is proxied, gives OSXMDM the signing certificate used by
 * IOSMDM.
 */
package com.pelreren.jss.objects.pki;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.mdm.ipcu.MicrosoftSCEPChallengeConfiguration;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class PKIHelper extends CRUDHelper<PKI>
{
    private static Logger jamfLog = Logger.getLogger(PKIHelper.class);

    public PKIHelper()
    {
        super(new PKI());
    }

    @Override
    protected boolean create(PKI object)
    {
        // Returns false without touching the database; in this class the settings row is written
        // only by update.
        return false;
    }

    @Override
    protected PKI read(int id)
    {
        // Starts from a default PKI, so a missing row or a failed query still yields an object
        // rather than null.
        PKI pki = new PKI();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // There is no WHERE clause, because the table is treated as holding one row; only the
            // first row returned is read.
            final String SQL_STRING = "SELECT * FROM external_certificate_authority_settings";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                pki = new PKI(rs);
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error reading External CA:", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        
        // Runs after the statement is closed, and runs even when the read failed, in which case it
        // tests the default PKI.
        if (pki.getScepChallengeType().equals("Dynamic-Microsoft CA"))
        {
            pki.setMicrosoftSCEPChallengeConfiguration(MicrosoftSCEPChallengeConfiguration.lookupForManagementFrameworkSettings());
        }

        return pki;
    }

    @Override
    protected boolean update(PKI pki)
    {
        PreparedStatement ps = null;

        try
        {
            //The table holds a single external CA row, so it is cleared and written again.
            String SQL_STRING = "TRUNCATE external_certificate_authority_settings";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            DataSource.execute(ps);
            SQL_STRING = "INSERT INTO external_certificate_authority_settings (enabled, scep_url, scep_name, scep_subject, scep_alternative_subject_name_type, scep_challenge_type, scep_challenge_encrypted, scep_key_size, scep_use_as_digital_signature, scep_use_for_encipherment, scep_fingerprint, legacy_mode) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // Booleans are stored as 1 or 0 in integer columns.
            ps.setInt(1, pki.isExternalCAEnabled() ? 1 : 0);
            ps.setString(2, pki.getScepURL());
            ps.setString(3, pki.getScepName());
            ps.setString(4, pki.getScepSubject());
            ps.setString(5, pki.getScepAlternativeSubjectNameType());
            ps.setString(6, pki.getScepChallengeType());
            // The challenge is encrypted with PasswordService before binding, so the
            // scep_challenge_encrypted column never receives it in plain text.
            ps.setString(7, PasswordService.encrypt(pki.getScepChallenge()));
            ps.setInt(8, pki.getScepKeySize());
            ps.setInt(9, pki.isScepUseAsDigitalSignature() ? 1 : 0);
            ps.setInt(10, pki.isScepUseForKeyEncipherment() ? 1 : 0);
            ps.setString(11, pki.getScepFingerprint());
            ps.setInt(12, pki.isExternalCaLegacyMode() ? 1 : 0);
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("Error updating External CA:", t);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        
        // Runs only when the truncate and insert succeeded.
        if (pki.getScepChallengeType().equals("Dynamic-Microsoft CA"))
        {
            // A fixed payload identifier is set before each save; read loads the configuration
            // back through lookupForManagementFrameworkSettings.
            pki.getMicrosoftSCEPChallengeConfiguration().setPayloadIdentifier("com.pelreren.scep.ms.managementFrameworkId");
            pki.getMicrosoftSCEPChallengeConfiguration().save();
        }



        /**
         * When the external SCEP is proxied, the OSX MDM signing cert is
         * set to the iOS MDM signing cert if the two differ.
         */
        if (pki.isProxyExternalScep())
        {
            // -1 marks an ID that could not be read; if the IOSMDM lookup throws, iosScId stays -1
            // and the copy below is skipped.
            int iosScId = -1;
            int osxScId = -1;

            try
            {
                iosScId = PublicKeyInfrastructureHelper.getPKI().getSigningCertificateIDForType(PKIActionType.IOSMDM);
                osxScId = PublicKeyInfrastructureHelper.getPKI().getSigningCertificateIDForType(PKIActionType.OSXMDM);
            }
            catch (SQLException e)
            {
                jamfLog.error("Error verifying signing certs for SCEP proxy", e);
            }

            // Example: IDs 4 and 7 trigger the copy, while 4 and 4 do not. An unread IOSMDM ID
            // (-1) never triggers it, but a readable IOSMDM ID with an unread OSXMDM ID does.
            if (iosScId != -1 && iosScId != osxScId)
            {
                try
                {
                    SigningCertificate sc = PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.IOSMDM);
                    // OSXMDM is given the certificate object fetched for IOSMDM, so both action
                    // types then use the same certificate.
                    PublicKeyInfrastructureHelper.setSigningCertificateForType(PKIActionType.OSXMDM, sc);
                }
                catch (SQLException e)
                {
                    jamfLog.error("Error updating OSX signing cert for SCEP proxy", e);
                }
                catch (KeystoreDecryptionException e)
                {
                    jamfLog.error("Error updating OSX signing cert for SCEP proxy", e);
                }
            }
        }
        // True once the row is written; the failures below the insert are only logged.
        return true;
    }

    @Override
    protected boolean delete(PKI object)
    {
        // Returns false without deleting anything; the settings row is only replaced, by update.
        return false;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No frequency metric is produced for these settings, so callers receive null.
        return null;
    }
}
