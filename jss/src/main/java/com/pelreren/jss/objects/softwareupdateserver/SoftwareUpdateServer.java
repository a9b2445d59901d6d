/*
 * Models a software update server with a name, address, port and system-wide flag, built either
 * empty or from a database row. Create, read, update and delete each hand the object to a new
 * SoftwareUpdateServerHelper; set_software_update_server fills it from API field pairs and returns
 * an error message, blank on success. Identity for equals and hashCode is the name alone.
 */
package com.pelreren.jss.objects.softwareupdateserver;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SoftwareUpdateServer extends CRUDObject implements Cloneable {
	/* jamfLog */
	private static Logger jamfLog = Logger.getLogger( SoftwareUpdateServer.class );
	
	/* fields */
	private int id = -1;
	private String name = "";
	private String address = "";
	/**
	 * These defaults apply to objects built with the no-argument constructor: port 8088 and
	 * system-wide on.
	 */
	private int port = 8088;
	private boolean systemWide = true;
	
	/**
	 * initialize privileges and display names
	 */
	@Override
	protected void init() {
		privilegeCreate = "Create Software Update Servers";
		privilegeRead = "Read Software Update Servers";
		privilegeUpdate = "Update Software Update Servers";
		privilegeDelete = "Delete Software Update Servers";

		humanReadableName = "Software Update Server";
		humanReadableNamePlural = "Software Update Servers";
	}

	/**
	 * Default
	 */
	public SoftwareUpdateServer() {
		init();
	}

	/**
	 * Creates a new SoftwareUpdateServer from a result set
	 * @param rs ResultSet
	 * @throws SQLException if a column can't be read
	 */
	public SoftwareUpdateServer( ResultSet rs ) throws SQLException {
		this.init();
		id = rs.getInt( "software_update_server_id" );
		name = rs.getString( "display_name" );
		address = rs.getString( "server_address" );
		port = rs.getInt( "port" );
		// Any stored value other than 1, including 0, reads as not system-wide.
		systemWide = rs.getInt( "system_wide" ) == 1;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the name feeds the hash, matching equals, so two servers with the same name but
		// different IDs are equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SoftwareUpdateServer other = (SoftwareUpdateServer) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public boolean create( Account user ) {
		// Each CRUD call builds a new helper and passes it this object and the acting account.
		return new SoftwareUpdateServerHelper().create( this, user );
	}

	@Override
	public CRUDObject read( Account user ) {
		return new SoftwareUpdateServerHelper().read( this.getID(), user );
	}

	@Override
	public boolean update( Account user ) {
		return new SoftwareUpdateServerHelper().update( this, user );
	}

	@Override
	public boolean delete( Account user ) {
		return new SoftwareUpdateServerHelper().delete( this, user );
	}

	// GETTERS AND SETTERS
	@Override
	public int getID() {
		return id;
	}
	
	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_SOFTWARE_UPDATE_SERVER;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setID( int objectID ) {
		this.id = objectID;
	}
	
	@Override
	public void setName( String objectName ) {
		this.name = objectName;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public boolean isSystemWide() {
		return systemWide;
	}
	
	public void setSystemWide(boolean systemWide) {
		this.systemWide = systemWide;
	}
	
	@Override
	public String getObjectDescription( boolean html ) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter( html );
		
		// The description lists ID, name, address and port; the system-wide flag is not included.
		description.addAttribute( "ID", id );
		description.addAttribute( "Name", name, false );
		description.addAttribute( "Address", address, false);
		description.addAttribute( "Port", port );

		return description.toString();
	}
	
	@Override
	public SoftwareUpdateServer getCopy() {
		SoftwareUpdateServer q = null;

		try {
			// If cloning throws, the error is logged and null is returned to the caller.
			q = (SoftwareUpdateServer) this.clone();
		} catch (CloneNotSupportedException cnse) {
			jamfLog.error( "SoftwareUpdateServer CloneNotSupportedException " + cnse, cnse);
		}

		return q;
	}

	public String set_software_update_server( List<XMLObjectPair> fields ) {
		String worked = "";

		for( XMLObjectPair field : fields ) {

			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try {
				// The id pair is skipped, so the API cannot change an existing server's ID; the
				// address is read from the ip_address key.
				if( "id".equals( fieldName ) ) {
					// id is ignored
				} else if( "name".equals( fieldName ) ) {
					setName( (String) fieldValue );
				} else if( "ip_address".equals( fieldName ) ) {
					setAddress( (String) fieldValue );
				} else if( "port".equals( fieldName ) ) {
					worked = this.set_port( (String) fieldValue );
				} else if( "set_system_wide".equals( fieldName ) ) {
					// A blank value or "true" in any case sets the flag; any other text, such as
					// "no", clears it.
					this.setSystemWide( StringUtils.isBlank( (String) fieldValue ) || "true".equalsIgnoreCase( (String) fieldValue ) );
				}

				// A port error stops the loop, so later fields are not applied.
				if( StringUtils.isNotBlank( worked ) ) {
					break;
				}
			} catch( Exception e ) {
				// A field that throws, such as a non-String value, is logged and reported with a
				// generic message.
				jamfLog.error( e, e );
				worked = "Problem with software_update_server";
			}
		}

		return worked;
	}
	
	/**
	 * Returns blank when the text parses, e.g. "8443"; null or "abc" leaves the port unchanged and
	 * returns "Port is required".
	 */
	public String set_port( String port ) {
		String worked = "";
		try {
			this.setPort( Integer.parseInt( port ) );		
		}
		catch ( Exception e ) {
			worked = "Port is required";
		}
		return worked;
	}
	
}
