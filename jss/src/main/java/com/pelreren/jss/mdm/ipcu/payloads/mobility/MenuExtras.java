/*
 * Models a menu-extras payload with a single boolean, set to false by setDefaults. appendXML
 * writes it under the element name "HomeSync.menu" after the base payload fields, and reading from
 * XML is handed to the Payload base.
 */
package com.pelreren.jss.mdm.ipcu.payloads.mobility;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MenuExtras extends Payload {

	public static final String	PayloadType				= "com.apple.mcxMenuExtras";

	/**
	 * The field name uses an underscore where the XML element name uses a dot.
	 */
	private boolean				HomeSync_menu;

	public MenuExtras() {
		super( MenuExtras.PayloadType, "Mobility: Menu Extras", "" );
		this.setDefaults();
	}

	public MenuExtras(String description) {
		super( MenuExtras.PayloadType, "Mobility: Menu Extras", description );
		this.setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings( this );
		this.HomeSync_menu = false;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent( doc, parent );

		// Uses the four-argument appendValue form, unlike the HomeSync calls, which pass a
		// trailing flag.
		XMLFormatUtility.appendValue( this.HomeSync_menu, "HomeSync.menu", doc, parent );
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML( parent, this );
	}

	public boolean isHomeSync_menu() {
		return this.HomeSync_menu;
	}

	public void setHomeSync_menu(boolean homeSync_menu) {
		this.HomeSync_menu = homeSync_menu;
	}

}
