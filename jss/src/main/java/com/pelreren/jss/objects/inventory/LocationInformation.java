/*
 * Holds one location record: username, real name, contact details, room, position, a Building and
 * a Department, plus a directory server id, uid, DN and uuid. The tracked setters raise a changed
 * flag only when the new value differs from the stored one, so isChanged reports edits made since
 * construction or since the flag was last forced off. The ResultSet constructor loads a row,
 * resolving the building and department ids through helper beans obtained from SpringBridge, and
 * then clears the flag. The merge methods fill only the empty fields, from another record or from
 * a User, and toAccount and toUser copy fields onto those types.
 */
package com.pelreren.jss.objects.inventory;

import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class LocationInformation implements Cloneable
{
	/**
	 * String keys naming each location field; each value is the same as its constant's name.
	 */
	public static final String FIELD_UID = "FIELD_UID";
	public static final String FIELD_USERNAME = "FIELD_USERNAME";
	public static final String FIELD_REAL_NAME = "FIELD_REAL_NAME";
	public static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";
	public static final String FIELD_PHONE = "FIELD_PHONE";
	public static final String FIELD_BUILDING = "FIELD_BUILDING";
	public static final String FIELD_DEPARTMENT = "FIELD_DEPARTMENT";
	public static final String FIELD_BUILDING_ID = "FIELD_BUILDING_ID";
	public static final String FIELD_DEPARTMENT_ID = "FIELD_DEPARTMENT_ID";
	public static final String FIELD_ROOM = "FIELD_ROOM";
	public static final String FIELD_POSITION = "FIELD_POSITION";
	public static final String FIELD_LDAP_SERVER_ID = "FIELD_LDAP_SERVER_ID";

	public LocationInformation()
	{
	}

	/**
	 * Reads one row by column label. defaultString turns null columns into "", so the fields stay
	 * non-null for the equals calls made later in the setters and in equals.
	 */
	public LocationInformation(ResultSet rs) throws SQLException
	{
		setUsername(StringUtils.defaultString(rs.getString("username")));
		setRealname(StringUtils.defaultString(rs.getString("realname")));
		
		// The id columns are turned into full objects through the helper beans. setBuilding and
		// setDepartment ignore a null result, so the default object stays in place.
		BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
		setBuilding(buildingHelper.getBuildingByID(rs.getInt("building_id")));
		
		DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
		setDepartment(departmentHelper.getDepartmentByID(rs.getInt("department_id")));

		setPhone(StringUtils.defaultString(rs.getString("phone")));
		setEmail(StringUtils.defaultString(rs.getString("email")));
		setRoom(StringUtils.defaultString(rs.getString("room")));
		setPosition(StringUtils.defaultString(rs.getString("position")));

		// These three reads share one try block. A failure on ldap_server_id also skips uid and
		// id, which then keep their defaults of "-1" and -1.
		try {
			setLDAPServerID(rs.getInt("ldap_server_id"));
			setUid(rs.getString("ldap_uid"));
			setID(rs.getInt("location_id"));
		} catch (Exception e) {
			// optional columns; ignored when the result set does not provide them
		}
		// The setters above raise changed whenever a column differs from the defaults, so the flag
		// is reset here and a freshly loaded record reads as unchanged.
		changed = false;
	}

	/**
	 * -1 until enterLocation in LocationInformationHelper stores the key generated by the insert.
	 */
	private int id = -1;
	private String username = "";
	private String realname = "";
	private String phone = "";
	private String email = "";
	private String position = "";
	private String room = "";
	private Department department = new Department();
	private Building building = new Building();
	private int ldapServerID = -1;
	private String uid = "-1";

	private String distinguishedName = "";

	private String uuid = "";

	// this object doesn't get saved to the database, it's just used for
	// temp storage
	private String metadata = "";

	/**
	 * Raised only by the setters for username, real name, phone, email, position, room, department
	 * and building. The id, directory, uid, metadata, DN and uuid setters leave it alone, and
	 * copyNonUserInfo bypasses the setters entirely.
	 */
	private boolean changed = false;
	
	/**
	 * Call this to force change on, even after a save
	 */
	public void forceChangeOn(){
		changed = true;
	}
	
	/**
	 * Call this to force change off, even after a change has been made and not yet saved.
	 */
	public void forceChangeOff(){
		changed = false;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public int getID()
	{
		return id;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		// Setting the same text again leaves both the value and the changed flag as they are. The
		// same pattern is used by every string setter below that is tracked.
		if (!this.username.equals(username))
		{
			changed = true;
			this.username = username;
		}
	}

	public String getRealname()
	{
		return realname;
	}

	public void setRealname(String realname)
	{
		if (!this.realname.equals(realname))
		{
			changed = true;
			this.realname = realname;
		}
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		if (!this.phone.equals(phone))
		{
			changed = true;
			this.phone = phone;
		}
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		if (!this.email.equals(email))
		{
			changed = true;
			this.email = email;
		}
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		if (!this.position.equals(position) )
		{
			changed = true;
			this.position = position;
		}
	}

	public Department getDepartment()
	{
		// Never returns null. A null field yields a fresh default Department on each call, and
		// that object is not stored.
		if( department == null )
			return new Department();
		return department;
	}

	public void setDepartment(Department department)
	{
		// Compared by id only: a department with the current id is not stored even if its other
		// properties differ, and a null argument is ignored. setBuilding follows the same rule.
		if (department != null && getDepartment().getID() != department.getID() )
		{
			changed = true;
			this.department = department;
		}
	}

	public Building getBuilding()
	{
		if( building == null )
			return new Building();
		return building;
	}

	public void setBuilding(Building building)
	{
		if (building != null && getBuilding().getID() != building.getID())
		{
			changed = true;
			this.building = building;
		}
	}

	public String getRoom()
	{
		return room;
	}

	public void setRoom(String room)
	{
		if (!this.room.equals(room) )
		{
			changed = true;
			this.room = room;
		}
	}

	public int getLDAPServerID()
	{
		return ldapServerID;
	}

	/**
	 * Not tracked by the changed flag, like uid, metadata, DN and uuid.
	 */
	public void setLDAPServerID(int directory)
	{
		this.ldapServerID = directory;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getMetadata()
	{
		return metadata;
	}

	public void setMetadata(String metadata)
	{
		this.metadata = metadata;
	}

	public String getDistinguishedName()
	{
		return distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName)
	{
		this.distinguishedName = distinguishedName;
	}

	public String getUuid()
	{
		return this.uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	@Override
	public boolean equals(Object other)
	{
		// Building and department are compared by id and the other fields by string value. The id,
		// uid, directory id, DN, uuid and metadata take no part.
		LocationInformation compareTo = (LocationInformation) other;
		// compare the username
		if (!getUsername().equals(compareTo.getUsername()))
			return false;

		// compare the realname
		if (!getRealname().equals(compareTo.getRealname()))
			return false;

		// compare the email
		if (!getEmail().equals(compareTo.getEmail()))
			return false;

		// compare the phone
		if (!getPhone().equals(compareTo.getPhone()))
			return false;

		// compare the building ID
		if (getBuilding().getID() != compareTo.getBuilding().getID())
			return false;

		// compare the department ID
		if (getDepartment().getID() != compareTo.getDepartment().getID())
			return false;

		// compare the room
		if (!getRoom().equals(compareTo.getRoom()))
			return false;

		// compare the position
		if (!getPosition().equals(compareTo.getPosition()))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds each field in turn as result = 31 * result + hash, with null contributing 0.
		// Building and department add their own hashCode, not their ids.
		result = prime * result + ((getBuilding() == null) ? 0 : getBuilding().hashCode());
		result = prime * result + ((getDepartment() == null) ? 0 : getDepartment().hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((phone == null) ? 0 : phone.hashCode());
		result = prime * result + ((position == null) ? 0 : position.hashCode());
		result = prime * result + ((realname == null) ? 0 : realname.hashCode());
		result = prime * result + ((room == null) ? 0 : room.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	/**
	 * The username becomes the account name. Room, position, building and department are not
	 * carried over.
	 */
	public Account toAccount()
	{
		Account user = new Account();
		user.setName(getUsername());
		user.setRealname(getRealname());
		user.setEmail(getEmail());
		user.setPhone(getPhone());
		user.setDN(getDistinguishedName());
		user.setLdapServerID(getLDAPServerID());
		return user;
	}

	/**
	 * Copies the position, unlike toAccount, but not the DN.
	 */
	public User toUser()
	{
		User user = new User();
		user.setName(getUsername());
		user.setRealname(getRealname());

		user.setEmail(getEmail());
		user.setPhone(getPhone());
		user.setPosition(getPosition());

		user.setLdapServerId(getLDAPServerID());
		return user;
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the same Building and Department
	 * objects and carries the current changed flag.
	 */
	public LocationInformation getCopy()
	{
		LocationInformation o = null;
		try
		{
			o = (LocationInformation) this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			//this will not happen since this class implements Cloneable
		}

		return o;
	}

	/**
	 * Keeps each field that is already set and takes li's value only where this record's field is
	 * empty. Department and building count as empty when their name is empty, and a directory id
	 * below 1 counts as unset. For example, an empty room with li's room "B12" becomes "B12" and
	 * raises changed, while re-setting an existing value leaves the flag alone. The username is
	 * never merged.
	 */
	public void mergeLocationInformation( LocationInformation li )
	{
		this.setRoom(  StringUtils.isEmpty( this.getRoom() )? li.getRoom() : this.getRoom() );
		this.setDepartment( StringUtils.isEmpty( this.getDepartment().getName() )? li.getDepartment() : this.getDepartment() );
		this.setBuilding( StringUtils.isEmpty( this.getBuilding().getName() )? li.getBuilding(): this.getBuilding() );
		this.setPosition( StringUtils.isEmpty( this.getPosition() )? li.getPosition(): this.getPosition() );
		this.setPhone( StringUtils.isEmpty( this.getPhone() )? li.getPhone(): this.getPhone() );
		this.setEmail(StringUtils.isEmpty( this.getEmail() )? li.getEmail(): this.getEmail()  );
		this.setRealname(  StringUtils.isEmpty( this.getRealname() )? li.getRealname(): this.getRealname() );
		this.setLDAPServerID( this.getLDAPServerID() < 1 ? li.getLDAPServerID(): this.getLDAPServerID() );
	}

	/**
	 * Same fill-if-empty rule as mergeLocationInformation, but only for real name, email, phone,
	 * position and directory id. The username, room, building and department are left unchanged.
	 */
	public void mergeUser( User user )
	{
		this.setRealname( StringUtils.isEmpty( this.getRealname() )? user.getRealname() : this.getRealname() );
		this.setEmail( StringUtils.isEmpty( this.getEmail() )? user.getEmail(): this.getEmail() );
		this.setPhone( StringUtils.isEmpty( this.getPhone() )? user.getPhone(): this.getPhone() );
		this.setPosition( StringUtils.isEmpty( this.getPosition() )? user.getPosition() : this.getPosition() );
		this.setLDAPServerID( this.getLDAPServerID()< 1 ? user.getLdapServerId(): this.getLDAPServerID() );
	}

	/**
	 * Username, uid and the directory id do not count; only room, department name, building name,
	 * position, phone, email and real name do.
	 */
	public boolean isAnyInformationPresent()
	{
		return
				StringUtils.isNotEmpty( this.getRoom() )
						|| StringUtils.isNotEmpty( this.getDepartment().getName() )
						|| StringUtils.isNotEmpty( this.getBuilding().getName() )
						|| StringUtils.isNotEmpty( this.getPosition() )
						|| StringUtils.isNotEmpty( this.getPhone() )
						|| StringUtils.isNotEmpty( this.getEmail() )
						|| StringUtils.isNotEmpty( this.getRealname()) ;
	}

	/**
	 * Assigns the fields directly rather than through the setters, so changed is not raised. The
	 * Building and Department objects are shared with the source, and the method returns this.
	 */
	public LocationInformation copyNonUserInfo(LocationInformation locationInformation) {
		this.building = locationInformation.getBuilding();
		this.department = locationInformation.getDepartment();
		this.room = locationInformation.getRoom();
		return this;
	}
}
