/*
 * Runs the test screen for an LDAP server, where the page sends AJAX requests to look up users,
 * groups, group membership, computers by MAC address, computer groups and computer membership.
 * respondToAJAXRequest picks a lookup by matching ajaxAction against the AJAX_ACTION_ constants.
 * It reads its inputs from the request parameters named by the FIELD_ constants and passes them to
 * LDAPLookupHelper. It writes the results as child elements of the XML root. It then appends the
 * timing, the filter and any error that the shared LDAPQueryInformation recorded. The other CRUD
 * hooks are fixed so that only this test screen is offered. respondToAJAXRequest depends on
 * castObject having already set server.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LDAPServerTestHTMLResponse extends HTMLResponse<LDAPServer>
{
	private static Logger jamfLog = Logger.getLogger( LDAPServerTestHTMLResponse.class );

	/**
	 * Request parameter names for the form inputs and the action values; ajaxAction is compared to
	 * the AJAX_ACTION_ values with equals, so they must match exactly what the page sends.
	 */
	public static final String FIELD_TEST_USERNAME = "FIELD_TEST_USERNAME";
	public static final String FIELD_TEST_GROUP_NAME = "FIELD_TEST_GROUP_NAME";
	public static final String FIELD_TEST_MEMBERSHIP_USERNAME = "FIELD_TEST_MEMBERSHIP_USERNAME";
	public static final String FIELD_TEST_MEMBERSHIP_GROUP_NAME = "FIELD_TEST_MEMBERSHIP_GROUP_NAME";
	public static final String AJAX_ACTION_TEST_USERNAME = "AJAX_ACTION_TEST_USERNAME";
	public static final String AJAX_ACTION_TEST_GROUP_NAME = "AJAX_ACTION_TEST_GROUP_NAME";
	public static final String AJAX_ACTION_TEST_MEMBERSHIP = "AJAX_ACTION_TEST_MEMBERSHIP";

	/**
	 * Computer counterparts of the constants above: MAC addresses and computer group names take
	 * the place of usernames and user groups.
	 */
	public static final String FIELD_TEST_MAC_ADDRESS_LABEL = "FIELD_TEST_MAC_ADDRESS_LABEL";
	public static final String FIELD_TEST_MAC_ADDRESS = "FIELD_TEST_MAC_ADDRESS";
	public static final String FIELD_TEST_COMPUTER_GROUP_NAME_LABEL = "FIELD_TEST_COMPUTER_GROUP_NAME_LABEL";
	public static final String FIELD_TEST_COMPUTER_GROUP_NAME = "FIELD_TEST_COMPUTER_GROUP_NAME";
	public static final String FIELD_TEST_COMPUTER_GROUP_MEMBERSHIP_LABEL = "FIELD_TEST_COMPUTER_GROUP_MEMBERSHIP_LABEL";
	public static final String FIELD_TEST_MEMBERSHIP_MAC_ADDRESS = "FIELD_TEST_MEMBERSHIP_MAC_ADDRESS";
	public static final String FIELD_TEST_MEMBERSHIP_COMPUTER_GROUP_NAME = "FIELD_TEST_MEMBERSHIP_COMPUTER_GROUP_NAME";
	public static final String AJAX_ACTION_TEST_COMPUTER = "AJAX_ACTION_TEST_COMPUTER";
	public static final String AJAX_ACTION_TEST_COMPUTER_GROUP = "AJAX_ACTION_TEST_COMPUTER_GROUP";
	public static final String AJAX_ACTION_TEST_COMPUTER_MEMBERSHIP = "AJAX_ACTION_TEST_COMPUTER_MEMBERSHIP";

	/**
	 * Typed alias of targetObject, set by castObject; it is null until then.
	 */
	LDAPServer server;

	/**
	 * Binds this responder to ldapServerTest.html and the ldapServerTest.jsp include.
	 * redirectParentURI set here is later replaced by createDynamicURLs with a URI that carries
	 * the server id.
	 */
	public LDAPServerTestHTMLResponse()
	{
		this.respondToURI = "ldapServerTest.html";
		this.redirectParentURI = "ldapServers.html";
		this.includePageListObjects = "";
		this.includePageCRUDForObject = "ldapServerTest.jsp";
		this.targetObject = new LDAPServer();
		this.parentTabURI = "view/settings/all";
		this.primaryResponderForCrudObject = false;
	}

	/**
	 * Gives the LDAP-specific code a typed reference, so no cast is needed in each branch.
	 */
	@Override
	protected void castObject()
	{
		this.server = (LDAPServer) this.targetObject;
	}
	
	@Override
	protected int prepareObjectView()
	{
		// Not applicable. Only the Test screen is available.
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}
	
	@Override
	protected int prepareListView()
	{
		// Not applicable. Only the Test screen is available.
		return BAD_REQUEST;
	}
	
	@Override
	protected boolean readObjectChangesFromRequest()
	{
		// Not applicable. Only the Test screen is available.
		return true;
	}

	/**
	 * This screen reports cloning, editing and deleting as unsupported; it only runs lookups
	 * against the server.
	 */
	@Override
	public boolean isCloneable()
	{
		return false;
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

	@Override
	public boolean isDeleteable()
	{
		return false;
	}

	/**
	 * Appends one kind of result element per action and always returns 0. Any NamingException is
	 * logged and swallowed, so a failed lookup leaves no result elements or partial ones. The time
	 * and filter trailer is written anyway.
	 */
	@Override
	public int respondToAJAXRequest( Document xmldoc, Element root )
	{
		// An inner-class instance tied to server. Only the user, group and membership lookups
		// receive it, so the error, time and filter written at the end reflect only those lookups.
		LDAPServer.LDAPQueryInformation info = this.server.new LDAPQueryInformation();
		jamfLog.debug( "Running LDAP test" );
		// Pool statistics are logged only when the server uses pooling.
		if( this.server.isPooling() ) jamfLog.debug( LDAPPool.getInstance().getStats() );
		// An action that matches none of the branches falls through, and only the time and filter
		// trailer is produced.
		if( this.ajaxAction.equals( AJAX_ACTION_TEST_USERNAME ) )
		{
			try
			{
				// Each matching entry becomes one user element filled with its location fields.
				for(LDAPObject lo : LDAPLookupHelper.searchForUser( this.server, this.request.getParameter( FIELD_TEST_USERNAME ), true, info )){
					LocationInformation user = lo.toLocationInformation();
					Element userElement = xmldoc.createElementNS( null, "user" );
					XMLUtils.addLocationToXML( user, xmldoc, userElement );
					root.appendChild( userElement );
				}
			}
			catch( NamingException e )
			{
				jamfLog.warn( "Unable to determine user membership", e );
			}
		}
		else if( this.ajaxAction.equals( AJAX_ACTION_TEST_GROUP_NAME ) )
		{
			try
			{
				for(LDAPObject group : LDAPLookupHelper.searchForGroup( this.server, this.request.getParameter( FIELD_TEST_GROUP_NAME ), true, info )){
					Element groupElement = xmldoc.createElementNS( null, "group" );
					XMLUtils.addElementToDocument( xmldoc, groupElement, "name", group.getName() );
					XMLUtils.addElementToDocumentEncoded( xmldoc, groupElement, "id", group.getID() );
					root.appendChild( groupElement );
				}
			}
			catch( NamingException e )
			{
				jamfLog.warn( "Unable to determine user membership", e );
			}
		}
		else if( this.ajaxAction.equals( AJAX_ACTION_TEST_MEMBERSHIP ) )
		{
			// The comma-separated inputs are split, and only usernames are trimmed. For example,
			// "alice, bob" gives users [alice, bob], while group names keep any surrounding
			// spaces.
			String[] usernames = this.request.getParameter( FIELD_TEST_MEMBERSHIP_USERNAME ).split( "," );
			String[] groupNames = this.request.getParameter( FIELD_TEST_MEMBERSHIP_GROUP_NAME ).split( "," );
			if( usernames.length == 0 || groupNames.length == 0 )
				return 0;
			
			List<String> groups = Arrays.asList( groupNames );
			List<String> users = new ArrayList<String>();
			for( String username: usernames )
				users.add( username.trim() );
			List<String> members = new ArrayList<String>();

			try
			{
				// usersAreInGroup returns the matching names. Each requested user is then checked
				// against them case-insensitively, in request order. For example, users [alice,
				// bob] and members [ALICE] give alice Yes and bob No.
				members.addAll( LDAPLookupHelper.usersAreInGroup( this.server, groups, users, info ) );
				for( String user : users )
				{
					boolean found = false;
					for( String member : members )
					{
						if( member.equalsIgnoreCase( user ) ) found = true;
					}

					Element memberElement = xmldoc.createElementNS( null, "member" );
					XMLUtils.addElementToDocumentEncoded( xmldoc, memberElement, "username", user );
					XMLUtils.addElementToDocumentEncoded( xmldoc, memberElement, "is_member", ( found ) ? "Yes" : "No" );
					root.appendChild( memberElement );
				}
			}
			catch( NamingException e )
			{
				jamfLog.warn( "Unable to determine group membership", e );
			}
		}
		else if( this.ajaxAction.equals( AJAX_ACTION_TEST_COMPUTER ) )
		{
			try
			{
				// A single computer is looked up by MAC address, and its name and MAC are written
				// directly under root rather than in a nested element.
				LDAPObject o = LDAPLookupHelper.searchForComputerByMACAddress( this.server, this.request.getParameter( FIELD_TEST_MAC_ADDRESS ) );
				Computer c = o.toComputer();
				XMLUtils.addElementToDocumentEncoded( xmldoc, root, "name", c.getName() );
				XMLUtils.addElementToDocumentEncoded( xmldoc, root, "macAddress", c.getMacAddress() );
			}
			catch( NamingException e )
			{
				jamfLog.warn( "Unable to determine group membership", e );
			}
		}
		else if( this.ajaxAction.equals( AJAX_ACTION_TEST_COMPUTER_GROUP ) )
		{
			try
			{
				// No LDAPQueryInformation is passed here, so nothing from this search feeds the
				// trailer.
				for(LDAPObject group : LDAPLookupHelper.searchForComputerGroup( this.server, this.request.getParameter( FIELD_TEST_COMPUTER_GROUP_NAME ), true )){
					Element groupElement = xmldoc.createElementNS( null, "group" );
					XMLUtils.addElementToDocumentEncoded( xmldoc, groupElement, "name", group.getName() );
					XMLUtils.addElementToDocumentEncoded( xmldoc, groupElement, "id", group.getID() );
					root.appendChild( groupElement );
				}
			}
			catch( NamingException e )
			{
				jamfLog.warn( "Unable to determine group membership", e );
			}
		}
		else if( this.ajaxAction.equals( AJAX_ACTION_TEST_COMPUTER_MEMBERSHIP ) )
		{
			// found stays false when the lookup throws, so a member element with is_member No is
			// still written.
			boolean found = false;

			try
			{
				found = LDAPLookupHelper.computerIsInGroup( this.server, this.request.getParameter( FIELD_TEST_MEMBERSHIP_MAC_ADDRESS ), this.request.getParameter( FIELD_TEST_MEMBERSHIP_COMPUTER_GROUP_NAME ) );
			}
			catch( NamingException e )
			{
				jamfLog.warn( "Unable to determine computer membership", e );
			}

			Element memberElement = xmldoc.createElementNS( null, "member" );
			XMLUtils.addElementToDocumentEncoded( xmldoc, memberElement, "name", "" );
			XMLUtils.addElementToDocumentEncoded( xmldoc, memberElement, "mac_address", this.request.getParameter( FIELD_TEST_MEMBERSHIP_MAC_ADDRESS ) );
			XMLUtils.addElementToDocumentEncoded( xmldoc, memberElement, "is_member", ( found ) ? "Yes" : "No" );
			root.appendChild( memberElement );
		}
		// When a lookup recorded an exception, the server's suggested fix and the exception text
		// are added for the page to show.
		if( info.getException() != null )
		{
			XMLUtils.addElementToDocumentEncoded( xmldoc, root, "suggestion", this.server.getSuggestedFix( info.getException() ) );
			XMLUtils.addElementToDocumentEncoded( xmldoc, root, "error", info.getException().toString() );
		}
		// Written in every case, including after a failed lookup or an unmatched action.
		XMLUtils.addElementToDocumentEncoded( xmldoc, root, "time", info.getTime() );
		XMLUtils.addElementToDocumentEncoded( xmldoc, root, "filter", info.getFilter() );
		return 0;
	}
	
	@Override
	protected void createDynamicURLs()
	{
		// Sends the user back to the LDAP server's own page for the same id. For example, id=5
		// gives that page's URI followed by "?id=5".
		this.redirectParentURI = new LDAPServerHTMLResponse().getRespondToURI() + "?id=" + this.request.getParameter( "id" );
	}
	
	@Override
	public boolean isHistoryEnabled()
	{
		return false;
	}
}
