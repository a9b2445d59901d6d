package com.pelreren.jss.objects.users.migration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user details found in the location of one or more devices, gathered when the location
 * records are migrated to users. Two records with the same details are the same person,
 * whatever devices they came from.
 */
public class UserInformation
{
	private String username = "";
	private String realname = "";
	private String email = "";
	private String phone = "";
	private String position = "";
	private int ldapServerId = -1;
	/**
	 * Left out of equals and hashCode, so records from different devices still compare equal.
	 * Insertion order is kept, and since ObjectIdentifier keeps Object's equals, only the very
	 * same instance is dropped as a duplicate.
	 */
	private final Set<ObjectIdentifier> sourceObjects = new LinkedHashSet<ObjectIdentifier>();

	/**
	 * Reads the user columns of a locations row; a SQL NULL text reads as empty.
	 */
	public static UserInformation createUserFromLocationInformationResultSet(ResultSet rs) throws SQLException
	{
		UserInformation ui = new UserInformation();
		// Mapping NULL to empty makes a NULL column and an empty one count as the same person in
		// equals.
		ui.setUsername(nonNull(rs.getString("username")));
		ui.setRealname(nonNull(rs.getString("realname")));
		ui.setEmail(nonNull(rs.getString("email")));
		ui.setPhone(nonNull(rs.getString("phone")));
		ui.setPosition(nonNull(rs.getString("position")));
		// getInt reads a SQL NULL as 0, not as the -1 default.
		ui.setLdapServerId(rs.getInt("ldap_server_id"));
		return ui;
	}

	private static String nonNull(String s)
	{
		return s == null ? "" : s;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getRealname()
	{
		return realname;
	}

	public void setRealname(String realname)
	{
		this.realname = realname;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public int getLdapServerId()
	{
		return ldapServerId;
	}

	public void setLdapServerId(int ldapServerId)
	{
		this.ldapServerId = ldapServerId;
	}

	/**
	 * The devices whose location holds these details.
	 */
	public Set<ObjectIdentifier> getSourceObjects()
	{
		return sourceObjects;
	}

	/**
	 * The latest time one of the source devices was assigned this location, or -1 when none is
	 * known.
	 */
	public long getLastUpdatedEpoch()
	{
		// Starting at -1 gives -1 when there are no sources, and sources still at their -1 default
		// never raise the result.
		long last = -1;
		for (ObjectIdentifier oi : sourceObjects)
		{
			last = Math.max(last, oi.getLastUpdatedTime());
		}
		return last;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof UserInformation))
		{
			return false;
		}
		UserInformation other = (UserInformation) obj;
		// Every field compared here must also be hashed in hashCode. Changing one through a setter
		// while the object sits in a hash set or map leaves it filed under its old hash.
		return equal(username, other.username) && equal(realname, other.realname) && equal(email, other.email)
				&& equal(phone, other.phone) && equal(position, other.position) && ldapServerId == other.ldapServerId;
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode()
	{
		int result = 1;
		// Strings are hashed in the same order for every instance, so equal objects get equal
		// hashes.
		for (String s : new String[] { username, realname, email, phone, position })
		{
			result = 31 * result + (s == null ? 0 : s.hashCode());
		}
		return 31 * result + ldapServerId;
	}

	/**
	 * A device (or peripheral) whose current location is the given location row: its object
	 * type and ID, its name and model, and when it was assigned the location.
	 */
	public static class ObjectIdentifier
	{
		private final int locationId;
		private final int objectType;
		private final int objectId;
		private final String deviceName;
		private final String deviceModel;
		/**
		 * Stays -1 until set, which getLastUpdatedEpoch treats as unknown.
		 */
		private long lastUpdatedTime = -1;

		public ObjectIdentifier(int locationId, int objectType, int objectId, String deviceName, String deviceModel)
		{
			this.locationId = locationId;
			this.objectType = objectType;
			this.objectId = objectId;
			this.deviceName = deviceName;
			this.deviceModel = deviceModel;
		}

		public int getLocationId()
		{
			return locationId;
		}

		public int getObjectType()
		{
			return objectType;
		}

		public int getObjectId()
		{
			return objectId;
		}

		public String getDeviceName()
		{
			return deviceName;
		}

		public String getDeviceModel()
		{
			return deviceModel;
		}

		public long getLastUpdatedTime()
		{
			return lastUpdatedTime;
		}

		public void setLastUpdatedTime(long lastUpdatedTime)
		{
			this.lastUpdatedTime = lastUpdatedTime;
		}
	}
}
