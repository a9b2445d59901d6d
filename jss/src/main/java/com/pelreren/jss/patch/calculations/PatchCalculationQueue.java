package com.pelreren.jss.patch.calculations;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.joda.time.Instant;

/**
 * One row of patch_calculation_queue: a request to recalculate an object, identified by type, id
 * and the time it was entered.
 */
public class PatchCalculationQueue
{

	private int objectType;             // the type of object for what needs updating

	private int objectId;               // the ID of the object that needs updating

	private boolean fullCalculationRequired;        // whether or not full calculation is required

	private Instant dateEnteredEpoch;       // the time the calc was requested


	/**
	 * This is the main constructor
	 * @param objectType the type of the object that needs updating
	 * @param objectId the ID of the object that needs updating
	 * @param fullCalculationRequired true if a full recalculation is required
	 * @param dateEnteredEpoch the time the calc was requested
	 */
	public PatchCalculationQueue(int objectType, int objectId, boolean fullCalculationRequired, Instant dateEnteredEpoch)
	{
		this.objectType = objectType;
		this.objectId = objectId;
		this.fullCalculationRequired = fullCalculationRequired;
		this.dateEnteredEpoch = dateEnteredEpoch;
	}

	/**
	 * This will convert a ResultSet row to this object
	 * @param rs
	 * @throws SQLException
	 */
	public PatchCalculationQueue(ResultSet rs) throws SQLException
	{
		// Column names must match the table written by the helper's insert; the epoch column holds
		// milliseconds.
		this.objectType = rs.getInt("object_type");
		this.objectId = rs.getInt("object_id");
		this.fullCalculationRequired = rs.getBoolean("full_recalculation_required");
		this.dateEnteredEpoch = new Instant(rs.getLong("date_entered_epoch"));
	}


	/**
	 * @return Returns the object type
	 */
	public int getObjectType()
	{
		return objectType;
	}

	/**
	 * @param objectType sets objectType
	 */
	public void setObjectType(int objectType)
	{
		this.objectType = objectType;
	}

	/**
	 * @return Returns the objectId
	 */
	public int getObjectId()
	{
		return objectId;
	}

	/**
	 * @param objectId the objectId
	 */
	public void setObjectId(int objectId)
	{
		this.objectId = objectId;
	}

	/**
	 * @return Returns the time the calc was requested
	 */
	public Instant getDateEnteredEpoch()
	{
		return dateEnteredEpoch;
	}

	/**
	 * @param dateEnteredEpoch sets dateEnteredEpoch
	 */
	public void setDateEnteredEpoch(Instant dateEnteredEpoch)
	{
		this.dateEnteredEpoch = dateEnteredEpoch;
	}

	/**
	 * @return Returns true if a full recalculation is required
	 */
	public boolean isFullCalculationRequired()
	{
		return fullCalculationRequired;
	}

	/**
	 * @param fullCalculationRequired set fullCalculationRequired
	 */
	public void setFullCalculationRequired(boolean fullCalculationRequired)
	{
		this.fullCalculationRequired = fullCalculationRequired;
	}

	@Override
	public String toString()
	{
		String s = "";

		s += "Object Type = " + this.objectType + ", ";
		s += "Object ID = " + this.objectId + ", ";
		s += "Date Entered = " + this.dateEnteredEpoch.getMillis() + ", ";
		s += "Full Recalc Required = " + this.fullCalculationRequired;

		return s;
	}

	/**
	 * Equality ignores the entry time and the full flag, so two pending rows for the same object
	 * count as equal in a set.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PatchCalculationQueue that = (PatchCalculationQueue) o;

		// Only the object type and id are compared
		if (objectType != that.objectType) return false;

		if (objectId != that.objectId) return false;

		return true;
	}

	/**
	 * Hashes the object type and id, the fields that equals compares.
	 */
	@Override
	public int hashCode()
	{
		int result = objectType;
		result = 31 * result + objectId;
		return result;
	}
}
