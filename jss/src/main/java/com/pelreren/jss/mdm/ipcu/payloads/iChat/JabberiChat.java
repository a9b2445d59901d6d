/*
 * Models a Jabber chat account payload whose fields map onto the generic IChat accessors, so code
 * holding the IChat base can set host, port, SSL, password, user name and description. appendXML
 * writes the IChat header and then each field. It omits the port when it is not positive and
 * qualifies a bare user name with the host name. setUseKerberosV5 and getUseKerberosV5 translate a
 * boolean to and from the JabberAuthentication string. fromXML delegates parsing to the IChat base
 * with this object as the target.
 */
package com.pelreren.jss.mdm.ipcu.payloads.iChat;

import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.IChat;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class JabberiChat extends IChat
{

	public static final String PayloadType = "com.apple.jabber.account";
	private String JabberAccountDescription;
	private String JabberAuthentication;
	private String JabberHostName;
	private String JabberPassword;
	private int JabberPort;
	private boolean JabberUseSSL;
	private String JabberUserName;
	private String PayloadDisplayName;

	public JabberiChat()
	{
		super(PayloadType);
		setDefaults();
	}

	public JabberiChat(String payloadIdentifier)
	{
		super(PayloadType, payloadIdentifier);
		setDefaults();
	}

	@Override
	public void setDefaults()
	{
		// The port starts at 0, so a new payload leaves it out of the XML until setPort or
		// setJabberPort stores a positive value.
		JabberPort = 0;
		PayloadTypes.initializeStrings(this);
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device,
			Configuration configuration)
	{
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(PayloadDisplayName, "PayloadDisplayName",
				doc, parent);
		XMLFormatUtility.appendValue(JabberAccountDescription,
				"JabberAccountDescription", doc, parent);
		XMLFormatUtility.appendValue(JabberAuthentication,
				"JabberAuthentication", doc, parent, true);
		XMLFormatUtility.appendValue(JabberHostName, "JabberHostName", doc,
				parent, true);
		XMLFormatUtility.appendValue(JabberPassword, "JabberPassword", doc,
				parent, true);
		// Only positive ports are written; 0 or a negative value skips the JabberPort element
		// entirely.
		if (JabberPort > 0)
		{
			XMLFormatUtility.appendValue(JabberPort, "JabberPort", doc, parent,
					true);
		}
		XMLFormatUtility.appendValue(JabberUseSSL, "JabberUseSSL", doc, parent,
				true);

		// JabberUserName must be non-null here. A name without @ gets the host name appended, so
		// user with host name host is written as user@host. A name already containing @ is written
		// as stored, and the field itself is never changed.
		if (!JabberUserName.contains("@"))
		{
			XMLFormatUtility.appendValue(JabberUserName + "@" + JabberHostName,
					"JabberUserName", doc, parent, true);

		}
		else
		{
			XMLFormatUtility.appendValue(JabberUserName, "JabberUserName", doc,
					parent, true);
		}

	}

	@Override
	public void fromXML(Node parent)
	{
		super.fromXML(parent, this);
	}

	public String getJabberAccountDescription()
	{
		return JabberAccountDescription;
	}

	public void setJabberAccountDescription(String jabberAccountDescription)
	{
		JabberAccountDescription = jabberAccountDescription;
	}

	public String getJabberAuthentication()
	{
		return JabberAuthentication;
	}

	public void setJabberAuthentication(String jabberAuthentication)
	{
		JabberAuthentication = jabberAuthentication;
	}

	public String getJabberHostName()
	{
		return JabberHostName;
	}

	public void setJabberHostName(String jabberHostName)
	{
		JabberHostName = jabberHostName;
	}

	public String getJabberPassword()
	{
		return JabberPassword;
	}

	public void setJabberPassword(String jabberPassword)
	{
		JabberPassword = jabberPassword;
	}

	public int getJabberPort()
	{
		return JabberPort;
	}

	public void setJabberPort(int jabberPort)
	{
		JabberPort = jabberPort;
	}

	public boolean isJabberUseSSL()
	{
		return JabberUseSSL;
	}

	public void setJabberUseSSL(boolean jabberUseSSL)
	{
		JabberUseSSL = jabberUseSSL;
	}

	public String getJabberUserName()
	{
		return JabberUserName;
	}

	public void setJabberUserName(String jabberUserName)
	{
		JabberUserName = jabberUserName;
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

	@Override
	public void setAccountDescription(String accountdescription)
	{
		setJabberAccountDescription(accountdescription);
	}

	@Override
	public String getAccountDescription()
	{
		return getJabberAccountDescription();
	}

	@Override
	public void setUseKerberosV5(boolean usesKerberosV5)
	{
		// true stores JabberAuthKerberos and false stores JabberAuthPassword; these are the only
		// two values this setter writes.
		if (usesKerberosV5 == true)
		{
			this.setJabberAuthentication("JabberAuthKerberos");
		}
		else
		{
			this.setJabberAuthentication("JabberAuthPassword");
		}
	}

	@Override
	public boolean getUseKerberosV5() throws UnimplementedMethodException
	{
		// True only for an exact match with JabberAuthKerberos, so any other stored string,
		// including one set through setJabberAuthentication, reads as false. equals is called on
		// the stored value, so it must be non-null.
		return this.getJabberAuthentication().equals("JabberAuthKerberos");
	}

	@Override
	public void setHostName(String hostname)
	{
		this.setJabberHostName(hostname);
	}

	@Override
	public String getHostName()
	{
		return this.getJabberHostName();
	}

	@Override
	public void setPassword(String password)
	{
		setJabberPassword(password);
	}

	@Override
	public String getPassword()
	{
		return getJabberPassword();
	}

	/**
	 * Stores the port without checks; appendXML decides whether it is emitted.
	 */
	@Override
	public void setPort(int port)
	{
		setJabberPort(port);
	}

	@Override
	public int getPort()
	{
		return getJabberPort();
	}

	@Override
	public void setUseSSL(boolean useSSL)
	{
		setJabberUseSSL(useSSL);
	}

	@Override
	public boolean getUseSSL()
	{
		return isJabberUseSSL();
	}

	@Override
	public void setUserName(String username)
	{
		setJabberUserName(username);
	}

	@Override
	public String getUserName()
	{
		return getJabberUserName();
	}

	@Override
	public String getConnectionType()
	{
		// The connection type is the constant from the JABBER option, independent of any field.
		return ConnectionTypeOption.JABBER.toValue();
	}

}
