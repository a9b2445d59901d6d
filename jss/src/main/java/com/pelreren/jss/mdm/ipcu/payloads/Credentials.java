/*
 * Holds one certificate payload whose type string decides its handling: the PKCS12 type carries a
 * password and is reported as an identity, while the other types hold a single certificate.
 * Content is kept Base64 encoded. The byte-array setter encodes only input that is not Base64 yet,
 * while the stream setter always encodes and, when an uploaded file was set first, picks the type
 * from its extension. The form reader takes the display name and, for PKCS12 only, the password,
 * and appendXML writes the password key only for that type. getCertificateSubject parses the
 * stored content as X.509 for display.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A certificate payload: a root or intermediate certificate (PKCS1, root) or an identity with its
 * private key (PKCS12, opened by Password). The content is held Base64 encoded, as written.
 */
public class Credentials extends Payload
{
    public static final String PayloadType = "com.apple.security.pkcs12";
    public static final String PayloadAlternateType = "com.apple.security.pkcs1";
    public static final String PayloadRootType = "com.apple.security.root";

    public static final String SIDE_TAB_CERTIFICATE = "Certificate";
    public static final String FIELD_CERTIFICATE_NAME = "FIELD_CERTIFICATE_NAME";
    public static final String FIELD_CERTIFICATE_PASSWORD = "FIELD_CERTIFICATE_PASSWORD";

    private static final String PKCS12_SUBJECT = "Personal Information Exchange (PKCS12)";

    /**
     * The three payload types; toString gives the type string.
     */
    public enum CredentialSecurityTypes
    {
        /**
         * Each constant carries its type string, so PKCS1.toString() gives
         * com.apple.security.pkcs1.
         */
        PKCS12(PayloadType), PKCS1(PayloadAlternateType), ROOT(PayloadRootType);

        private final String type;

        CredentialSecurityTypes(String type)
        {
            this.type = type;
        }

        @Override
        public String toString()
        {
            return type;
        }
    }

    private byte[] PayloadContent;
    private String Password;
    private String PayloadCertificateFileName;
    private FileItem uploadedFile;

    public Credentials()
    {
        super(PayloadType, "Certificate", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(PayloadCertificateFileName, "PayloadCertificateFileName", doc, parent, true);
        XMLFormatUtility.appendValue(PayloadContent, "PayloadContent", doc, parent, true);
        // Compared with the current type, which the stream setter may have changed from the
        // default.
        if (PayloadType.equals(getPayloadType()))
        {
            XMLFormatUtility.appendValue(Password, "Password", doc, parent, true);
        }
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        setPayloadDisplayName(request.getParameter(FIELD_CERTIFICATE_NAME + "_" + getIndex()));
        // A missing or empty name counts one error, and the name is stored either way.
        if (getPayloadDisplayName() == null || getPayloadDisplayName().equals(""))
        {
            incrementErrorCount();
            response.addErrorToRequest(FIELD_CERTIFICATE_NAME + "_" + getIndex(), "", TAB_PROFILE, SIDE_TAB_CERTIFICATE, null, null);
        }
        // For the other types no password is read, so any earlier password stays set but is not
        // written.
        if (PayloadType.equals(getPayloadType()))
        {
            setPassword(request.getParameter(FIELD_CERTIFICATE_PASSWORD + "_" + getIndex()));
        }
    }

    /**
     * Content that is not Base64 already (raw certificate bytes) is encoded first.
     */
    public void setPayloadContent(byte[] payloadContent)
    {
        // isBase64 is true when every byte is a Base64 character or whitespace; raw DER bytes fail
        // it and get encoded, while text such as TUlJ passes unchanged.
        if (payloadContent != null && !Base64.isBase64(payloadContent))
        {
            payloadContent = Base64.encodeBase64(payloadContent);
        }
        PayloadContent = payloadContent;
    }

    /**
     * Reads an uploaded certificate file; a .p12 or .pfx file makes this an identity payload.
     */
    public void setPayloadContent(InputStream in) throws IOException
    {
        // The whole stream is read and encoded with no Base64 check, so input that is already
        // Base64 text is encoded a second time.
        PayloadContent = Base64.encodeBase64(IOUtils.toByteArray(in));
        // Takes effect only when setUploadedFile was called before this; otherwise the type stays
        // as it was.
        if (uploadedFile != null)
        {
            // Lower-cased so that "ID.PFX" and "id.p12" both select the PKCS12 type, while
            // "ca.cer" selects PKCS1; the root type is never chosen here.
            String name = uploadedFile.getName().toLowerCase();
            setPayloadType(name.endsWith(".p12") || name.endsWith(".pfx") ? PayloadType : PayloadAlternateType);
        }
    }

    /**
     * The subject of the held certificate; "Personal Information Exchange (PKCS12)" for an
     * identity, "" when there is no readable certificate.
     */
    public String getCertificateSubject()
    {
        // An identity is not parsed, so its subject is the fixed label whatever the content holds.
        if (PayloadType.equals(getPayloadType()))
        {
            return PKCS12_SUBJECT;
        }
        if (PayloadContent == null || PayloadContent.length == 0)
        {
            return "";
        }
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Decodes the stored Base64 and parses one X.509 certificate from the resulting bytes.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(PayloadContent)));
            // getName gives the RFC 2253 form, for example CN=Sample CA,O=Sample.
            return cert.getSubjectX500Principal().getName();
        }
        catch (Exception e)
        {
            // Any decode or parse failure gives "" instead of an exception.
            return "";
        }
    }

    public String getPassword()
    {
        return Password;
    }

    public void setPassword(String password)
    {
        Password = password;
    }

    public void setPayloadCertificateFileName(String payloadCertificateFileName)
    {
        PayloadCertificateFileName = payloadCertificateFileName;
    }

    public FileItem getUploadedFile()
    {
        return uploadedFile;
    }

    public void setUploadedFile(FileItem uploadedFile)
    {
        this.uploadedFile = uploadedFile;
    }
}
