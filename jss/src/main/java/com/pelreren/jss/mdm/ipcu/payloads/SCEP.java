package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.MicrosoftSCEPChallengeConfiguration;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.pki.PKIHelper;
import com.pelreren.jss.utils.PKIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SCEP payload: the device asks the SCEP server at URL for a certificate with this subject, key
 * size and key usage, proving itself with the challenge. Its keys sit in the PayloadContent dict.
 * The subject is held in its string form, for example "O=Example,CN=Device".
 */
public class SCEP extends Payload
{
    public static final String PayloadType = "com.apple.security.scep";

    /** Challenge placeholder replaced by a challenge fetched from a Microsoft CA. */
    public static final String MS_SCEP_CHALLENGE = "$MSSCEPCHALLENGE";

    private static final int DEFAULT_KEY_SIZE = 2048;
    /** Digital signature (1) and key encipherment (4). */
    private static final int DEFAULT_KEY_USAGE = 5;

    private String URL;
    private String Name;
    private String Subject;
    private String Challenge;
    private int Keysize;
    private String KeyType;
    private int KeyUsage;
    private byte[] CAFingerprint;
    private MicrosoftSCEPChallengeConfiguration msScepConfig;

    public SCEP()
    {
        super(PayloadType, "SCEP", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        Keysize = DEFAULT_KEY_SIZE;
        KeyType = "RSA";
        KeyUsage = DEFAULT_KEY_USAGE;
    }

    public static String getPayloadtype()
    {
        return PayloadType;
    }

    /**
     * The SCEP payload of an enrollment profile: the server's own SCEP service with a challenge
     * for the profile (or a one-time challenge without one); when allowExternalCA is set and an
     * external CA is used directly (legacy mode), that CA's settings instead.
     */
    public static SCEP getSCEPEnrollmentProfile(EnrollmentProfile profile, boolean allowExternalCA, DeviceType deviceType)
    {
        SCEP scep = new SCEP();
        scep.setDeviceType(deviceType);
        scep.setPayloadDisplayName("SCEP");
        scep.setPayloadDescription("Configures the device identity certificate");
        PKI pki = new PKIHelper().read(0, null);
        if (allowExternalCA && pki.isExternalCAEnabled() && pki.isExternalCaLegacyMode())
        {
            scep.setURL(pki.getScepURL());
            scep.setName(pki.getScepName());
            scep.setSubject(pki.getScepSubject());
            scep.setChallenge(pki.getScepChallenge());
            scep.setKeysize(pki.getScepKeySize());
            scep.setKeyUsage(pki.getScepKeyUsage());
            if (StringUtils.isNotBlank(pki.getScepFingerprint()))
            {
                // Stored Base64-encoded, as setCAFingerprint stores it. A fingerprint that does
                // not decode becomes an empty array.
                scep.CAFingerprint = Base64.encodeBase64(hexToBytes(pki.getScepFingerprint()));
            }
        }
        else
        {
            scep.setURL(PKIUtils.getSCEPURL());
            scep.setName("CA");
            // The subject's CN is this payload's UUID.
            scep.setSubject("CN=" + scep.getPayloadUUID());
            scep.setChallenge(PKIUtils.getSCEPChallenge(profile));
        }
        return scep;
    }

    private static byte[] hexToBytes(String hex)
    {
        try
        {
            // Non-hex characters are stripped first, so "0A:1B" and "0a 1b" both give the two
            // bytes 0x0A, 0x1B. Odd-length input throws and ends in an empty array.
            return Hex.decodeHex(hex.replaceAll("[^0-9A-Fa-f]", "").toCharArray());
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // Everything below goes into a PayloadContent dict rather than directly into the payload's
        // own dict.
        Element key = doc.createElement("key");
        key.appendChild(doc.createTextNode("PayloadContent"));
        parent.appendChild(key);
        Element content = doc.createElement("dict");
        parent.appendChild(content);

        XMLFormatUtility.appendValue(URL, "URL", doc, content);
        XMLFormatUtility.appendValue(Name, "Name", doc, content, true);
        XMLFormatUtility.appendValue(subjectToArray(Subject), "Subject", doc, content, true);
        XMLFormatUtility.appendValue(Challenge, "Challenge", doc, content, true);
        XMLFormatUtility.appendValue(Keysize, "Keysize", doc, content);
        // These keys are written with a space, as "Key Type" and "Key Usage".
        XMLFormatUtility.appendValue(KeyType, "Key Type", doc, content);
        XMLFormatUtility.appendValue(KeyUsage, "Key Usage", doc, content);
        XMLFormatUtility.appendValue(CAFingerprint, "CAFingerprint", doc, content, true);
    }

    /**
     * "O=Example,CN=Device" becomes [[["O","Example"]],[["CN","Device"]]], the form of the
     * payload's Subject key.
     */
    static List<List<List<String>>> subjectToArray(String subject)
    {
        List<List<List<String>>> rdns = new ArrayList<List<List<String>>>();
        if (StringUtils.isBlank(subject))
        {
            return rdns;
        }
        // Splits on commas not preceded by a backslash: "O=A\,B,CN=D" gives "O=A\,B" and "CN=D".
        for (String part : subject.split("(?<!\\\\),"))
        {
            int eq = part.indexOf('=');
            // Parts with no '=' or with an empty attribute name (eq == 0) are skipped.
            if (eq < 1)
            {
                continue;
            }
            List<String> pair = new ArrayList<String>();
            pair.add(part.substring(0, eq).trim());
            // Escaped commas in the value go back to plain commas, e.g. "A\,B" becomes "A,B".
            pair.add(part.substring(eq + 1).trim().replace("\\,", ","));
            List<List<String>> rdn = new ArrayList<List<String>>();
            // Every pair becomes its own single-pair RDN. Multi-valued RDNs are never produced.
            rdn.add(pair);
            rdns.add(rdn);
        }
        return rdns;
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * Reads the keys of the PayloadContent dict.
     */
    public void setPayloadContent(Node dict)
    {
        super.fromXML(dict, this);
    }

    /**
     * Reads the Subject array back into its string form.
     */
    public void setSubject(Node array)
    {
        StringBuilder sb = new StringBuilder();
        for (Object rdn : DefaultData.createArray(array))
        {
            // Every pair is joined with a comma, so a multi-valued RDN read here comes back from
            // subjectToArray as separate RDNs.
            for (Object pair : (List<?>) rdn)
            {
                List<?> p = (List<?>) pair;
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                // Commas in values are escaped so that subjectToArray splits only between pairs.
                sb.append(p.get(0)).append('=').append(String.valueOf(p.get(1)).replace(",", "\\,"));
            }
        }
        Subject = sb.toString();
    }

    public void setSubject(String subject)
    {
        Subject = subject;
    }

    public String getSubject()
    {
        return Subject;
    }

    public void setURL(String url)
    {
        URL = url;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getChallenge()
    {
        return Challenge;
    }

    public void setChallenge(String challenge)
    {
        Challenge = challenge;
    }

    public void setKeysize(int keysize)
    {
        Keysize = keysize;
    }

    public void setKeyType(String keyType)
    {
        KeyType = keyType;
    }

    public void setKeyUsage(int keyUsage)
    {
        KeyUsage = keyUsage;
    }

    /**
     * Read from a profile: the decoded fingerprint bytes.
     */
    public void setCAFingerprint(byte[] fingerprint)
    {
        // Kept Base64-encoded; fingerprintToHex decodes it again.
        CAFingerprint = Base64.encodeBase64(fingerprint);
    }

    /**
     * Takes the SHA-1 fingerprint of an uploaded CA certificate (DER or PEM); bytes that are no
     * certificate are fingerprinted as they are.
     */
    public void fillFingerprintWithCertificate(InputStream in) throws IOException
    {
        byte[] bytes = IOUtils.toByteArray(in);
        byte[] encoded = bytes;
        try
        {
            // getEncoded gives DER, so a PEM and a DER upload of the same certificate give the
            // same fingerprint.
            encoded = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes)).getEncoded();
        }
        catch (Exception e)
        {
            // not a certificate: the bytes themselves are fingerprinted
        }
        try
        {
            // A SHA-1 digest is 20 bytes, so fingerprintToHex shows 40 hex characters.
            CAFingerprint = Base64.encodeBase64(MessageDigest.getInstance("SHA-1").digest(encoded));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * The fingerprint as upper-case hex, or "" without one.
     */
    public String fingerprintToHex()
    {
        if (CAFingerprint == null || CAFingerprint.length == 0)
        {
            return "";
        }
        // E.g. bytes 0x0A, 0x1B give "0A1B".
        return Hex.encodeHexString(Base64.decodeBase64(CAFingerprint)).toUpperCase();
    }

    public boolean isMSSCEPCHALLENGE()
    {
        // Case-insensitive, so "$msscepchallenge" matches too. A null challenge gives false.
        return MS_SCEP_CHALLENGE.equalsIgnoreCase(Challenge);
    }

    public MicrosoftSCEPChallengeConfiguration getMsScepConfig()
    {
        return msScepConfig;
    }

    public void setMsScepConfig(MicrosoftSCEPChallengeConfiguration msScepConfig)
    {
        this.msScepConfig = msScepConfig;
    }

    /**
     * The payload's index, which names the page's fingerprint field.
     */
    @Override
    public String toString()
    {
        return String.valueOf(getIndex());
    }
}
