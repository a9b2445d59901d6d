/*
 * Drives the HTML list and edit pages for software update servers: the constructor names the pages
 * and a blank target object, castObject exposes that target as softwareUpdateServer, and
 * readObjectChangesFromRequest copies form fields onto it. castObject must run before
 * readObjectChangesFromRequest, which uses the cast field.
 */
package com.pelreren.jss.objects.softwareupdateserver;

import com.pelreren.jss.frontend.HTMLResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SoftwareUpdateServerHTMLResponse extends HTMLResponse<SoftwareUpdateServer> {

	// jamfLog
	private static Logger jamfLog = org.apache.log4j.Logger.getLogger( SoftwareUpdateServerHTMLResponse.class );

	/*
	 * Constants
	 */
	public static final String FIELD_DISPLAY_NAME = "name";
	public static final String FIELD_ADDRESS = "address";
	public static final String FIELD_PORT = "port";
	public static final String FIELD_SYSTEMWIDE = "systemWide";

	SoftwareUpdateServer softwareUpdateServer;

	public SoftwareUpdateServerHTMLResponse() {
		super();

		respondToURI = "softwareUpdateServers.html";
		redirectParentURI = "softwareUpdateServers.html";
		includePageListObjects = "softwareUpdateServers.jsp";
		includePageCRUDForObject = "softwareUpdateServer.jsp";
		this.targetObject = new SoftwareUpdateServer();

		parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject() {
		softwareUpdateServer = (SoftwareUpdateServer) this.targetObject;
	}

	@Override
	protected int prepareListView() {

		listHeadings.add( "Name" );
		listHeadings.add( "Address" );
		listHeadings.add( "Port" );
		listHeadings.add( "System Wide" );

		// Each server gets its address, its port and a Yes/No system-wide value appended to its
		// display values in heading order.
		for( SoftwareUpdateServer sus : SoftwareUpdateServerHelper.getSoftwareUpdateServers() ) {
			listObjects.add( sus );
			sus.getDisplayFieldValues().add( sus.getAddress() );
			sus.getDisplayFieldValues().add( Integer.toString( sus.getPort() ) );
			sus.getDisplayFieldValues().add( sus.isSystemWide() ? "Yes" : "No" );
		}

		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;

	}

	@Override
	protected int prepareObjectView() {
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		jamfLog.debug( "Updating object from request..." );

		// Every field is checked even after an error, so the form shows all problems at once; ok
		// reports whether none failed.
		boolean ok = true;

		String name = request.getParameter( FIELD_DISPLAY_NAME );
		if( StringUtils.isBlank( name ) ) {
			ok = false;
			addErrorToRequest( FIELD_DISPLAY_NAME, "" );
		} else {
			softwareUpdateServer.setName( name.trim() );
		}

		// The duplicate check runs even when the submitted name is blank, against whatever name
		// the object already holds.
		if( SoftwareUpdateServerHelper.nameExists( softwareUpdateServer ) ) {
			ok = false;
			addErrorToRequest( FIELD_DISPLAY_NAME, "Duplicate" );
		}

		String address = request.getParameter( FIELD_ADDRESS );
		if( StringUtils.isBlank( address ) ) {
			ok = false;
			addErrorToRequest( FIELD_ADDRESS, "" );
		} else {
			softwareUpdateServer.setAddress( address.trim() );
		}

		String port = request.getParameter( FIELD_PORT );
		if( StringUtils.isBlank( port ) ) {
			ok = false;
			addErrorToRequest( FIELD_PORT, "" );
		} else {
			try {
				// The port is trimmed before parsing, so " 8088 " is accepted while "80a" gives
				// "Must be an integer".
				softwareUpdateServer.setPort( Integer.parseInt( port.trim() ) );
			}
			catch (Exception e ) {
				ok = false;
				addErrorToRequest( FIELD_PORT, "Must be an integer" );
			}
		}

		// Any non-blank value sets system-wide; an absent or blank parameter clears it.
		softwareUpdateServer.setSystemWide( StringUtils.isNotBlank( request.getParameter( FIELD_SYSTEMWIDE ) ) );

		return ok;
	}
}
