/*
 * Login window payload that writes a multiple-session flag and, under conditions, an automatic
 * logout delay into a configuration's XML. appendXML writes the parent payload data first and then
 * the flag. It then reads the first MCX payload from the configuration to decide whether the delay
 * belongs in the output. The delay is written under two key names, and the class has a setter for
 * each that stores into the same field, so either key sets the one value.
 */
package com.pelreren.jss.mdm.ipcu.payloads.loginwindow;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.mobility.MCX;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GlobalPreferences extends Payload
{
	public static final String PayloadType = ".GlobalPreferences";
	
	public static final int MinimumAutoLogOutDelay = 3;
	public static final int DefaultAutoLogOutDelay = 1800;
	
	public static final String UNIT_OF_MEASUREMENT_MINUTES_OF_INACTIVITY_LOGOUT_USERS = "UNIT_OF_MEASUREMENT_MINUTES_OF_INACTIVITY_LOGOUT_USERS";
	
	private int com_apple_autologout_AutoLogOutDelay;
	
	private boolean MultipleSessionEnabled;
	
	/**
	 * Constructor for the login window global preferences object.
	 */
	public GlobalPreferences()
	{
		super(PayloadType, "Login Window:  Global Preferences", "");
		setDefaults();
	}
	
	public GlobalPreferences(String description)
	{
		super(PayloadType, "Login Window:  Global Preferences", description);
		setDefaults();
	}
	
	/**
	 * Set defaults.
	 */
	@Override
	public void setDefaults()
	{
		PayloadTypes.initializeStrings(this);
	}
	
	/**
	 * Appends the payload settings to the XML document.
	 * 
	 * @param doc - XML Document
	 * @param parent - Parent XML Element
	 */
	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
	{
		super.appendXMLParent(doc, parent);
		
		XMLFormatUtility.appendValue(MultipleSessionEnabled, "MultipleSessionEnabled", doc, parent);
		
		MCX mcx = null;
		
		List<Payload> payloads = configuration.getPayloadContentForMCX();
		
		if ((payloads != null) && (payloads.isEmpty() == false))
			mcx = (MCX) payloads.get(0);
		
		// The delay appears only when an MCX payload is present, its login window is enabled and
		// the delay is above zero; with 0 or a negative value both keys are left out.
		if (mcx != null && mcx.isLoginWindowEnabled() && com_apple_autologout_AutoLogOutDelay > 0)
		{
			XMLFormatUtility.appendValue(com_apple_autologout_AutoLogOutDelay, "com.apple.autologout.AutoLogOutDelay", doc,
					parent);
			XMLFormatUtility.appendValue(com_apple_autologout_AutoLogOutDelay, "com.apple.logout.AutoLogOutDelay", doc, parent);
		}
	}
	
	/**
	 * Populate data.
	 * 
	 * @param parent
	 */
	@Override
	public void fromXML(Node parent)
	{
		super.fromXML(parent, this);
	}
	
	public int getCom_apple_autologout_AutoLogOutDelay()
	{
		return com_apple_autologout_AutoLogOutDelay;
	}
	
	/**
	 * Reports whether auto logout is on by testing the delay, since there is no separate flag.
	 */
	public boolean isCom_apple_autologout_AutoLogOutDelay()
	{
		return (com_apple_autologout_AutoLogOutDelay > 0);
	}
	
	public void setCom_apple_autologout_AutoLogOutDelay(int com_apple_autologout_AutoLogOutDelay)
	{
		this.com_apple_autologout_AutoLogOutDelay = com_apple_autologout_AutoLogOutDelay;
	}
	
	/**
	 * Shares the field with setCom_apple_autologout_AutoLogOutDelay, so whichever setter is called
	 * last decides the stored delay.
	 */
	public void setCom_apple_logout_AutoLogOutDelay(int com_apple_logout_AutoLogOutDelay)
	{
		this.com_apple_autologout_AutoLogOutDelay = com_apple_logout_AutoLogOutDelay;
	}
	
	public boolean isMultipleSessionEnabled()
	{
		return MultipleSessionEnabled;
	}
	
	public void setMultipleSessionEnabled(boolean multipleSessionEnabled)
	{
		this.MultipleSessionEnabled = multipleSessionEnabled;
	}
	
}
