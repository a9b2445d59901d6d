/*
 * Builds and reads the managed Setup Assistant payload of a configuration profile, which carries
 * one flag, SkipCloudSetup. setDefaults sets that flag to false, appendXML writes it after the
 * base Payload fields, and fromXML hands parsing to the Payload base class with this object as the
 * target.
 */
package com.pelreren.jss.mdm.ipcu.payloads.loginwindow;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SetupAssistant extends Payload 
{
	private static final Logger jamfLog = Logger.getLogger(SetupAssistant.class);
	public static final String PayloadType = "com.apple.SetupAssistant.managed";
	private boolean SkipCloudSetup;
	
	public SetupAssistant()
	{
		super(PayloadType, "Login Window: Setup Assistant", "");
		setDefaults();
	}

	public SetupAssistant(String payloadDescription)
	{
		super(PayloadType, "Login Window: Setup Assistant", payloadDescription);
		setDefaults();
	}

	/**
	 * Both constructors call this after super, so every new payload starts with SkipCloudSetup
	 * false.
	 */
	public void setDefaults()
	{
		PayloadTypes.initializeStrings(this);
		SkipCloudSetup = false;
	}

	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
			throws ConfigurationProfileException
	{
		// The base fields are written first, so the flag follows them in the same dict.
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(SkipCloudSetup, "SkipCloudSetup", doc, parent, false);
	}
	
	public void fromXML(Node parent)
	{
		super.fromXML(parent, this);
	}

	public boolean isSkipCloudSetup()
	{
		return SkipCloudSetup;
	}

	public void setSkipCloudSetup(boolean skipCloudSetup)
	{
		SkipCloudSetup = skipCloudSetup;
	}
}
