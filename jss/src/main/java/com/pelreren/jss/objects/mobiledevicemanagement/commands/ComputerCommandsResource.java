/*
 * Serves the list of computer MDM commands over REST as XML, or as JSON converted from that same
 * XML. doInit runs first for each request: it reads the requesting Account from the response
 * attributes and sets the status from a role check. The stored user then decides which computers
 * toXml writes. toXml builds the DOM from MDMHelper's command list, and toJSOn calls toXml and
 * converts its text, so both formats share one layout.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.user.Account;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComputerCommandsResource extends ServerResource
{
	private static Logger jamfLog = Logger.getLogger( ComputerCommandsResource.class );

	/**
	 * Requesting account, set in doInit and passed to the site filtering in toXml; it is null if
	 * no "user" attribute was present.
	 */
	private Account user;

	@Override
	protected void doInit() throws ResourceException
	{
		Request request = getRequest();
		ClientInfo cli = request.getClientInfo();
		// The account must already be in the response attributes under the key "user" before
		// doInit runs; a missing entry casts to null without error.
		user = (Account)getResponse().getAttributes().get( "user" );
		jamfLog.debug("User:" + user);

		// Maps the HTTP method name to a privilege of a newly created mobile device object (a GET
		// needs that object's read privilege) and checks the client's roles against it.
		if( APIUtils.isInRole( cli.getRoles(), getPrivilege( MobileDeviceHelper.getDefaultInstance().createNewObject(), request.getMethod().getName() ) ) )
		{
			this.setStatus( Status.SUCCESS_OK );
		}
		else
		{
			this.setStatus( Status.CLIENT_ERROR_UNAUTHORIZED );
		}
	}

	@Get("xml")
	public Representation toXml()
	{
		// Each command carries its own computers and users lists, which the loop nests as
		// computer_command > computers > computer > users > user.
		List<MobileDeviceManagementCommand> commands = new MDMHelper().LookupComputerCommands();

		try
		{
			DomRepresentation representation = new DomRepresentation( MediaType.TEXT_XML );
			// Generate a DOM document representing the list of
			// items.
			Document d = representation.getDocument();
			Element element = d.createElementNS( null, "computer_commands" );
			d.appendChild(element);
			element.appendChild( APIUtils.getValue( "size", commands.size(), d ) );

			for (int i = 0; i < commands.size(); i++)
			{
				MobileDeviceManagementCommand command = commands.get( i );
				Element nestedElement = d.createElementNS( null, "computer_command" );
				element.appendChild( nestedElement );
				nestedElement.appendChild( APIUtils.getValue( "id", command.getID(), d ) );
				nestedElement.appendChild( APIUtils.getValue( "command", command.getCommandName(), d ) );
				nestedElement.appendChild( APIUtils.getValue( "udid", command.getUuid(), d ) );
				nestedElement.appendChild( APIUtils.getValue( "uuid", command.getUuid(), d ) );
				nestedElement.appendChild( APIUtils.getValue( "profile_id", command.getProfileID(), d ) );

				Element nestedElement1 = d.createElementNS( null, "computers" );
				nestedElement.appendChild( nestedElement1 );
				List<Computer> computers = command.getComputers();
				// Both this count and the loop below are given the requesting user, rather than
				// using computers.size().
				nestedElement1.appendChild( APIUtils.getValue( "size", APIUtils.objectCount( computers, user ), d ) );
				for ( Computer computer : new SiteIterable<>( computers, user ) )
				{
					Element nestedElement2 = d.createElementNS( null, "computer" );
					nestedElement1.appendChild( nestedElement2 );
					nestedElement2.appendChild( APIUtils.getValue( "id", computer.getID(), d ) );
					nestedElement2.appendChild( APIUtils.getValue( "udid", computer.getUdid(), d ) );
					nestedElement2.appendChild( APIUtils.getValue( "ip_address", computer.getIpAddress(), d ) );
					Element nestedElement3 = d.createElementNS( null, "users" );
					nestedElement2.appendChild( nestedElement3 );
					// The user list belongs to the command, not to the computer, so the same user
					// entries are written under every computer element.
					List<UserPushToken> users = command.getUsers();
					for ( UserPushToken u : users )
					{
						Element nestedElement4 = d.createElementNS( null, "user" );
						nestedElement3.appendChild( nestedElement4 );
						nestedElement4.appendChild( APIUtils.getValue( "apn_token", u.getPushToken(), d ) );
						nestedElement4.appendChild( APIUtils.getValue( "udid", u.getUdid(), d ) );
						nestedElement4.appendChild( APIUtils.getValue( "user_short_name", u.getUserShortName(), d ) );
					}
				}
			}

			// Merges adjacent text nodes in the DOM before it is returned.
			d.normalizeDocument();
			return representation;
		}
		catch (IOException e)
		{

			jamfLog.error( "computer_commands toXML:" + e );
		}
		// Reached only when building the DOM threw IOException, so callers, toJSOn included, get
		// null.
		return null;
	}

	@Get("json")
	public Representation toJSOn()
	{
		JsonRepresentation representation = null;
		// Reuses the XML output. If toXml returned null, d.getText() throws, the catch logs it,
		// and null is returned.
		Representation d = toXml();

		try
		{
			// org.json's XML.toJSONObject turns repeated elements into arrays but a single element
			// into a plain object, so one computer_command yields an object rather than a one-item
			// array.
			JSONObject j = XML.toJSONObject(d.getText());


			representation = new JsonRepresentation(j);
		}
		catch (Exception e)
		{
			jamfLog.error( "computer_commands toJSOn:" + e );
		}
		return representation;
	}

	/**
	 * Matches the method name exactly and case-sensitively: "GET" gives getPrivilegeRead(), "PUT"
	 * update, "POST" create, "DELETE" delete, and any other name, such as "HEAD" or "get", gives
	 * the empty string.
	 */
	public static String getPrivilege( CRUDObject object, String privilege )
	{
		String s = "";
		if ( "GET".equals( privilege ) )
		{
			s = object.getPrivilegeRead();
		}
		else if ( "PUT".equals( privilege ) )
		{
			s = object.getPrivilegeUpdate();
		}
		else if ( "POST".equals( privilege ) )
		{
			s = object.getPrivilegeCreate();
		}
		else if ( "DELETE".equals( privilege ) )
		{
			s = object.getPrivilegeDelete();
		}
		return s;
	}
}
