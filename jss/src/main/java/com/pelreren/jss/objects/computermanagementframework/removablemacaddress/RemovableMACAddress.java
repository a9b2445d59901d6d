/*
 * Models one removable MAC address record, an int id and the address text held in name, and sends
 * create, read, update and delete to a new RemovableMACAddressHelper along with the acting
 * account. An object is built either empty or from a result set row, and set_removable_mac_address
 * applies parsed API fields to it. Equality and hashing use only the address text.
 */
package com.pelreren.jss.objects.computermanagementframework.removablemacaddress;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class RemovableMACAddress extends CRUDObject implements Cloneable {

	/**
	 * Stays -1 until a database id is assigned, either from the result set column or by the helper
	 * after insert.
	 */
	private int id = -1;

	private String name = "";

	@Override
	protected void init() {
		privilegeCreate = "Create Removable MAC Address";
		privilegeRead = "Read Removable MAC Address";
		privilegeUpdate = "Update Removable MAC Address";
		privilegeDelete = "Delete Removable MAC Address";
		humanReadableName = "Removable MAC Address";
		humanReadableNamePlural = "Removable MAC Addresses";
	}

	public RemovableMACAddress() {
		init();
	}

	/**
	 * Reads the row the cursor is on now; the caller positions the cursor and closes the result
	 * set.
	 */
	public RemovableMACAddress(ResultSet rs) throws SQLException {
		init();
		setID(rs.getInt("removable_mac_address_id"));
		setName(rs.getString("removable_mac_address"));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends on name alone, so it stays consistent with equals; the id plays no
		// part.
		result = (prime * result) + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		RemovableMACAddress other = (RemovableMACAddress) obj;

		// The comparison is case-sensitive, so two objects that differ only in letter case are
		// unequal, even though the helper's name lookups ignore case.
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}

		return true;
	}

	@Override
	public boolean create(Account user) {
		return new RemovableMACAddressHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		return new RemovableMACAddressHelper().read(getID(), user);
	}

	@Override
	public boolean update(Account user) {
		return new RemovableMACAddressHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return new RemovableMACAddressHelper().delete(this, user);
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_REMOVEABLE_MAC_ADDRESS;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", id);
		description.addAttribute("MAC Address", name, false);
		return description.toString();
	}

	/**
	 * The copy comes from Object.clone and carries the same id and name values; the API update
	 * path edits this copy instead of the cached object.
	 */
	@Override
	public RemovableMACAddress getCopy() {
		RemovableMACAddress o = null;

		try {
			o = (RemovableMACAddress) clone();
		} catch (CloneNotSupportedException e) {
			;
		}

		return o;
	}

	/**
	 * Returns an empty string when every assignment succeeds. If any assignment throws, for
	 * instance because a name value is not a String, it returns a fixed error message, and the
	 * loop still goes on past the failure.
	 */
	public String set_removable_mac_address(List<XMLObjectPair> fields) {
		String worked = "";

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try {
				// An incoming id is ignored, so this path never changes the object's id; unknown
				// field names are skipped too.
				if ("id".equals(fieldName)) {
					// do nothing
				} else if ("name".equals(fieldName)) {
					setName((String) fieldValue);
				}
			} catch (Exception e) {
				worked = "Problem in assignment to removable MAC address";
			}
		}

		return worked;
	}
}
