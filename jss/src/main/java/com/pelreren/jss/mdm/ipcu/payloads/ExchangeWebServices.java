package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class representing an Exchange Web Services payload of type com.apple.ews.account.
 */
public class ExchangeWebServices
	extends Payload
{
	private static final Logger jamfLog = Logger.getLogger(ExchangeWebServices.class);
	
	/**
	 * True if the user is prevented from moving messages out of this account.
	 */
	private boolean PreventMove;

	/** True if the Mail Drop option is enabled for the account, false otherwise. */
	private boolean AllowMailDrop;

	/**
	 * True if recent addresses of this account should not be synced.
	 */
	private boolean DisableMailRecentsSyncing;

	/** True if the account is kept out of the app sheet */
	private boolean PreventAppSheet;

	/** True if S/MIME encryption and decryption is enabled */
	private boolean SMIMEEnabled;

	/** The certificate payload UUID for the S/MIME signing identity */
	private String SMIMESigningCertificateUUID;

	/**
	 * The certificate payload UUID for the S/MIME encryption identity.
	 */
	private String SMIMEEncryptionCertificateUUID;

    public static final String PayloadType = "com.apple.ews.account";
	
	/**
	 * The name of the account to be displayed to the user. Value type is string.
	 */
	private String PayloadDisplayName;

	/**
	 * The email address of the user. Value type is string.
	 */
	private String EmailAddress;

	/**
	 * The host name of the external mail server. Value type is string.
	 */
	private String ExternalHost;

	/**
	 * The port number of the external mail server. Only written when greater than 0.
	 */
	private int ExternalPort;

	/**
	 * The URL path on the external mail server. Value type is string.
	 */
	private String ExternalPath;

	/**
	 * True if the external server forces SSL, false otherwise. Defaults to true.
	 */
	private boolean ExternalSSL;

	/**
	 * The host name of the mail server. Value type is string.
	 */
	private String Host;

	/**
	 * The port number of the mail server. Only written when greater than 0.
	 */
	private int Port;

	/**
	 * The URL path on the mail server. Value type is string.
	 */
	private String Path;

	/**
	 * True if the server forces SSL, false otherwise. Defaults to true.
	 */
	private boolean SSL;

	/**
	 * The password for the user for the purposes of authentication. Value type is string.
	 */
	private String Password;

	/**
	 * The user name of the user for the purposes of authentication. Value type is string.
	 */
	private String UserName;

	public ExchangeWebServices()
	{
		super(PayloadType, "Exchange Web Services", "");
		setDefaults();
	}
	
	/**
	 * Create new instance with customized description
	 * 
	 * @param description
	 */
	public ExchangeWebServices(String description)
	{
		super(PayloadType, "Exchange Web Services", description);
		setDefaults();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDefaults()
	{
        // Runs before the explicit defaults below, so any field it touches is then overridden by
        // the values set here; SSL and ExternalSSL end up true and both ports 0.
        PayloadTypes.initializeStrings(this);
		//set default values appropriate to this payload type
		jamfLog.debug("EWS:" + this);
		setPayloadDisplayName("Exchange Web Services");
		setSSL(true);
		setExternalSSL(true);
		// A port of 0 means "not set": appendXML writes Port and ExternalPort only when they are
		// greater than 0, so the device falls back to its own default port.
		ExternalPort = 0;
		Port = 0;
		PreventMove = false;
		DisableMailRecentsSyncing = false;
		AllowMailDrop = false;
		PreventAppSheet = false;
		SMIMEEnabled = false;
		jamfLog.debug("EWS:" + this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
	{
		// add attributes common to all payloads
		super.appendXMLParent(doc, parent);

		// add all of this payload's attributes
		XMLFormatUtility.appendValue(PayloadDisplayName, "PayloadDisplayName", doc, parent);

		// The trailing false on the boolean keys differs from ExternalSSL and SSL, which use the
		// four-argument form; keep each key's form as is when reordering, since the flag changes
		// how the value is written.
		XMLFormatUtility.appendValue(PreventMove, "PreventMove", doc, parent, false);

		// The plist keys disableMailRecentsSyncing and allowMailDrop start with a lower-case
		// letter, unlike the field names; the key string, not the field, is what the device reads.
		XMLFormatUtility.appendValue(DisableMailRecentsSyncing, "disableMailRecentsSyncing", doc, parent, false);

		XMLFormatUtility.appendValue(AllowMailDrop, "allowMailDrop", doc, parent, false);

		XMLFormatUtility.appendValue(PreventAppSheet, "PreventAppSheet", doc, parent, false);

		// The trailing true is passed for every optional string here, while Host and
		// PayloadDisplayName use the shorter form; changing that flag changes how a null or empty
		// value is written.
		XMLFormatUtility.appendValue(ExternalHost, "ExternalHost", doc, parent, true);

		// Zero and negative ports are both skipped, so setPort(0) or setExternalPort(-1) leaves
		// the key out of the profile entirely.
		if (ExternalPort > 0)
		{
			XMLFormatUtility.appendValue(ExternalPort, "ExternalPort", doc, parent);
		}

		XMLFormatUtility.appendValue(ExternalPath, "ExternalPath", doc, parent, true);

		XMLFormatUtility.appendValue(ExternalSSL, "ExternalSSL", doc, parent);

		XMLFormatUtility.appendValue(Host, "Host", doc, parent);

		if (Port > 0)
		{
			XMLFormatUtility.appendValue(Port, "Port", doc, parent);
		}

		XMLFormatUtility.appendValue(Path, "Path", doc, parent, true);

		XMLFormatUtility.appendValue(SSL, "SSL", doc, parent);

		// The password is written into the profile as given; nothing in this class transforms it.
		XMLFormatUtility.appendValue(Password, "Password", doc, parent, true);

		XMLFormatUtility.appendValue(UserName, "UserName", doc, parent, true);

		XMLFormatUtility.appendValue(EmailAddress, "EmailAddress", doc, parent, true);

		XMLFormatUtility.appendValue(SMIMEEnabled, "SMIMEEnabled", doc, parent, false);

		XMLFormatUtility.appendValue(SMIMESigningCertificateUUID, "SMIMESigningCertificateUUID", doc, parent, true);

		// The two S/MIME UUIDs name certificate payloads in the same profile, so they must match
		// the PayloadUUID of those payloads.
		XMLFormatUtility.appendValue(SMIMEEncryptionCertificateUUID, "SMIMEEncryptionCertificateUUID", doc, parent,
		        true);
	}

	/** {@inheritDoc} */
	@Override
	public void fromXML(Node parent)
	{
		// Fields are filled by the superclass from the XML using this object, so field names must
		// stay in step with the keys they are read from.
		super.fromXML(parent, this);
	}

	/**
	 * @return the payloadDisplayName
	 */
	@Override
	public String getPayloadDisplayName()
	{
		return PayloadDisplayName;
	}

	/**
	 * @param payloadDisplayName
	 *            the payloadDisplayName to set
	 */
	@Override
	public void setPayloadDisplayName(String payloadDisplayName)
	{
		PayloadDisplayName = payloadDisplayName;
	}

	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress()
	{
		return EmailAddress;
	}

	/**
	 * @param emailAddress
	 *            the emailAddress to set
	 */
	public void setEmailAddress(String emailAddress)
	{
		EmailAddress = emailAddress;
	}

	/**
	 * @return the preventMove
	 */
	public boolean isPreventMove()
	{
		return PreventMove;
	}

	/**
	 * @param preventMove
	 *            the preventMove to set
	 */
	public void setPreventMove(boolean preventMove)
	{
		PreventMove = preventMove;
	}

	/**
	 * @return the preventAppSheet
	 */
	public boolean isPreventAppSheet()
	{
		return PreventAppSheet;
	}

	/**
	 * @param preventAppSheet
	 *            the preventAppSheet to set
	 */
	public void setPreventAppSheet(boolean preventAppSheet)
	{
		PreventAppSheet = preventAppSheet;
	}

	/**
	 * @return the disableMailRecentsSyncing
	 */
	public boolean isDisableMailRecentsSyncing()
	{
		return DisableMailRecentsSyncing;
	}

	/**
	 * @param disableMailRecentsSyncing
	 *            the disableMailRecentsSyncing to set
	 */
	public void setDisableMailRecentsSyncing(boolean disableMailRecentsSyncing)
	{
		DisableMailRecentsSyncing = disableMailRecentsSyncing;
	}

	/**
	 * @return the allowMailDrop
	 */
	public boolean isAllowMailDrop()
	{
		return AllowMailDrop;
	}

	/**
	 * @param allowMailDrop
	 *            the allowMailDrop to set
	 */
	public void setAllowMailDrop(boolean allowMailDrop)
	{
		AllowMailDrop = allowMailDrop;
	}

	/**
	 * @return the host
	 */
	public String getHost()
	{
		return Host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host)
	{
		Host = host;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return Password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password)
	{
		Password = password;
	}

	/**
	 * @return the SSL flag
	 */
	public boolean isSSL()
	{
		return SSL;
	}

	/**
	 * @param sSL
	 *            the SSL flag to set
	 */
	public void setSSL(boolean sSL)
	{
		SSL = sSL;
	}

	/**
	 * @return the userName
	 */
	public String getUserName()
	{
		return UserName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName)
	{
		UserName = userName;
	}

	/**
	 * @return the externalHost
	 */
	public String getExternalHost()
	{
		return ExternalHost;
	}

	/**
	 * @param externalHost
	 *            the externalHost to set
	 */
	public void setExternalHost(String externalHost)
	{
		ExternalHost = externalHost;
	}

	/**
	 * @return the externalPath
	 */
	public String getExternalPath()
	{
		return ExternalPath;
	}

	/**
	 * @param externalPath
	 *            the externalPath to set
	 */
	public void setExternalPath(String externalPath)
	{
		ExternalPath = externalPath;
	}

	/**
	 * @return the externalSSL
	 */
	public boolean isExternalSSL()
	{
		return ExternalSSL;
	}

	/**
	 * @param externalSSL
	 *            the externalSSL to set
	 */
	public void setExternalSSL(boolean externalSSL)
	{
		ExternalSSL = externalSSL;
	}

	/**
	 * @return the path
	 */
	public String getPath()
	{
		return Path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path)
	{
		Path = path;
	}
	public static String getPayloadtype()
	{
		return PayloadType;
	}

	/**
	 * @return the externalPort
	 */
	public int getExternalPort()
	{
		return ExternalPort;
	}

	/**
	 * @param externalPort
	 *            the externalPort to set
	 */
	public void setExternalPort(String externalPort)
	{
		// Integer.parseInt throws NumberFormatException on null, empty or non-numeric text such as
		// "443 " and leaves the old port unchanged.
		ExternalPort = Integer.parseInt(externalPort);
	}
	/**
	 * @param externalPort
	 *            the externalPort to set
	 */
	public void setExternalPort(int externalPort)
	{
		ExternalPort = externalPort;
	}

	/**
	 * @return the port
	 */
	public int getPort()
	{
		return Port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(String port)
	{
		// Same parsing rule as setExternalPort(String): "8443" gives 8443, while "" or null throws
		// and keeps the previous value.
		Port = Integer.parseInt(port);
	}
	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port)
	{
		Port = port;
	}

	/**
	 * @return true if S/MIME is enabled
	 */
	public boolean isSMIMEEnabled()
	{
		return SMIMEEnabled;
	}

	/**
	 * @param sMIMEEnabled
	 *            whether to enable S/MIME
	 */
	public void setSMIMEEnabled(boolean sMIMEEnabled)
	{
		SMIMEEnabled = sMIMEEnabled;
	}

	/**
	 * @return the UUID of the certificate payload used for S/MIME signing
	 */
	public String getSMIMESigningCertificateUUID()
	{
		return SMIMESigningCertificateUUID;
	}

	/**
	 * @param sMIMESigningCertificateUUID
	 *            the UUID of the certificate payload used for S/MIME signing
	 */
	public void setSMIMESigningCertificateUUID(String sMIMESigningCertificateUUID)
	{
		SMIMESigningCertificateUUID = sMIMESigningCertificateUUID;
	}

	/**
	 * @return the UUID of the certificate payload used for S/MIME encryption
	 */
	public String getSMIMEEncryptionCertificateUUID()
	{
		return SMIMEEncryptionCertificateUUID;
	}

	/**
	 * @param sMIMEEncryptionCertificateUUID
	 *            the UUID of the certificate payload used for S/MIME encryption
	 */
	public void setSMIMEEncryptionCertificateUUID(String sMIMEEncryptionCertificateUUID)
	{
		SMIMEEncryptionCertificateUUID = sMIMEEncryptionCertificateUUID;
	}
}
