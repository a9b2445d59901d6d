/*
 * Handles switchSite.html by changing the account's current site and answering with an empty 204
 * response; single-object views are rejected as bad requests.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;

import org.apache.log4j.Logger;

public class SwitchSiteHTMLResponse extends HTMLResponse< CRUDObject > {
	// jamfLog
	private static Logger jamfLog = Logger.getLogger( SwitchSiteHTMLResponse.class );
	
	public SwitchSiteHTMLResponse() {
		respondToURI = "switchSite.html";
	}
	
	@Override
	protected void castObject() {
		// list view has no CRUD Object
	}

	@Override
	protected int prepareListView() {
		jamfLog.debug( "Switching site (list)!" );
		try {
			// A missing or non-numeric siteID makes parseInt throw, which the catch turns into
			// BAD_REQUEST; only sites in the account's privilege map may be chosen.
			int requestedSiteID = Integer.parseInt( request.getParameter( "siteID" ) );
			if( !user.getPrivilegesBySiteID().containsKey( requestedSiteID ) ) {
				//if they don't have access to the site they're forcing
				return ACCESS_DENIED_OUT_OF_SCOPE;
			}
			user.setCurrentSiteID( requestedSiteID );
			response.setStatus( 204 ); //no content
			return REDIRECT_ALREADY_SENT; // temp redirect
			
		}
		catch (Exception e) {
			return BAD_REQUEST;
		}
	}

	@Override
	protected boolean readObjectChangesFromRequest() { return false; }

	@Override
	protected int prepareObjectView() { return BAD_REQUEST; }
}
