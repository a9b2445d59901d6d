package com.pelreren.jss.objects.building;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The Class Building.
 */
public class Building extends CRUDObject implements Cloneable
{

	/** The jamf log. */
	private static Logger jamfLog = Logger.getLogger(Building.class);

	/**
	 * Resolved lazily by getBuildingHelper, so instances built by constructors or clone need no
	 * Spring wiring at construction time.
	 */
	private BuildingHelper buildingHelper;

	/** The id. */
	private int id = -1;

	/** The name. */
	private String name = "";

	private String streetAddress1 = "";
	private String streetAddress2 = "";
	private String city = "";
	private String stateProvince = "";
	private String zipPostalCode = "";
	private String country = "";

	/** Define a null object. A "null object" implementation of the NullObject pattern */
	public static final Building NO_BUILDING = new Building()
	{
		@Override
		public String getName()
		{
			return "No building assigned";
		}
	};

	/**
	 * Sets the privilege names and the human readable names.
	 */
	@Override
	protected void init()
	{
		privilegeCreate = "Create Buildings";
		privilegeRead = "Read Buildings";
		privilegeUpdate = "Update Buildings";
		privilegeDelete = "Delete Buildings";
		humanReadableName = "Building";
		humanReadableNamePlural = "Buildings";
	}

	/**
	 * Instantiates a new building.
	 */
	public Building()
	{
		init();
	}

	/**
	 * Instantiates a new building.
	 * 
	 * @param buildingName
	 *            the building name
	 */
	public Building(String buildingName)
	{
		name = buildingName;
		init();
	}

	/**
	 * Instantiates a new building.
	 * 
	 * @param rs
	 *            the rs
	 * 
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Building(ResultSet rs) throws SQLException
	{
		init();

		// Any address column that is SQL NULL leaves that field null, replacing its empty-string
		// default.
		this.id = rs.getInt("building_id");
		this.name = rs.getString("building_name");
		this.streetAddress1 = rs.getString("street_address_1");
		this.streetAddress2 = rs.getString("street_address_2");
		this.city = rs.getString("city");
		this.stateProvince = rs.getString("state_province");
		this.zipPostalCode = rs.getString("zip_postal_code");
		this.country = rs.getString("country");
	}

	/**
	 * Instantiates a new building.
	 * 
	 * @param buildingId
	 *            the building id
	 * @param buildingName
	 *            the building name
	 */
	public Building(int buildingId, String buildingName)
	{
		init();
		this.id = buildingId;
		this.name = buildingName;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Only name is hashed, matching equals. Two buildings with different ids but the same name
		// are equal and collide in hash sets.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// An exact class check, so subclasses such as NO_BUILDING never equal a plain Building
		// with the same name.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Building other = (Building) obj;
		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else if (!name.equals(other.name))
		{
			return false;
		}
		return true;
	}

	/**
	 * Creates a new database entry based on this object's fields.
	 * 
	 * @param user
	 *            the user object for privilege checking purposes
	 * 
	 * @return true, if successful
	 * 
	 * @see com.pelreren.jss.objects.CRUDObject#create
	 */
	@Override
	public boolean create(Account user)
	{
		return getBuildingHelper().create(this, user);
	}

	/**
	 * Gets a Building object populated with data from the database that matches this Building's id.
	 * 
	 * @param user
	 *            the user object for privilege checking purposes
	 * 
	 * @return the populated Building object
	 * 
	 * @see com.pelreren.jss.objects.CRUDObject#read
	 */
	@Override
	public CRUDObject read(Account user)
	{
		return getBuildingHelper().read(getID(), user);
	}

	/**
	 * This method updates the desired entry in the database with this object's fields.
	 * 
	 * @param user
	 *            the user object for privilege checking purposes
	 * 
	 * @return true, if successful
	 * 
	 * @see com.pelreren.jss.objects.CRUDObject#update
	 */
	@Override
	public boolean update(Account user)
	{
		return getBuildingHelper().update(this, user);
	}

	/**
	 * Deletes the entry from the database having the same id as this Building object.
	 * 
	 * @param user
	 *            the user object for privilege checking purposes
	 * 
	 * @return true, if successful
	 * 
	 * @see com.pelreren.jss.objects.CRUDObject#delete
	 */
	@Override
	public boolean delete(Account user)
	{
		return getBuildingHelper().delete(this, user);
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	@Override
	public int getID()
	{
		return id;
	}

	/**
	 * Gets the object ID.
	 * 
	 * @return the object ID
	 * 
	 * @see com.pelreren.jss.objects.CRUDObject#getObjectID
	 */
	@Override
	public int getObjectID()
	{
		// A fixed object-type number returned for every Building.
		return ObjectConstants.TYPE_BUILDING;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the id.
	 * 
	 * @param i
	 *            the new id
	 */
	@Override
	public void setID(int i)
	{
		id = i;
	}

	/**
	 * Sets the name.
	 * 
	 * @param s
	 *            the new name
	 */
	@Override
	public void setName(String s)
	{
		name = s;
	}

	public String getStreetAddress1()
	{
		return streetAddress1;
	}

	/**
	 * Sets the Street Address 1 String
	 * 
	 * @param streetAddress1
	 *            the Street Address
	 */
	public void setStreetAddress1(String streetAddress1)
	{
		this.streetAddress1 = streetAddress1;
	}

	public String getStreetAddress2()
	{
		return streetAddress2;
	}

	/**
	 * Sets the Street Address 2 String
	 * 
	 * @param streetAddress2
	 *            the Street Address
	 */
	public void setStreetAddress2(String streetAddress2)
	{
		this.streetAddress2 = streetAddress2;
	}

	public String getCity()
	{
		return city;
	}

	/**
	 * Sets the city String
	 * 
	 * @param city
	 *            the city name
	 */
	public void setCity(String city)
	{
		this.city = city;
	}

	public String getStateProvince()
	{
		return stateProvince;
	}

	/**
	 * Sets the State/Province String
	 * 
	 * @param stateProvince
	 *            the State/Province name
	 */
	public void setStateProvince(String stateProvince)
	{
		this.stateProvince = stateProvince;
	}

	public String getZipPostalCode()
	{
		return zipPostalCode;
	}

	/**
	 * Sets the zipPostalCode String
	 * 
	 * @param zipPostalCode
	 *            the postal code
	 */
	public void setZipPostalCode(String zipPostalCode)
	{
		this.zipPostalCode = zipPostalCode;
	}

	public String getCountry()
	{
		return country;
	}

	/**
	 * Sets the Country String
	 * 
	 * @param country
	 *            the country name
	 */
	public void setCountry(String country)
	{
		this.country = country;
	}

	/**
	 * Gets the object description, built with ObjectDescriptionWriter.
	 * 
	 * @param html
	 *            whether the description is written as HTML
	 * 
	 * @return the object description
	 * 
	 * @see com.pelreren.jss.objects.CRUDObject#getObjectDescription
	 * @see com.pelreren.jss.utils.ObjectDescriptionWriter
	 */
	@Override
	public String getObjectDescription(boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", id);
		description.addAttribute("Name", name, false);

		return description.toString();
	}

	/**
	 * Return a copy of this object.
	 * 
	 * @return the copy
	 * 
	 * @see com.pelreren.jss.objects.CRUDObject#getCopy
	 */
	@Override
	public Building getCopy()
	{
		Building o = null;
		try
		{
			// This is a shallow copy, so the cached buildingHelper reference is shared with the
			// copy. Returns null if cloning fails.
			o = (Building) clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			jamfLog.error("Building CloneNotSupportedException " + cnse);
		}
		return o;
	}

	/**
	 * We need to obtain references to the Spring beans in use in this class.
	 */
	private BuildingHelper getBuildingHelper()
	{
		// Fetched on first use and cached for the lifetime of this object.
		if (buildingHelper == null)
		{
			buildingHelper = SpringBridge.beans().getBuildingHelper();
		}
		return buildingHelper;
	}

	/**
	 * Sets the fields that correspond to one row in the building table.
	 * 
	 * @param fields
	 *            the list of fields to set in this object
	 * 
	 * @return the response to send to the user
	 */
	public String set_building(List<XMLObjectPair> fields)
	{
		// An empty string signals success. Any failed assignment replaces it with an error
		// message, and the loop keeps going.
		String worked = "";

		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try
			{
				// An incoming id is deliberately ignored, so this method cannot change the
				// building's ID.
				if ("id".equals(fieldName))
				{

				}
				else if ("name".equals(fieldName))
				{
					// A non-String value throws ClassCastException, which is caught and reported
					// as an assignment problem.
					setName((String) fieldValue);
				}
			}
			catch (Exception e)
			{
				worked = "Problem in assignment to building";
			}
		}
		return worked;
	}
}
