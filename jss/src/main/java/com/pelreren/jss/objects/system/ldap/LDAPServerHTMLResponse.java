/*
 * Serves the list and edit pages for LDAP servers. The list shows each server's name and hostname,
 * and reading a saved server offers a Test button that redirects to the test page. A
 * populate-defaults action refills the mappings for the chosen type and use. On submit,
 * readObjectChangesFromRequest copies the form into the server that castObject typed. It keeps
 * going after each error, so every bad field is flagged at once, and reads the user or the
 * computer mappings according to the server's use.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.frontend.HTMLResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * The LDAP servers page: the connection (address, proxy, account, timeouts) and the attribute
 * mappings of users, user groups and group memberships, or of computers and computer groups,
 * as the server is used for. The address and proxy fields are read by ServerAddressRequestProcessor.
 */
public class LDAPServerHTMLResponse extends HTMLResponse<LDAPServer>
{
	private static Logger jamfLog = Logger.getLogger( LDAPServerHTMLResponse.class );

	public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
	public static final String FIELD_SERVER_TYPE = "FIELD_SERVER_TYPE";
	public static final String FIELD_CONNECTION_IS_USED_FOR = "FIELD_CONNECTION_IS_USED_FOR";
	public static final String FIELD_AUTHENTICATION_TYPE = "FIELD_AUTHENTICATION_TYPE";
	public static final String FIELD_DISTINGUISHED_USERNAME = "FIELD_DISTINGUISHED_USERNAME";
	public static final String FIELD_PASSWORD = "FIELD_PASSWORD";
	public static final String FIELD_OPEN_CLOSE_TIMEOUT = "FIELD_OPEN_CLOSE_TIMEOUT";
	public static final String FIELD_SEARCH_TIMEOUT = "FIELD_SEARCH_TIMEOUT";
	public static final String FIELD_REFERRALS = "FIELD_REFERRALS";
	public static final String FIELD_USE_WILDCARDS = "FIELD_USE_WILDCARDS";
	public static final String FIELD_CONNECTION_POOLING = "FIELD_CONNECTION_POOLING";
	public static final String FIELD_MAX_PAGE_SIZE = "FIELD_MAX_PAGE_SIZE";
	public static final String FIELD_INCLUDE_MAPPING_IN_RETURN_ATTR = "FIELD_INCLUDE_MAPPING_IN_RETURN_ATTR";

	// prefixes of the mapping fields of each kind of object, e.g. FIELD_USER_SEARCH_BASE
	public static final String USER = "FIELD_USER";
	public static final String USER_GROUP = "FIELD_USER_GROUP";
	public static final String USER_GROUP_LOOKUP = "FIELD_USER_GROUP_LOOKUP";
	public static final String COMPUTER = "FIELD_COMPUTER";
	public static final String COMPUTER_GROUP = "FIELD_COMPUTER_GROUP";

	/**
	 * Suffixes joined to a prefix above; for example, USER_GROUP + SEARCH_SCOPE gives
	 * "FIELD_USER_GROUP_SEARCH_SCOPE". Every suffix starts with "_", so the FIELD_USER names do
	 * not run into the FIELD_USER_GROUP names.
	 */
	public static final String OBJECT_CLASS_LIMITATION = "_OBJECT_CLASS_LIMITATION";
	public static final String OBJECT_CLASSES = "_OBJECT_CLASSES";
	public static final String SEARCH_BASE = "_SEARCH_BASE";
	public static final String SEARCH_SCOPE = "_SEARCH_SCOPE";
	public static final String MAP_NAME = "_MAP_NAME";
	public static final String MAP_ID = "_MAP_ID";
	public static final String MAP_UUID = "_MAP_UUID";

	/**
	 * Read only by readUserMappings, when the server is not used for computers.
	 */
	public static final String FIELD_USER_MAP_REAL_NAME = "FIELD_USER_MAP_REAL_NAME";
	public static final String FIELD_USER_MAP_EMAIL = "FIELD_USER_MAP_EMAIL";
	public static final String FIELD_USER_APPEND_TO_EMAIL = "FIELD_USER_APPEND_TO_EMAIL";
	public static final String FIELD_USER_MAP_DEPARTMENT = "FIELD_USER_MAP_DEPARTMENT";
	public static final String FIELD_USER_MAP_BUILDING = "FIELD_USER_MAP_BUILDING";
	public static final String FIELD_USER_MAP_ROOM = "FIELD_USER_MAP_ROOM";
	public static final String FIELD_USER_MAP_PHONE = "FIELD_USER_MAP_PHONE";
	public static final String FIELD_USER_MAP_POSITION = "FIELD_USER_MAP_POSITION";

	/**
	 * Which of these are read depends on where user group membership is stored, as chosen by the
	 * switch in readUserMappings.
	 */
	public static final String FIELD_USER_GROUP_MEMBERSHIP_STORED_IN = "FIELD_USER_GROUP_MEMBERSHIP_STORED_IN";
	public static final String FIELD_MAP_USER_MEMBERSHIP_TO_GROUP_FIELD = "FIELD_MAP_USER_MEMBERSHIP_TO_GROUP_FIELD";
	public static final String FIELD_MAP_USER_MEMBERSHIP_USE_DN = "FIELD_MAP_USER_MEMBERSHIP_USE_DN";
	public static final String FIELD_MAP_GROUP_MEMBERSHIP_TO_USER_FIELD = "FIELD_MAP_GROUP_MEMBERSHIP_TO_USER_FIELD";
	public static final String FIELD_MAP_GROUP_MEMBERSHIP_USE_DN = "FIELD_MAP_GROUP_MEMBERSHIP_USE_DN";
	public static final String FIELD_APPEND_TO_USERNAME = "FIELD_APPEND_TO_USERNAME";
	public static final String FIELD_RECURSIVE_LOOKUPS = "FIELD_RECURSIVE_LOOKUPS";
	public static final String FIELD_LOOKUP_MAP_USERNAME = "FIELD_LOOKUP_MAP_USERNAME";
	public static final String FIELD_LOOKUP_MAP_GROUP_ID = "FIELD_LOOKUP_MAP_GROUP_ID";

	/**
	 * Read only by readComputerMappings, when the server is used for computers.
	 */
	public static final String FIELD_COMPUTER_MAP_MAC_ADDRESS = "FIELD_COMPUTER_MAP_MAC_ADDRESS";
	public static final String FIELD_COMPUTER_GROUP_MEMBERSHIP_STORED_IN = "FIELD_COMPUTER_GROUP_MEMBERSHIP_STORED_IN";
	public static final String FIELD_MAP_COMPUTER_MEMBERSHIP_TO_GROUP_FIELD = "FIELD_MAP_COMPUTER_MEMBERSHIP_TO_GROUP_FIELD";
	public static final String FIELD_MAP_COMPUTER_MEMBERSHIP_USE_DN = "FIELD_MAP_COMPUTER_MEMBERSHIP_USE_DN";
	public static final String FIELD_MAP_GROUP_MEMBERSHIP_TO_COMPUTER_FIELD = "FIELD_MAP_GROUP_MEMBERSHIP_TO_COMPUTER_FIELD";
	public static final String FIELD_MAP_GROUP_MEMBERSHIP_TO_COMPUTER_USE_DN = "FIELD_MAP_GROUP_MEMBERSHIP_TO_COMPUTER_USE_DN";

	/**
	 * Both the label of the alternative button and the userAction value that respondToCustomAction
	 * compares against.
	 */
	public static final String TEST_ACTION_NAME = "Test";
	public static final String ACTION_POPULATE_DEFAULTS = "ACTION_POPULATE_DEFAULTS";

	/**
	 * The typed targetObject, set by castObject and used by every other method.
	 */
	private LDAPServer server;

	public LDAPServerHTMLResponse()
	{
		respondToURI = "ldapServers.html";
		redirectParentURI = "ldapServers.html";
		includePageListObjects = "ldapServers.jsp";
		includePageCRUDForObject = "ldapServer.jsp";
		targetObject = new LDAPServer();
		parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject()
	{
		server = (LDAPServer) targetObject;
	}

	@Override
	protected int prepareListView()
	{
		listHeadings.add( "Name" );
		listHeadings.add( "Hostname" );
		for ( LDAPServer ldapServer : LDAPServerHelper.getLDAPServers() )
		{
			listObjects.add( ldapServer );
			ldapServer.getDisplayFieldValues().add( ldapServer.getHostname() );
		}
		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView()
	{
		// The Test button is offered only when an existing server is read; a server whose ID is -1
		// gets none.
		if ( operation == 'r' && server.getID() != -1 )
		{
			request.setAttribute( "ACTION_ALTERNATIVE_ACTION_BUTTON", TEST_ACTION_NAME );
		}
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected int respondToCustomAction()
	{
		if ( TEST_ACTION_NAME.equals( userAction ) )
		{
			try
			{
				// For a server with ID 5 this goes to "<test page>?id=5&o=r".
				// REDIRECT_ALREADY_SENT is returned even when sendRedirect failed and the failure
				// was only logged.
				response.sendRedirect( new LDAPServerTestHTMLResponse().getRespondToURI() + "?id=" + server.getID() + "&o=r" );
			}
			catch ( IOException e )
			{
				jamfLog.error( e, e );
			}
			return REDIRECT_ALREADY_SENT;
		}
		if ( ACTION_POPULATE_DEFAULTS.equals( userAction ) )
		{
			// the mapping defaults follow the chosen server type and use
			readServerTypeAndUse();
			// prepareObjectView runs again so the redrawn form keeps its Test button when reading.
			server.populateDefaults();
			prepareObjectView();
			return INCLUDE_PAGE_CRUD_FOR_OBJECT;
		}
		// Any other action is handled by the base class.
		return super.respondToCustomAction();
	}

	@Override
	protected boolean readObjectChangesFromRequest()
	{
		// Errors only set ok to false. Reading goes on, so the server object is changed even when
		// the submission fails.
		boolean ok = true;

		String name = request.getParameter( FIELD_DISPLAY_NAME );
		if ( StringUtils.isBlank( name ) )
		{
			ok = false;
			addErrorToRequest( FIELD_DISPLAY_NAME, "" );
		}
		else
		{
			// The name is set before nameExists, because the check is given the server itself.
			server.setName( name.trim() );
			if ( LDAPServerHelper.nameExists( server ) )
			{
				ok = false;
				addErrorToRequest( FIELD_DISPLAY_NAME, "Duplicate" );
			}
		}

		// Type and use are read before the rest, since the mapping branch below depends on the
		// use.
		readServerTypeAndUse();

		ServerAddressRequestProcessor addressProcessor = new ServerAddressRequestProcessor( this, server, request );
		// The address and proxy values are applied only when they validate; otherwise the
		// processor's checks fail the submission.
		if ( addressProcessor.validateServerAddressSettings() )
		{
			addressProcessor.processValidServerAddressRequest();
		}
		else
		{
			ok = false;
		}

		String authenticationType = request.getParameter( FIELD_AUTHENTICATION_TYPE );
		// A blank authentication type keeps the current one, and the check below tests whichever
		// type results.
		if ( StringUtils.isNotBlank( authenticationType ) )
		{
			server.setAuthenticationType( authenticationType );
		}
		// With no authentication, username and password are neither read nor checked, and the
		// stored values stay.
		if ( !LDAPServer.AUTHENTICATION_TYPE_NONE.equals( server.getAuthenticationType() ) )
		{
			String distinguishedUsername = request.getParameter( FIELD_DISTINGUISHED_USERNAME );
			if ( StringUtils.isBlank( distinguishedUsername ) )
			{
				ok = false;
				addErrorToRequest( FIELD_DISTINGUISHED_USERNAME, "" );
			}
			else
			{
				server.setDistinguishedUsername( distinguishedUsername.trim() );
			}
			// When the form sent the placeholder rather than a new password, the stored password
			// stays.
			VerifyPassword password = new VerifyPassword( FIELD_PASSWORD, StringUtils.isEmpty( server.getPassword() ) );
			if ( password.isInvalid() )
			{
				ok = false;
			}
			else if ( !password.isPlaceholder() )
			{
				server.setPassword( password.getPassword() );
			}
		}

		// Both timeouts are always read, so a bad open timeout still lets the search timeout get
		// its own error.
		Integer openCloseTimeout = readInteger( FIELD_OPEN_CLOSE_TIMEOUT );
		if ( openCloseTimeout == null )
		{
			ok = false;
		}
		else
		{
			server.setConnectionOpenTimeout( openCloseTimeout );
		}
		Integer searchTimeout = readInteger( FIELD_SEARCH_TIMEOUT );
		if ( searchTimeout == null )
		{
			ok = false;
		}
		else
		{
			server.setConnectionTimeout( searchTimeout );
		}
		if ( request.getParameter( FIELD_REFERRALS ) != null )
		{
			server.setReferrals( request.getParameter( FIELD_REFERRALS ) );
		}
		// A checkbox that is absent from the request counts as off, so these three flags are
		// always overwritten.
		server.setAllowWildcardSearches( request.getParameter( FIELD_USE_WILDCARDS ) != null );
		server.setPooling( request.getParameter( FIELD_CONNECTION_POOLING ) != null );
		server.setIncludeMappingInReturnAttr( request.getParameter( FIELD_INCLUDE_MAPPING_IN_RETURN_ATTR ) != null );
		if ( StringUtils.isNotBlank( request.getParameter( FIELD_MAX_PAGE_SIZE ) ) )
		{
			// A blank field keeps the current size; text that is not a number becomes 0 without an
			// error, so "abc" gives 0 and "500" gives 500.
			server.setMaxPageSize( NumberUtils.toInt( request.getParameter( FIELD_MAX_PAGE_SIZE ), 0 ) );
		}

		// Only the computers use reads computer mappings; any other use reads user mappings.
		if ( LDAPServer.CONNECTION_IS_USED_FOR_COMPUTERS.equals( server.getConnectionIsUsedFor() ) )
		{
			readComputerMappings();
		}
		else
		{
			readUserMappings();
		}

		return ok;
	}

	private void readServerTypeAndUse()
	{
		// Blank or missing values leave the current type and use unchanged.
		if ( StringUtils.isNotBlank( request.getParameter( FIELD_SERVER_TYPE ) ) )
		{
			server.setServerType( request.getParameter( FIELD_SERVER_TYPE ) );
		}
		if ( StringUtils.isNotBlank( request.getParameter( FIELD_CONNECTION_IS_USED_FOR ) ) )
		{
			server.setConnectionIsUsedFor( request.getParameter( FIELD_CONNECTION_IS_USED_FOR ) );
		}
	}

	private void readUserMappings()
	{
		LDAPServer.LDAPUserObject user = server.getUserObject();
		readObjectMappings( USER, user );
		user.setMapFullNameTo( value( FIELD_USER_MAP_REAL_NAME, user.getMapFullNameTo() ) );
		user.setMapEmailTo( value( FIELD_USER_MAP_EMAIL, user.getMapEmailTo() ) );
		user.setAppendToEmail( value( FIELD_USER_APPEND_TO_EMAIL, user.getAppendToEmail() ) );
		user.setMapDepartmentTo( value( FIELD_USER_MAP_DEPARTMENT, user.getMapDepartmentTo() ) );
		user.setMapBuildingTo( value( FIELD_USER_MAP_BUILDING, user.getMapBuildingTo() ) );
		user.setMapRoomTo( value( FIELD_USER_MAP_ROOM, user.getMapRoomTo() ) );
		user.setMapPhoneTo( value( FIELD_USER_MAP_PHONE, user.getMapPhoneTo() ) );
		user.setMapPositionTo( value( FIELD_USER_MAP_POSITION, user.getMapPositionTo() ) );

		readObjectMappings( USER_GROUP, server.getUserGroupObject() );

		String storedIn = request.getParameter( FIELD_USER_GROUP_MEMBERSHIP_STORED_IN );
		// isDigits accepts only non-empty strings of digits, so a missing value or "-1" keeps the
		// stored choice.
		if ( NumberUtils.isDigits( storedIn ) )
		{
			server.setUserGroupMemembershipIsStoredIn( Integer.parseInt( storedIn ) );
		}
		// The stored-in-groups and stored-in-users cases each read their own fields. Any other
		// value reads the lookup object's mappings.
		switch ( server.getUserGroupMemembershipIsStoredIn() )
		{
			case LDAPServer.GROUP_MEMBERSHIP_STORED_IN_GROUPS:
				server.setUserGroupMemembershipMapUserMembershipToFieldInGroup( value( FIELD_MAP_USER_MEMBERSHIP_TO_GROUP_FIELD, server.getUserGroupMemembershipMapUserMembershipToFieldInGroup() ) );
				server.setUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN( request.getParameter( FIELD_MAP_USER_MEMBERSHIP_USE_DN ) != null );
				break;
			case LDAPServer.GROUP_MEMBERSHIP_STORED_IN_USERS:
				server.setUserGroupMemembershipMapGroupMembershipToFieldInUser( value( FIELD_MAP_GROUP_MEMBERSHIP_TO_USER_FIELD, server.getUserGroupMemembershipMapGroupMembershipToFieldInUser() ) );
				server.setUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN( request.getParameter( FIELD_MAP_GROUP_MEMBERSHIP_USE_DN ) != null );
				server.setUserGroupMemembershipLookupAppendToUsername( value( FIELD_APPEND_TO_USERNAME, server.getUserGroupMemembershipLookupAppendToUsername() ) );
				server.setUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups( request.getParameter( FIELD_RECURSIVE_LOOKUPS ) != null );
				break;
			default:
				readObjectMappings( USER_GROUP_LOOKUP, server.getUserGroupLookupObject() );
				server.setUserGroupLookupObjectMapUsernameTo( value( FIELD_LOOKUP_MAP_USERNAME, server.getUserGroupLookupObjectMapUsernameTo() ) );
				server.setUserGroupLookupObjectMapGroupIDTo( value( FIELD_LOOKUP_MAP_GROUP_ID, server.getUserGroupLookupObjectMapGroupIDTo() ) );
				break;
		}
	}

	private void readComputerMappings()
	{
		LDAPServer.LDAPComputerObject computer = server.getComputerObject();
		readObjectMappings( COMPUTER, computer );
		computer.setMapMACAddressTo( value( FIELD_COMPUTER_MAP_MAC_ADDRESS, computer.getMapMACAddressTo() ) );

		readObjectMappings( COMPUTER_GROUP, server.getComputerGroupObject() );

		String storedIn = request.getParameter( FIELD_COMPUTER_GROUP_MEMBERSHIP_STORED_IN );
		if ( NumberUtils.isDigits( storedIn ) )
		{
			server.setComputerGroupMembershipIsStoredIn( Integer.parseInt( storedIn ) );
		}
		// Only two cases here: stored in groups, or anything else, which reads the fields held on
		// the computer.
		if ( server.getComputerGroupMembershipIsStoredIn() == LDAPServer.COMPUTER_GROUP_MEMBERSHIP_STORED_IN_GROUPS )
		{
			server.setComputerGroupMemembershipMapComputerMembershipToFieldInGroup( value( FIELD_MAP_COMPUTER_MEMBERSHIP_TO_GROUP_FIELD, server.getComputerGroupMemembershipMapComputerMembershipToFieldInGroup() ) );
			server.setComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN( request.getParameter( FIELD_MAP_COMPUTER_MEMBERSHIP_USE_DN ) != null );
		}
		else
		{
			server.setComputerGroupMemembershipMapGroupMembershipToFieldInComputer( value( FIELD_MAP_GROUP_MEMBERSHIP_TO_COMPUTER_FIELD, server.getComputerGroupMemembershipMapGroupMembershipToFieldInComputer() ) );
			server.setComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN( request.getParameter( FIELD_MAP_GROUP_MEMBERSHIP_TO_COMPUTER_USE_DN ) != null );
		}
	}

	/**
	 * The fields every kind of mapped object has, named by the kind's prefix.
	 */
	private void readObjectMappings( String prefix, LDAPServer.LDAPObject object )
	{
		String limitation = request.getParameter( prefix + OBJECT_CLASS_LIMITATION );
		if ( limitation != null )
		{
			// The flag changes only when the field is sent. It becomes true only for
			// MAP_OBJECT_CLASS_TO_ALL; any other value makes it false.
			object.setMapToAllObjectClassValues( LDAPServer.MAP_OBJECT_CLASS_TO_ALL.equals( limitation ) );
		}
		object.setObjectClassValues( value( prefix + OBJECT_CLASSES, object.getObjectClassValues() ) );
		object.setSearchBase( value( prefix + SEARCH_BASE, object.getSearchBase() ) );
		String scope = request.getParameter( prefix + SEARCH_SCOPE );
		if ( scope != null )
		{
			// Like the limitation: unchanged when not sent, true only for SEARCH_IN_ALL_SUBTREES.
			object.setAllSubtrees( LDAPServer.SEARCH_IN_ALL_SUBTREES.equals( scope ) );
		}
		object.setMapNameTo( value( prefix + MAP_NAME, object.getMapNameTo() ) );
		object.setMapIDTo( value( prefix + MAP_ID, object.getMapIDTo() ) );
		object.setMapUUIDTo( value( prefix + MAP_UUID, object.getMapUUIDTo() ) );
	}

	/**
	 * The trimmed parameter, or the current value when the form did not send the field.
	 */
	private String value( String identifier, String current )
	{
		String parameter = request.getParameter( identifier );
		// A field that was sent but left empty returns "" and clears the value, while an absent
		// field keeps it; for example, "  cn " becomes "cn".
		return parameter == null ? current : parameter.trim();
	}

	/**
	 * A whole number of 0 or more, or null after adding an error to the field.
	 */
	private Integer readInteger( String identifier )
	{
		String parameter = request.getParameter( identifier );
		// The value is trimmed before checking, so " 30 " gives 30, while "-5", "1.5" and "" are
		// refused.
		if ( parameter != null && NumberUtils.isDigits( parameter.trim() ) )
		{
			return Integer.parseInt( parameter.trim() );
		}
		// A refused or missing value marks the field with this message, and the caller fails the
		// submission on the null.
		addErrorToRequest( identifier, "Value must be an integer" );
		return null;
	}
}
