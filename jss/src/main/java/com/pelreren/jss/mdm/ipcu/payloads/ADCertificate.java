/*
 * Holds the settings of an AD certificate payload and writes them as key and value pairs into the
 * payload's dict, after the common payload keys. The constructor passes the payload type and a
 * display name to Payload and then calls setDefaults. setDefaults runs
 * PayloadTypes.initializeStrings on this instance and then fixes the acquisition mechanism,
 * renewal interval and key size. appendXML leaves out empty strings and numbers below 1 but always
 * writes the three booleans. Reading back is left to the base class's fromXML, given the node and
 * this instance.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Requests a certificate for the computer or user from a Microsoft certificate authority
 * (CertificateServer), using the given template.
 */
public class ADCertificate extends Payload
{
    /**
     * Passed to the base constructor as the payload type.
     */
    public static final String PayloadType = "com.apple.ADCertificate.managed";

    private String Description;
    private String CertServer;
    private String CertTemplate;
    private String CertificateAcquisitionMechanism;
    private String CertificateAuthority;
    /**
     * Defaults to 14 and is written only when it is at least 1.
     */
    private int CertificateRenewalTimeInterval;
    /**
     * Defaults to 2048 and, like the renewal interval, is left out of the XML when below 1.
     */
    private int Keysize;
    /**
     * These three flags are always written, even when false, because appendXML uses the forms
     * without excludeIfEmpty.
     */
    private boolean AllowAllAppsAccess;
    private boolean KeyIsExtractable;
    private boolean PromptForCredentials;

    public ADCertificate()
    {
        super(PayloadType, "AD Certificate", "");
        // Applied on every construction, so a new instance starts with "RPC", 14 and 2048 instead
        // of null and 0.
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        // Runs before the three assignments below, so those values win over anything it sets on
        // the same fields.
        PayloadTypes.initializeStrings(this);
        CertificateAcquisitionMechanism = "RPC";
        CertificateRenewalTimeInterval = 14;
        Keysize = 2048;
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The common payload keys come first, then this payload's own keys in the order below.
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(Description, "Description", doc, parent, true);
        XMLFormatUtility.appendValue(CertServer, "CertServer", doc, parent, true);
        XMLFormatUtility.appendValue(CertTemplate, "CertTemplate", doc, parent, true);
        // With the "RPC" default this key is written unless a caller sets it to null or an empty
        // string.
        XMLFormatUtility.appendValue(CertificateAcquisitionMechanism, "CertificateAcquisitionMechanism", doc, parent, true);
        XMLFormatUtility.appendValue(CertificateAuthority, "CertificateAuthority", doc, parent, true);
        // A value of 14 is written as an integer element after its key, while 0 or a negative
        // value leaves both the key and the value out.
        XMLFormatUtility.appendValue(CertificateRenewalTimeInterval, "CertificateRenewalTimeInterval", doc, parent, true);
        XMLFormatUtility.appendValue(Keysize, "Keysize", doc, parent, true);
        // No excludeIfEmpty flag here, so false is written as an empty false element rather than
        // omitted.
        XMLFormatUtility.appendValue(AllowAllAppsAccess, "AllowAllAppsAccess", doc, parent);
        XMLFormatUtility.appendValue(KeyIsExtractable, "KeyIsExtractable", doc, parent);
        XMLFormatUtility.appendValue(PromptForCredentials, "PromptForCredentials", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    public String getDescription()
    {
        return Description;
    }

    public void setDescription(String description)
    {
        Description = description;
    }

    public String getCertServer()
    {
        return CertServer;
    }

    public void setCertServer(String certServer)
    {
        CertServer = certServer;
    }

    public String getCertTemplate()
    {
        return CertTemplate;
    }

    public void setCertTemplate(String certTemplate)
    {
        CertTemplate = certTemplate;
    }

    public String getCertificateAcquisitionMechanism()
    {
        return CertificateAcquisitionMechanism;
    }

    public void setCertificateAcquisitionMechanism(String certificateAcquisitionMechanism)
    {
        CertificateAcquisitionMechanism = certificateAcquisitionMechanism;
    }

    public String getCertificateAuthority()
    {
        return CertificateAuthority;
    }

    public void setCertificateAuthority(String certificateAuthority)
    {
        CertificateAuthority = certificateAuthority;
    }

    public int getCertificateRenewalTimeInterval()
    {
        return CertificateRenewalTimeInterval;
    }

    public void setCertificateRenewalTimeInterval(int certificateRenewalTimeInterval)
    {
        CertificateRenewalTimeInterval = certificateRenewalTimeInterval;
    }

    public int getKeysize()
    {
        return Keysize;
    }

    public void setKeysize(int keysize)
    {
        Keysize = keysize;
    }

    public boolean isAllowAllAppsAccess()
    {
        return AllowAllAppsAccess;
    }

    public void setAllowAllAppsAccess(boolean allowAllAppsAccess)
    {
        AllowAllAppsAccess = allowAllAppsAccess;
    }

    public boolean isKeyIsExtractable()
    {
        return KeyIsExtractable;
    }

    public void setKeyIsExtractable(boolean keyIsExtractable)
    {
        KeyIsExtractable = keyIsExtractable;
    }

    public boolean isPromptForCredentials()
    {
        return PromptForCredentials;
    }

    public void setPromptForCredentials(boolean promptForCredentials)
    {
        PromptForCredentials = promptForCredentials;
    }
}
