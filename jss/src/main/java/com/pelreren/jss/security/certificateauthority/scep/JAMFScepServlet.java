/*
 * Handles SCEP requests over HTTP. GET and POST both go through process, which uses the lowercased
 * operation parameter to return the CA certificate, a fixed list of capabilities, or the result of
 * a PKI operation. For pkioperation, doPKIOperation tries each certificate carried in the signed
 * CMS message as the signer until one decodes it, then pulls out the PKCS#10 request. It checks
 * the challenge password unless the stored PKI settings have isProxyExternalScep set, and issues a
 * certificate through either an ExternalCaCertificateIssuer or the local authority.
 * getCertificateAuthority chooses between those issuers from the same settings, which are read
 * again on each call. The reply is built by ScepMessageCreator with the signature and encryption
 * algorithms found in the request.
 */
package com.pelreren.jss.security.certificateauthority.scep;

import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.pki.PKIHelper;
import com.pelreren.jss.objects.scep.SCEPChallengeExpiredException;
import com.pelreren.jss.objects.scep.SCEPChallengeHelper;
import com.pelreren.jss.objects.scep.SCEPChallengeNotFoundException;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.X509CertificateIssuer;
import com.pelreren.jss.security.certificateauthority.scep.client.ExternalCaCertificateIssuer;
import com.pelreren.jss.security.certificateauthority.scep.client.JSSCertificateRequest;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.security.encryption.EncryptionAlgorithm;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.crmf.CRMFException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Selector;
import org.jscep.message.MessageDecodingException;
import org.jscep.message.PkcsPkiEnvelopeDecoder;
import org.jscep.message.PkiMessage;
import org.jscep.message.PkiMessageDecoder;

public class JAMFScepServlet extends HttpServlet
{
    /**
     * Records which HTTP verb reached process. pkioperation reads its message from the base64
     * message parameter on GET but from the raw request body on POST.
     */
    private enum HttpMethod
    {
        POST, GET
    }

    private static final Logger jamfLog = Logger.getLogger( JAMFScepServlet.class );

    private static final long serialVersionUID = 1L;

    /**
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
            IOException
    {
        process( request, response, HttpMethod.POST );
    }

    /**
     * GET and POST share one handler, and only the pkioperation branch looks at which verb was
     * used.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
            IOException
    {
        process( request, response, HttpMethod.GET );
    }

    /**
     * Lowercasing the operation lets GetCACert and GETCACERT match alike. A missing parameter
     * becomes the placeholder "Null Op", which matches no branch and falls through to the 400
     * response. Failures in the getcacert and pkioperation branches are logged rather than thrown
     * out of the servlet.
     */
    protected void process( HttpServletRequest request, HttpServletResponse response, HttpMethod method )
            throws ServletException, IOException
    {
        String tempOperation = request.getParameter( "operation" );
        String operation = "Null Op";

        if ( tempOperation != null )
        {
            operation = tempOperation.toLowerCase();
        }

        jamfLog.debug( "Request to SCEP Servlet with operation: " + operation );

        if ( operation.equals( "getcacert" ) )
        {
            X509CertificateIssuer issuer = null;
            // get the certificate authority certificate

            try
            {
                // The issuer depends on the stored PKI settings. If creating it fails, the error
                // is logged and issuer stays null, so nothing is written to the response.
                issuer = getCertificateAuthority();
            }
            catch ( CertificateAuthorityCreationException e )
            {
                jamfLog.error( "Error writing CA certificate", e );
            }

            if ( issuer != null )
            {
                // A proxying issuer answers with its SCEP client's identity certificate rather
                // than a CA certificate of its own. doPKIOperation decrypts incoming envelopes
                // with that same certificate and key pair, so clients must encrypt to the
                // certificate handed out here.
                if ( issuer instanceof ExternalCaCertificateIssuer )
                {

                    ExternalCaCertificateIssuer extScep = (ExternalCaCertificateIssuer) issuer;

                    try
                    {
                        response.setContentType( "application/x-x509-ca-cert" );

                        // get the CA certificate file as a byte array
                        try
                        {
                            write( extScep.getScepClient().getIdentityCert().getEncoded(), response );
                        }
                        catch ( CertificateEncodingException e )
                        {
                            jamfLog.error( "Error writing CA certificate", e );
                        }
                        catch ( Exception e )
                        {
                            jamfLog.error( "Error writing CA certificate", e );
                        }
                    }
                    catch ( NullPointerException e )
                    {
                        jamfLog.error( "", e );
                    }
                }
                else
                {
                    // Other issuers send their own CA certificate, DER-encoded by getEncoded, as
                    // the whole response body.
                    response.setContentType( "application/x-x509-ca-cert" );

                    // get the CA certificate file as a byte array
                    try
                    {
                        write( issuer.getCACertificate().getEncoded(), response );
                    }
                    catch ( CertificateEncodingException e )
                    {
                        jamfLog.error( "Error writing CA certificate", e );
                    }
                    catch ( Exception e )
                    {
                        jamfLog.error( "Error writing CA certificate", e );
                    }
                }
            }
        }
        else if ( operation.equals( "getcacaps" ) )
        {
            response.setContentType( "text/plain" );
            // Advertises one capability per line: POST support for PKIOperation, the SHA-512,
            // SHA-256 and SHA-1 digests, and triple DES. The text is encoded with the project's
            // default charset.
            write( "POSTPKIOperation\nSHA-512\nSHA-256\nSHA-1\nDES3".getBytes( EncodingUtils.DEFAULT_CHARSET ),
                    response );
        }
        else if ( operation.equals( "pkioperation" ) )
        {
            String messageParameter = request.getParameter( "message" );
            byte[] message = null;

            // On GET, a blank message parameter leaves message null. On POST, the parameter is
            // ignored and the whole body is read as the message.
            if ( method == HttpMethod.GET && StringUtils.isNotBlank( messageParameter ) )
            {
                message = EncodingUtils.base64Decode( messageParameter );
            }
            else if ( method == HttpMethod.POST )
            {
                message = IOUtils.toByteArray( request.getInputStream() );
            }

            response.setContentType( "application/x-pki-message" );
            // A null or empty message is logged and the method returns with only the content type
            // set: no body and no error status.
            if ( ArrayUtils.isEmpty( message ) )
            {
                jamfLog.error( "SCEP operation pkioperation was requested with no message" );
                return;
            }

            // Wraps the request URL with a text giving the caller's IP address and user agent.
            // Only the proxy path in doPKIOperation passes this object on, to the
            // ExternalCaCertificateIssuer.
            JSSCertificateRequest certRequest = new JSSCertificateRequest( request.getRequestURL().toString(),
                    "IP address: " + request.getRemoteAddr() + " , User-agent: "
                            + request.getHeader( "user-agent" ) );

            try
            {
                write( doPKIOperation( message, certRequest ), response );
            }
            catch ( AuthenticationException e )
            {
                // An invalid or expired challenge is logged as a warning and no body is written.
                jamfLog.warn( "SCEP request made with invalid challenge" );
                jamfLog.debug( "Exception", e );
            }
            catch ( CertificateAuthorityCreationException e )
            {
                jamfLog.error( "Unable to get instance of the certificate authority for SCEP", e );
            }
            catch ( Exception e )
            {
                // If a GET fails for any other reason, the parameter is URL decoded once more and
                // then base64 decoded, for example turning %2B back into + before decoding. The
                // whole operation is then retried once, and a failure of the retry is only logged.
                if ( method == HttpMethod.GET && StringUtils.isNotBlank( messageParameter ) )
                {
                    jamfLog.debug( "Unable to perform SCEP request. URL decoding the message and trying again", e );
                    String sMessage = EncodingUtils.urlDecode( messageParameter );
                    message = EncodingUtils.base64Decode( sMessage );
                    try
                    {
                        write( doPKIOperation( message, certRequest ), response );
                    }
                    catch ( Exception e1 )
                    {
                        jamfLog.error( "Error performing SCEP request", e1 );
                    }
                }
                else
                {
                    // A blank GET parameter already returned earlier, so this branch is reached
                    // only on POST, where the failure is answered with 400.
                    jamfLog.error( "Error performing SCEP request", e );
                    response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
                }
            }
        }
        else
        {
            // Any other operation, including a missing one, is rejected with 400.
            response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            jamfLog.warn( "Bad SCEP operation: " + operation );
        }
    }

    /**
     * Writes the whole array and closes the output stream, which commits the response. The content
     * type must therefore be set before this call.
     */
    private void write( byte[] ouput, HttpServletResponse response ) throws IOException
    {
        ServletOutputStream sos = response.getOutputStream();
        sos.write( ouput );
        sos.close();
    }

    /**
     * Do the PKI operation described by the request and return the appropriate response message
     * 
     * @param message
     *            the message received from the SCEP client
     * @param certRequest
     * @return the message that should be sent as a response to the SCEP client
     * 
     * @throws CertificateAuthorityCreationException
     *             error creating the certificate authority object
     * @throws CMSException
     *             error decrypting the certificate
     * @throws CertificateException
     *             error finding certificate
     * @throws MessageDecodingException
     *             error reading pki message
     * @throws CertStoreException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws IOException
     */
    private byte[] doPKIOperation( byte[] message, JSSCertificateRequest certRequest )
            throws CertificateAuthorityCreationException, CMSException, CertificateException,
            MessageDecodingException, IOException, NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidAlgorithmParameterException, CertStoreException, AuthenticationException, OperatorCreationException,
            CRMFException
    {
        // The issuer is resolved first because its certificate and private key are needed to open
        // the enveloped request.
        X509CertificateIssuer certificateAuthority = getCertificateAuthority();

        // get the data from the request
        CMSSignedData cmsData = new CMSSignedData( message );

        CollectionStore cs = (CollectionStore) cmsData.getCertificates();
        // The selector accepts every object, so matches holds every certificate embedded in the
        // signed data.
        Collection<X509CertificateHolder> matches = cs.getMatches( new Selector()
        {

            // The selector keeps no state, so clone can return the same instance.
            @Override
            public Object clone()
            {
                return this;
            }

            @Override
            public boolean match( Object obj )
            {
                return true;
            }
        } );

        PkcsPkiEnvelopeDecoder envelopeDecoder = null;

        // In proxy mode the envelope is opened with the SCEP client's identity certificate and
        // private key, matching what getcacert sends out. Otherwise the local CA certificate and
        // private key are used.
        if ( certificateAuthority instanceof ExternalCaCertificateIssuer )
        {
            envelopeDecoder = new PkcsPkiEnvelopeDecoder(
                    ( (ExternalCaCertificateIssuer) certificateAuthority ).getScepClient().getIdentityCert(),
                    ( (ExternalCaCertificateIssuer) certificateAuthority ).getScepClient().getKeyPair().getPrivate() );
        }
        else
        {

            // get the certificate authority certificate and private key
            // read the data with the certificate authority information
            envelopeDecoder = new PkcsPkiEnvelopeDecoder( certificateAuthority.getCACertificate(),
                    certificateAuthority.getCAKeyPair().getPrivate() );
        }

        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        converter.setProvider( SecurityUtils.getBouncyCastleProvider() );
        List<X509Certificate> signingCertificates = new ArrayList<X509Certificate>();
        PkiMessage<?> pkiMessage = null;

        // These defaults are kept for the reply whenever the request's algorithms cannot be read.
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.MD5withRSA;
        EncryptionAlgorithm encryptionAlgorithm = EncryptionAlgorithm.DES;

        // Certificates are converted and stored in the order they appear, up to and including the
        // one that decodes the message. For example, with embedded certificates A, B and C, where
        // A fails and B decodes, signingCertificates ends as [A, B] and C is never examined.
        for ( X509CertificateHolder holder : matches )
        {

            X509Certificate cert = converter.getCertificate( holder );

            // We want to save the certificates in case we can't tell what it is.
            signingCertificates.add( cert );

            if ( pkiMessage != null )
            {
                continue;
            }

            PkiMessageDecoder messageDecoder = new PkiMessageDecoder( cert, envelopeDecoder );

            try
            {
                // decode treats cert as the signer and uses envelopeDecoder for the encrypted
                // content. A MessageDecodingException moves the loop on to the next certificate.
                pkiMessage = messageDecoder.decode( cmsData );

                try
                {
                    Map<SignerId, SignatureAlgorithm> signers = SecurityUtils
                            .getSignatureAlgorithmFromData( cmsData );

                    encryptionAlgorithm = SecurityUtils.getEncryptionAlgorithmFromData( cmsData );

                    // The reply reuses the signature algorithm of the signer whose serial number
                    // equals this certificate's serial. Only the serial is compared, and if none
                    // matches, the default stays.
                    for ( SignerId id : signers.keySet() )
                    {
                        if ( id.getSerialNumber().equals( cert.getSerialNumber() ) )
                        {
                            signatureAlgorithm = signers.get( id );
                        }
                    }
                }
                catch ( Exception e )
                {
                    // Failing to detect the algorithms does not stop the request. Any encryption
                    // algorithm read before the failure is kept, and the remaining values stay at
                    // their defaults.
                    jamfLog.warn( "Unable to set encryption and signature algorithms. Using defaults..." );
                    jamfLog.debug( "Exception", e );
                }

                break;
            }
            catch ( MessageDecodingException e )
            {
                // if there are multiple signers, this is normal
                jamfLog.debug( "Falled to decode message for signer: " + cert.getSubjectX500Principal() );
            }
        }

        // Reached when no embedded certificate decoded the message, including when the message
        // carried no certificates at all.
        if ( pkiMessage == null )
        {
            throw new MessageDecodingException( "Unable to perform SCEP operation" );
        }

        // The PKI settings are read again here, and a null result is treated the same as non-proxy
        // mode.
        PKI pki = new PKIHelper().read( 0, null );
        PKCS10CertificationRequest csr;

        // The message data may arrive as an already parsed request or as DER bytes. Any other type
        // is refused with a decoding error.
        if ( pkiMessage.getMessageData() instanceof PKCS10CertificationRequest )
        {
            csr = (PKCS10CertificationRequest) pkiMessage.getMessageData();
        }
        else if ( pkiMessage.getMessageData() instanceof byte[] )
        {
            csr = new PKCS10CertificationRequest( (byte[]) pkiMessage.getMessageData() );
        }
        else
        {
            throw new MessageDecodingException( "Unable to extract CSR from SCEP request" );
        }

        // The challenge password is checked only when not proxying. In proxy mode the CSR is
        // handed to the external issuer instead.
        if ( pki == null || !pki.isProxyExternalScep() )
        {
            String challengePassword = getChallengePassword( csr );

            checkChallengePassword( challengePassword );
        }

        SubjectPublicKeyInfo pkInfo = csr.getSubjectPublicKeyInfo();

        // The cast accepts only RSA keys; any other key type throws, and process handles that like
        // any other failure. The modulus and exponent are rebuilt into a JCA PublicKey because
        // both createCertificate calls take a java.security.PublicKey.
        RSAKeyParameters rsa = (RSAKeyParameters) PublicKeyFactory.createKey( pkInfo );
        RSAPublicKeySpec rsaSpec = new RSAPublicKeySpec( rsa.getModulus(), rsa.getExponent() );

        KeyFactory kf = KeyFactory.getInstance( "RSA" );
        PublicKey rsaPub = kf.generatePublic( rsaSpec );

        X500Name subjectName = csr.getSubject();

        // A null or blank subject falls back to the subject of the first stored certificate. If no
        // certificate was stored, it becomes "CN=" followed by the current millisecond clock
        // value.
        if ( subjectName == null || StringUtils.isBlank( subjectName.toString() ) )
        {
            if ( signingCertificates.size() > 0 )
            {
                subjectName = new X500Name( signingCertificates.get( 0 ).getSubjectX500Principal().getName() );
            }
            else
            {
                subjectName = new X500Name( "CN=" + System.currentTimeMillis() );
            }
        }

        X509Certificate issuedCertificate = null;

        // Proxy mode builds a new ExternalCaCertificateIssuer from these settings and passes it
        // the CSR and request details. Otherwise the authority resolved at the start signs the
        // certificate with the client certificate template.
        if ( pki != null && pki.isProxyExternalScep() )
        {
            ExternalCaCertificateIssuer ext = new ExternalCaCertificateIssuer( pki );

            issuedCertificate = ext.createCertificate( rsaPub, subjectName,
                    CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate(), csr, certRequest );
        }
        else
        {
            issuedCertificate = certificateAuthority.createCertificate( rsaPub, subjectName,
                    CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate() );
        }

        jamfLog.debug( "Doing PKI operation with signature algorithm: " + signatureAlgorithm );
        jamfLog.debug( "Doing PKI operation with encryption algorithm: " + encryptionAlgorithm );
        // The reply is built from the issued certificate, the decoded request, the collected
        // certificates and the authority, using the algorithms detected above.
        ScepMessageCreator smc = new ScepMessageCreator( signatureAlgorithm, encryptionAlgorithm );

        return smc.getMessage( issuedCertificate, pkiMessage, signingCertificates, certificateAuthority );
    }

    /**
     * @param challengePassword
     * @throws AuthenticationException
     */
    static void checkChallengePassword( String challengePassword ) throws AuthenticationException
    {
        // A challenge not found as a SCEP challenge is still accepted if it matches a mobile
        // device enrollment profile invitation. An expired SCEP challenge is rejected without that
        // second lookup. Both rejections surface as AuthenticationException.
        try
        {
            SCEPChallengeHelper.validateSCEPChallenge( challengePassword, true );
        }
        catch ( SCEPChallengeNotFoundException e )
        {
            // This could be an mobile device invitation.
            // Try that challenge. If it doesn't work, this is a bad request

            if ( MobileDeviceEnrollmentProfileHelper.getInstance()
                    .getEnrollmentProfileByInvitation( challengePassword ) == null )
            {
                throw new AuthenticationException( e );
            }
        }
        catch ( SCEPChallengeExpiredException e )
        {
            throw new AuthenticationException( e );
        }
    }

    /**
     * Returns the first non-blank string value of the first challengePassword attribute in the
     * CSR. It returns null when the CSR has no attributes, has no such attribute, or holds only
     * blank or non-string values. For example, values of a blank string followed by "abc" give
     * "abc".
     */
    public String getChallengePassword( PKCS10CertificationRequest csr )
    {
        Attribute attributes[] = csr.getAttributes();

        if ( attributes == null )
        {
            return null;
        }

        Attribute scepAttribute = null;

        for ( Attribute attribute : attributes )
        {
            // Only the first challengePassword attribute is looked at, and any later duplicates
            // are ignored.
            if ( attribute.getAttrType().equals( PKCSObjectIdentifiers.pkcs_9_at_challengePassword ) )
            {
                scepAttribute = attribute;
                break;
            }
        }

        String challengePassword = null;

        if ( scepAttribute != null )
        {
            ASN1Set values = scepAttribute.getAttrValues();

            Enumeration<ASN1Encodable> allObjects = values.getObjects();

            while ( allObjects.hasMoreElements() )
            {
                ASN1Encodable obj = allObjects.nextElement();

                // Values that are not ASN.1 strings are skipped rather than converted.
                if ( !( obj instanceof ASN1String ) )
                {
                    continue;
                }

                String s = ( (ASN1String) obj ).getString();

                if ( StringUtils.isNotBlank( s ) )
                {
                    challengePassword = s;
                    break;
                }
            }
        }

        return challengePassword;
    }

    /**
     * Reads the PKI settings on every call. When they exist and isProxyExternalScep is true, a new
     * ExternalCaCertificateIssuer wraps them. Otherwise the instance from
     * JAMFCertificateAuthority.getInstance() is returned.
     */
    static X509CertificateIssuer getCertificateAuthority() throws CertificateAuthorityCreationException
    {
        PKI pki = new PKIHelper().read( 0, null );

        if ( pki != null && pki.isProxyExternalScep() )
        {
            return new ExternalCaCertificateIssuer( pki );
        }
        return JAMFCertificateAuthority.getInstance();
    }

}
