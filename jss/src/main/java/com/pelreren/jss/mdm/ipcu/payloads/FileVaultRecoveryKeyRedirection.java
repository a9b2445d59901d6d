package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.spring.SpringBridge;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FileVaultRecoveryKeyRedirection
	extends Payload
{

	/**
	 * Profile payload type string written by the superclass; appendXML adds only RedirectURL and
	 * EncryptCertPayloadUUID after the common keys.
	 */
	public final static String PayloadType = "com.apple.security.FDERecoveryRedirect";
	
    public final static String DISABLE_AUTOMATIC_REDIRECTION = "DISABLE_AUTOMATIC_REDIRECTION";
	
	private String RedirectURL;
	
	private String EncryptCertPayloadUUID;
	
	public FileVaultRecoveryKeyRedirection()
	{
		super(PayloadType, "FileVault Recovery Key Redirection", "");
		setDefaults();
	}
	
	public FileVaultRecoveryKeyRedirection(String description)
	{
		super(PayloadType, "FileVault Recovery Key Redirection", description);
		setDefaults();
	}
	
	@Override
	public void setDefaults()
	{
		PayloadTypes.initializeStrings(this);
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) throws ConfigurationProfileException
	{
		super.appendXMLParent(doc, parent);
		
		
        XMLFormatUtility.appendValue(RedirectURL, "RedirectURL", doc, parent);
        // Both values are written with the short form, so there is no optional-value flag here as
        // in other payloads.
        XMLFormatUtility.appendValue(EncryptCertPayloadUUID, "EncryptCertPayloadUUID", doc, parent);
	}

	@Override
	public void fromXML(Node parent)
	{
		super.fromXML(parent, this);
	}

	
	/**
	 * @return the redirectURL
	 */
	public String getRedirectURL()
	{
	    return RedirectURL;
	}

	/**
	 * @param redirectURL the redirectURL to set
	 */
	public void setRedirectURL(String redirectURL)
	{
	    RedirectURL = redirectURL;
	}

	/**
	 * @return the encryptCertPayloadUUID
	 */
	public String getEncryptCertPayloadUUID()
	{
	    return EncryptCertPayloadUUID;
	}

	/**
	 * @param encryptCertPayloadUUID the encryptCertPayloadUUID to set
	 */
	public void setEncryptCertPayloadUUID(String encryptCertPayloadUUID)
	{
	    EncryptCertPayloadUUID = encryptCertPayloadUUID;
	}
	
    /**
     * Returning false limits a profile to one recovery key redirection payload.
     */
    @Override
    public boolean isAllowMultiplePayloads()
    {
        // We don't allow more than one of these payloads
        return false;
    }
    
    /**
     * Returns whether this payload is JSS managed by looking at the encrypt certificate UUID.
     *
     * The payload is JSS managed iff the encrypt certificate UUID is the magic string
     * "00000000-0000-0000-B000-4A414D460000".
     */

    public boolean isJssManaged()
    {
        boolean isJssManaged = true;

		// Only an exact, case-sensitive match counts; a null UUID or the same value in lower case
		// gives false and the choice shown becomes "manual".
		isJssManaged = "00000000-0000-0000-B000-4A414D460000".equals(EncryptCertPayloadUUID);

		return isJssManaged;
    }
    
    public static String getJssRedirectUrl()
    {
    	String url = (SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps())+"/submitFileVault2Key/key";
		return url;
    }
	
	/**
	 * @return choice for whether or not this payload's data should be JSS managed
	 */
	public String getJssManagedChoice()
	{
		// The returned values must match the option keys in getRedirectOptions, or the selection
		// will not show as chosen.
		return isJssManaged() ? "jssManaged" : "manual";
	}


	/**
	 * @return options to display for FileVault recovery key redirection
	 */
	public static InputField.SelectOptions getRedirectOptions()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("manual", "Manually redirect recovery keys to specified URL");
		options.addOption("jssManaged", "Automatically redirect recovery keys to the JSS");
		return options;
	}
	


}
