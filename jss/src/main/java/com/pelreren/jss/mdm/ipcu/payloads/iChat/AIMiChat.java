/*
 * Models an AIM chat account payload. Both constructors fill in default values. appendXML writes
 * the shared IChat header and then each AIM field as a value under the given DOM parent. fromXML
 * hands parsing back to the IChat base, with this object as the target. The generic IChat
 * accessors for description, password and user name forward to the AIM-specific fields, while
 * connection type, SSL, host, port and Kerberos return fixed values.
 */
package com.pelreren.jss.mdm.ipcu.payloads.iChat;

import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.IChat;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AIMiChat extends IChat
{

	/**
	 * Payload type string passed to the IChat constructor and also returned by the static
	 * getPayloadtype.
	 */
	public static final String PayloadType = "com.apple.AIM.account";
	private String PayloadDisplayName;
	private String AIMAccountDescription;
	private String AIMAuthentication;
	private String AIMHostName;
	private String AIMPassword;
	private int AIMPort;
	private boolean AIMUseSSL;
	private String AIMUserName;

	public AIMiChat()
	{
		// Both constructors call setDefaults only after the superclass is built, so the defaults
		// below overwrite whatever field values exist at that point.
		super(PayloadType);
		setDefaults();
	}

	public AIMiChat(String payloadIdentifier)
	{
		super(PayloadType, payloadIdentifier);
		setDefaults();
	}

	@Override
	public void setDefaults()
	{
		// The port is assigned both before and after PayloadTypes.initializeStrings, and
		// authentication and host name are set after that call, so all three keep these values
		// whatever that call does.
		AIMPort = 5190;
		PayloadTypes.initializeStrings(this);
		this.AIMAuthentication = "AIMAuthPassword";
		this.AIMHostName = "slogin.oscar.aol.com";
		this.AIMPort = 5190;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device,
			Configuration configuration)
	{
		// The base header is appended first, then each field in a fixed order. Display name and
		// description use the overload without the trailing flag, and every other field passes
		// true.
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(PayloadDisplayName, "PayloadDisplayName",
				doc, parent);
		XMLFormatUtility.appendValue(AIMAccountDescription,
				"AIMAccountDescription", doc, parent);
		XMLFormatUtility.appendValue(AIMAuthentication, "AIMAuthentication",
				doc, parent, true);
		XMLFormatUtility.appendValue(AIMHostName, "AIMHostName", doc, parent,
				true);
		XMLFormatUtility.appendValue(AIMPassword, "AIMPassword", doc, parent,
				true);
		XMLFormatUtility.appendValue(AIMPort, "AIMPort", doc, parent, true);
		XMLFormatUtility.appendValue(AIMUseSSL, "AIMUseSSL", doc, parent, true);
		XMLFormatUtility
				.appendValue(AIMUserName, "AIMUserName", doc, parent, true);

	}

	@Override
	public void fromXML(Node parent)
	{
		// Parsing is delegated to the IChat base, which receives this instance as the object to
		// fill.
		super.fromXML(parent, this);
	}

	@Override
	public String getPayloadDisplayName()
	{
		return PayloadDisplayName;
	}

	@Override
	public void setPayloadDisplayName(String payloadDisplayName)
	{
		PayloadDisplayName = payloadDisplayName;
	}

	public String getAIMAccountDescription()
	{
		return AIMAccountDescription;
	}

	public void setAIMAccountDescription(String aIMAccountDescription)
	{
		AIMAccountDescription = aIMAccountDescription;
	}

	public String getAIMPassword()
	{
		return AIMPassword;
	}

	public void setAIMPassword(String aIMPassword)
	{
		AIMPassword = aIMPassword;
	}

	public boolean isAIMUseSSL()
	{
		return AIMUseSSL;
	}

	public void setAIMUseSSL(boolean aIMUseSSL)
	{
		AIMUseSSL = aIMUseSSL;
	}

	public String getAIMUserName()
	{
		return AIMUserName;
	}

	public void setAIMUserName(String aIMUserName)
	{
		AIMUserName = aIMUserName;
	}

	public static String getPayloadtype()
	{
		return PayloadType;
	}

	/**
	 * The generic description accessors forward to AIMAccountDescription, so either name reads and
	 * writes the same value.
	 */
	@Override
	public void setAccountDescription(String accountdescription)
	{
		setAIMAccountDescription(accountdescription);

	}

	@Override
	public String getAccountDescription()
	{
		return getAIMAccountDescription();
	}

	@Override
	public void setPassword(String password)
	{
		setAIMPassword(password);
	}

	/**
	 * Declared to throw UnimplementedMethodException, but here it always returns the stored AIM
	 * password.
	 */
	@Override
	public String getPassword() throws UnimplementedMethodException
	{
		return getAIMPassword();
	}

	@Override
	public void setUserName(String username)
	{
		setAIMUserName(username);
	}

	@Override
	public String getUserName()
	{
		return getAIMUserName();
	}

	@Override
	public String getConnectionType()
	{
		// The connection type is the constant from the AIM option, independent of any field.
		return ConnectionTypeOption.AIM.toValue();
	}

	@Override
	public boolean getUseSSL()
	{
		return false;
	}

	@Override
	public String getHostName()
	{
		return "";
	}

	@Override
	public int getPort()
	{
		return 0;
	}

	@Override
	public boolean getUseKerberosV5() {
		return false;
	}
	

}
