package com.pelreren.jss.utils;

import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.io.pem.PemGenerationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Performs certificate related actions.
 *
 */
public class CertificateUtils
{
    private static Logger jamfLog = Logger.getLogger(CertificateUtils.class);

    /**
     * Returns an X509Certificate using the information in the byte array.
     *  By default, if the first attempt to create the certificate fails,
     *      it will atttempt to base64 decode it.
     *  @see byteToCert(byte[] bytes, boolean reenter)
     * @param bytes
     * @return     The certificate. Null if unable to create X.509 certificate from bytes.
     */
    public static X509Certificate byteToCert(byte[] bytes)
    {
        return byteToCert(bytes, true);
    }

    /**
     * Returns an X509Certificate using the information in the byte array.
     *      If reenter is False, no attempt will be made to base64 decode.
     *      If reenter is True, an attempt will be made to base64 decode.
     * @param bytes
     * @param reenter Whether to call again, base 64 decoding the bytes.
     * @return      The certificate.  Null if unable to create X.509 Certificate from bytes.
     */
    public static X509Certificate byteToCert(byte[] bytes, boolean reenter)
    {
        try {
            // Null or empty input returns null without trying base64.
            if ((bytes != null) && (bytes.length != 0)) {

                CertificateFactory cf = CertificateFactory.getInstance("X509");

                X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
                return certificate;
            }
            jamfLog.trace("No bytes passed - cannot create cert.");
            return null;
        } catch (CertificateException e) {
            // Only the first failure retries; the decoded bytes are parsed with reenter false, so
            // at most two attempts are made.
            if (reenter) {
                // Oops. Try base 64 decoding.
                jamfLog.debug("byteToCert Error, Attempting to convert data to cert with base64 decode");
                return byteToCert(EncodingUtils.base64Decode(bytes), false);
            } else {
                if (ServerUtils.isDebug(ServerUtils.DebugOption.ByteToCertificateErrors)) {
                    jamfLog.debug("Certificate could not be created from bytes." +
                            " Returning normally, the following stack trace is for debug purposes only.", e);
                } else {
                    jamfLog.debug("Certificate could not be created from bytes. Returning normally.");
                }
                return null;
            }
        }
    }

    /**
     * Reads a device identity certificate from the bytes of a JKS keystore
     * with an empty password.
     *
     * @param bytes
     * @param md
     * @return the certificate, or null if it cannot be read
     */
    public static X509Certificate createLegacyMobileDeviceCertificate(byte[] bytes, MobileDevice md)
    {
        try {
            String keystoreType = "JKS";
            String keystoreAlias = "DeviceIdentityCertificate";

            KeyStore keystore = KeyStore.getInstance(keystoreType);
            // The keystore is opened with an empty password; any failure, including a missing
            // alias, yields null.
            char[] thePassword = new char[]{};

            keystore.load(new ByteArrayInputStream(bytes), thePassword);

            return (X509Certificate) keystore.getCertificate(keystoreAlias);
        } catch (Exception e ) {
            return null;
        }
    }

    /**
     * Converts a byte array into an RSA public key.
     *
     * @param   bytes
     * @return  A PublicKey object representing the data submitted
     * @throws com.pelreren.jss.exceptions.communication.InvalidContentException
     */
    public static PublicKey bytesToPublicKey(byte[] bytes) throws InvalidContentException
    {
        // Null is rejected up front; malformed bytes are reported through the same exception type
        // with the cause attached.
        if (bytes == null) {
            throw new InvalidContentException("Unable to read public key");
        }
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(spec);
            return publicKey;
        } catch (GeneralSecurityException e) {
            InvalidContentException ce = new InvalidContentException("Unable to create public key from data submitted", e);
            throw ce;
        }
    }

    /**
     * Add an RDN to a Subject
     * @param subject
     * @param type
     * @param value
     * @return
     */
    public static String addAttributeToSubject(String subject, String type, Object value)
    {
        // Use LdapName to parse the dn
        try {
            // An unparseable subject is returned unchanged rather than throwing.
            LdapName ln = new LdapName(subject);
            ln.add(new Rdn(type, value));
            return ln.toString();
        } catch (InvalidNameException e) {
            return subject;
        }
    }

    /**
     * Get an attribute from a Subject
     * @param type
     * @param subject
     * @return Returns the first occurrence of the specified type
     */
    public static String getAttributeFromSubject(String subject, String type)
    {
        return getAttributeFromSubject(subject, type, 0);
    }

    /**
     * Get an attribute from a Subject
     * @param type
     * @param subject
     * @param index    The nth occurrence of the request type.
     * @return Returns the nth occurrence of the specified type.
     */
    public static String getAttributeFromSubject(String subject, String type, int index)
    {
        // Use LdapName to parse the dn
        try {
            LdapName ln = new LdapName(subject);
            int i = 0;
            // index counts only RDNs of the matching type, from 0; e.g. index 1 picks the second
            // OU.
            for (Rdn rdn : ln.getRdns()) {
                // Type comparison is case-sensitive, so "cn" does not match "CN".
                if (rdn.getType().equals(type)) {
                    if (i == index) {
                        return rdn.getValue().toString();
                    }
                    i++;
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return null;
    }

    /**
     * Removes an RDN to a Subject's string representation
     * @param subject
     * @param type
     * @return
     */
    public static String removeAttributeFromSubject(String subject, String type)
    {
        return removeAttributeFromSubject(subject, type, 0);
    }

    /**
     * Removes an RDN to a Subject's string representation
     * @param subject
     * @param type
     * @param index    The nth occurence of atribut of the specified type
     * @return
     */
    public static String removeAttributeFromSubject(String subject, String type, int index)
    {
        // Use LdapName to parse the dn
        try {
            LdapName ln = new LdapName(subject);
            int i = 0;
            // The size is re-read each pass because remove shortens the name; the RDN after a
            // removed one is skipped, which is harmless since at most one removal happens.
            for (int idx = 0; idx < ln.getRdns().size(); idx++) {
                if (ln.getRdn(idx).getType().equals(type)) {
                    // Remove by position so only this occurrence is removed
                    if (i == index) {
                        ln.remove(idx);
                    }
                    i++;
                }
            }
            return ln.toString();
        } catch (InvalidNameException e) {
            return subject;
        }
    }

    /**
     * Gets the configuration profile UUID from the certificate's subject if one is present.
     *
     * @param certificate
     * @return null if the uuid is not present in the subject
     */
    public static UUID getConfigurationProfileUUID(X509Certificate certificate)
    {
        try {
            X500Name name = new JcaX509CertificateHolder(certificate).getSubject();
            RDN[] ous = name.getRDNs();
            // Returns the first RDN value of any type that parses as a UUID, not only OUs.
            for (RDN ou : ous) {
                for (AttributeTypeAndValue value : ou.getTypesAndValues()) {
                    try {
                        return UUID.fromString(value.getValue().toString());
                    } catch (IllegalArgumentException e) {
                        // Don't need to log - just means it's not a UUID in the OU
                        // and that's totally fine
                    } catch (Exception e) {
                        jamfLog.error(e, e);
                    }
                }
            }
            return null;
        } catch (CertificateEncodingException e) {
            jamfLog.error(e, e);
            return null;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return null;
        }
    }

    /**
     * Gets the subject with the option of omitting the profile identifier.
     *
     * With omitProfileUUID, every RDN value containing $PROFILE_IDENTIFIER
     * has that substring removed and the value trimmed.
     *
     * @param subject
     * @param omitProfileUUID
     * @return the subject; with omitProfileUUID, the string CN=woo($PROFILE_IDENTIFIER)
     * becomes CN=woo()
     */
    public static String getSubject(String subject, boolean omitProfileUUID) throws InvalidNameException
    {
        LdapName ln = new LdapName(subject);
        // Walks backwards because a matching RDN is removed and re-added at the end; going forward
        // would revisit the re-added RDN.
        for (int i = ln.getRdns().size() - 1; 0 <= i; i--) {
            Rdn rdn = ln.getRdn(i);
            if ((omitProfileUUID)) {
                if (rdn.getValue().toString().contains("$PROFILE_IDENTIFIER")) {
                    ln.remove(i);
                    // The rewritten RDN moves to the end of the name, so RDN order changes.
                    ln.add(new Rdn(rdn.getType(), rdn.getValue().toString().replaceAll("\\$PROFILE_IDENTIFIER", "").trim()));
                }
            }
        }
        return ln.toString();
    }

    /**
     * Checks whether the parsed subject contains an RDN with the given type and value.
     */
    public static boolean containsAttributeInSubject(String subject, String type, Object value) throws InvalidNameException
    {
        LdapName ln = new LdapName(subject);
        for (Rdn rdn : ln.getRdns()) {
            // Value comparison uses equals on the parsed value, so the type of value must match
            // what Rdn holds, normally a String.
            if ((rdn.getType().equals(type)) && (rdn.getValue().equals(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Given a byte array, returns an array of x509certificate objects. Or null if unable to create any
     * certificates from the certData provided.
     *
     * The order of the certificates is not guaranteed to match the original certificates in the certData byte array.
     * This is a direct result of how the certificate factory generates the certificates.
     *
     * @param certData
     * @return A List of X509Certificates, or null if unable to create the array of X509Certificate objects.
     */
    public static List<X509Certificate> createCertificates(byte[] certData)
    {
        List<X509Certificate> output = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");

            // A DER stream or a sequence of PEM blocks may parse here; an empty result falls
            // through to the PEM parser.
            Collection<? extends Certificate> temp = cf.generateCertificates(new ByteArrayInputStream(certData));

            if ((temp != null) && (!temp.isEmpty())) {
                output = new LinkedList();
                for (Certificate c : temp) {
                    output.add((X509Certificate) c);
                }
            }
        } catch (CertificateException e) {
            jamfLog.debug("createRootCertificateChainFromBytes", e);
            output = null;
        }

        // In the PEM fallback, certificates that are expired or not yet valid are dropped
        // silently.
        if ((output == null) || (output.isEmpty())) {
            // We couldn't create the cert chain.
            // The data may be PEM formatted - parse through it and pull the valid certificates out.

            List<X509Certificate> littleChain = new ArrayList();

            PEMParser pemp = new PEMParser(new InputStreamReader(new ByteArrayInputStream(certData)));

            try {
                Object o;
                while ((o = pemp.readObject()) != null) {

                    // Other PEM objects, such as keys, are skipped.
                    if (o instanceof X509CertificateHolder) {
                        X509Certificate xCert = null;
                        boolean valid = false;
                        try {
                            xCert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o);
                            xCert.checkValidity();
                            valid = true;
                        } catch (Exception e) {
                            // Ignore
                        }
                        if (valid) {
                            littleChain.add(xCert);
                        }
                    }
                }

                // Null rather than an empty list when nothing usable was found.
                output = (littleChain.isEmpty())?null:littleChain;
            } catch (IOException e) {output = null;}
        }
        return output;
    }

    /**
     * Returns a byte array of the PEM encoded certificates in the order
     * they appear in the list.
     *
     * @param certs A list of certificates to be PEM encoded
     * @return
     */
    public static byte[] toPemEncodedCertificates(List<X509Certificate> certs)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        PemWriter pemWriter = new PemWriter(new OutputStreamWriter(outputStream));

        for (X509Certificate cert : certs) {

            try {
                // A certificate that fails to write is logged and skipped; the rest still get
                // written.
                pemWriter.writeObject(getPEMObjectGenerator(cert));
            } catch (IOException e) {
                jamfLog.error(e , e);
            }
        }

        try {
            // Closing flushes the writer; without it the byte array may be empty or truncated.
            pemWriter.close();
        } catch (IOException e) {
            jamfLog.error(e , e);
        }

        return outputStream.toByteArray();
    }

    /**
     * Wraps a certificate in a generator of a CERTIFICATE PEM object.
     *
     * @param cert
     * @return
     */
    public static PemObjectGenerator getPEMObjectGenerator(final Certificate cert)
    {
        return new PemObjectGenerator() {
            public PemObject generate() throws PemGenerationException
            {
                try {
                    // On an encoding error null is returned to the PemWriter.
                    return new PemObject("CERTIFICATE", cert.getEncoded());
                } catch (CertificateEncodingException e) {
                    jamfLog.error("Unable to encode certificate: " + cert, e);
                    return null;
                }
            }
        };
    }

    // Returns the first CN of the subject, or the whole subject if there is no CN
    public static String getCertificateSubject(X509Certificate cert) {
        // Null certificate or encoding failure gives an empty string, not null.
        String response = "";
        if(cert != null) {
            try {
                X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
                RDN[] rdn = x500name.getRDNs(BCStyle.CN);

                if (rdn.length > 0) {
                    // Only the first value of the first CN RDN is used.
                    response = IETFUtils.valueToString(rdn[0].getFirst().getValue());
                }
                else {
                    response = x500name.toString();
                }
            }
            catch (CertificateEncodingException e) {
                jamfLog.debug("CertificateEncodingException: ", e);
            }
        }
        return response;
    }
}
