/*
 * Models a subnet chat account payload that carries only a display name and an account
 * description. The constructors fill defaults through PayloadTypes.initializeStrings. appendXML
 * writes the IChat header followed by the two values, and fromXML delegates parsing to the IChat
 * base with this object as the target.
 */
package com.pelreren.jss.mdm.ipcu.payloads.iChat;

import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.IChat;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BonjouriChat extends IChat
{

	public static final String PayloadType = "com.apple.subnet.account";
	private String SubNetAccountDescription;
	private String PayloadDisplayName;

	public BonjouriChat()
	{
		super(PayloadType);
		setDefaults();
	}

	public BonjouriChat(String payloadIdentifier)
	{
		super(PayloadType, payloadIdentifier);
		setDefaults();
	}

	@Override
	public void setDefaults()
	{
		// Only string initialization is done because the class has no numeric or boolean fields.
		PayloadTypes.initializeStrings(this);
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device,
			Configuration configuration)
	{
		// The header goes before the fields, and neither value passes the trailing flag that the
		// AIM and Jabber classes use.
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(PayloadDisplayName, "PayloadDisplayName",
				doc, parent);
		XMLFormatUtility.appendValue(SubNetAccountDescription,
				"SubNetAccountDescription", doc, parent);

	}

	@Override
	public void fromXML(Node parent)
	{
		super.fromXML(parent, this);
	}

	public String getSubNetAccountDescription()
	{
		return SubNetAccountDescription;
	}

	public void setSubNetAccountDescription(String subNetAccountDescription)
	{
		SubNetAccountDescription = subNetAccountDescription;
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

	/**
	 * The generic description accessors map onto SubNetAccountDescription, so both names share one
	 * value.
	 */
	@Override
	public void setAccountDescription(String accountdescription)
	{
		setSubNetAccountDescription(accountdescription);

	}

	@Override
	public String getAccountDescription()
	{
		return getSubNetAccountDescription();
	}

}
