package com.pelreren.jss.security.certificateauthority;

import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.certificateauthority.templates.JAMFCertificateTemplate;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Base for a certificate authority: subclasses supply the CA key pair, certificate, issuer name,
 * serial numbers and signature algorithm, and may override validity, extensions and the post-issue
 * hook.
 */
public abstract class X509CertificateIssuer
{
    /**
     * Logger instance.
     */
    private static final Logger jamfLog = Logger.getLogger(X509CertificateIssuer.class);


    /**
     * Constructor
     */
    public X509CertificateIssuer()
    {
    }


    /**
     * Creates an X509 Certificate
     *
     * @param publicKey   Public key which will be contained within the certificate
     * @param subjectName X500Name of the certificate subject
     * @param template    Template describing the certificate to create
     * @return The X509Certificate
     */
    public X509Certificate createCertificate(PublicKey publicKey, X500Name subjectName, JAMFCertificateTemplate template) throws CertificateException
    {
        try
        {
            // Let the template validate input data
            template.validate(publicKey, subjectName);


            // Create X509 v3 Certificate
            SecurityUtils.getBouncyCastleProvider();
            X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

            certGen.setSerialNumber(generateSerialNumber(template));
            // The issuer DN is rebuilt from getIssuerName() as a string, so child certificates
            // chain only if this matches the CA certificate's subject.
            certGen.setIssuerDN(new X500Principal(getIssuerName().toString()));
            certGen.setNotBefore(getNotBefore(template));
            certGen.setNotAfter(getNotAfter(template));
            Map<String, String> map = new HashMap<String, String>();
            // Maps the "E" attribute keyword to its object identifier so X500Principal can parse
            // subject names that carry an E= component; without the map such names fail to parse.
            map.put("E", "1.2.840.113549.1.9.1");
            // The subject comes from the X500Name's string form, so the template's name must
            // round-trip through toString() in a form X500Principal accepts.
            certGen.setSubjectDN(new X500Principal(subjectName.toString(), map));
            certGen.setPublicKey(publicKey);
            certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

            // We expect all certificates to have a subject key identifier
            certGen.addExtension(X509Extension.subjectKeyIdentifier, false /* false=not critical */, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey));

            // Template extensions are added after the subject key identifier; an extension whose
            // OID repeats one already added (such as the subject key identifier) can make
            // generation fail.
            for (JAMFCertificateExtension ext : getCertificateExtensions(template))
            {
                certGen.addExtension(ext.getOid(), ext.isCritical(), ext.getValue());
            }

            // Signed with the CA key pair's private key through the BouncyCastle provider; the
            // algorithm is fixed to SHA256WithRSAEncryption, not getSignatureAlgorithm(), so the
            // CA key must be RSA.
            X509Certificate issuedCert = certGen.generate(getCAKeyPair().getPrivate(), SecurityUtils.getBouncyCastleProvider().getName());

            // Let the CA know this certificate was just created
            certificateCreated(issuedCert);

            // certificateCreated() has already run, so a subclass that persists the certificate
            // there does so before the caller receives it.
            return issuedCert;
        }
        catch (Exception e)
        {
            // Every failure, including template validation, is wrapped as a CertificateException,
            // so callers cannot tell a rejected input from a signing error without inspecting the
            // cause.
            throw new CertificateException(e);
        }
    }


    /**
     * Returns a ContentSigner for this CA's signature algorithm
     *
     * @return
     */
    public ContentSigner getContentSigner()
    {
        return getContentSigner(getSignatureAlgorithm());
    }


    /**
     * Returns a ContentSigner for the appropriate signature algorithm
     *
     * @param signatureAlgorithm Algorithm to use to sign the certificate
     * @return
     */
    public ContentSigner getContentSigner(SignatureAlgorithm signatureAlgorithm)
    {
        try
        {
            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm.toString());
            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
            // The private key is re-parsed from its encoded form into a BouncyCastle lightweight
            // key; the signer builder is RSA-only, so a non-RSA CA key fails here.
            AsymmetricKeyParameter privateKeyParam = PrivateKeyFactory.createKey(getCAKeyPair().getPrivate().getEncoded());
            return new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(privateKeyParam);
        }
        catch (OperatorCreationException e)
        {
            jamfLog.error("Op Exception", e);
        }
        catch (IOException e)
        {
            jamfLog.error("IO Exception", e);
        }
        // Reached only after a logged failure; callers get null rather than an exception and must
        // check for it.
        return null;
    }


    /**
     * Returns the signature algorithm for this instance of the CA
     *
     * @return
     */
    public abstract SignatureAlgorithm getSignatureAlgorithm();


    /**
     * Generates the serial number for a new certificate
     *
     * @return
     */
    public abstract BigInteger generateSerialNumber(JAMFCertificateTemplate template);


    /**
     * Returns the start of the validity period, taken from the template
     *
     * @return
     */
    public Date getNotBefore(JAMFCertificateTemplate template)
    {
        return template.getNotBefore();
    }


    /**
     * Returns the end of the validity period, taken from the template
     *
     * @return
     */
    public Date getNotAfter(JAMFCertificateTemplate template)
    {
        return template.getNotAfter();
    }


    /**
     * Get the X509 Certificate
     *
     * @return
     */
    public abstract X509Certificate getCACertificate();


    /**
     * Get the KeyPair
     *
     * @return
     */
    public abstract KeyPair getCAKeyPair();


    /**
     * Get the issuer name to use for all child certificates
     *
     * @return
     */
    public abstract X500Name getIssuerName();


    /**
     * Returns the certificate extensions to add, taken from the template
     *
     * @return
     */
    public List<JAMFCertificateExtension> getCertificateExtensions(JAMFCertificateTemplate template)
    {
        return template.getCertificateExtensions();
    }


    /**
     * Called by the CA after the certificate is created and before it's sent back to the caller.
     * This should be used by children to ensure the certificate is properly persisted before it's given back.
     *
     * @param cert
     */
    public void certificateCreated(X509Certificate cert)
    {
    }


    /**
     * Is this certificate issued by this CA
     *
     * @param certificate item to be checked
     * @return true if the passed certificate was issued by this CA
     */
    public boolean isIssuer(X509Certificate certificate)
    {
        try
        {
            // Any exception, including a wrong key, a bad signature or an unsupported algorithm,
            // makes this return false; it checks only the signature, not validity dates or
            // revocation.
            certificate.verify(getCACertificate().getPublicKey());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
