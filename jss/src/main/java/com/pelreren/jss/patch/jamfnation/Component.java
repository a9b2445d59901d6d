/*
 * A Jackson data holder for one component of a patch definition. It is filled through setters from
 * the service's JSON, and keys it does not know are ignored. hashCode and equals use name, version
 * and criteria.
 */
package com.pelreren.jss.patch.jamfnation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of software a patch installs, in a given version, with the criteria that find it on a
 * computer. Equality leaves out the database id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Component
{
	/**
	 * Zero until setId is called; equals and hashCode do not read it.
	 */
	private int id;
	private String name;
	private String version;
	/**
	 * Starts as an empty list, so a component whose JSON has no criteria still returns a list.
	 * setCriteria replaces it, and getCriteria then returns whatever was set, null included.
	 */
	private List<Criteria> criteria = new ArrayList<Criteria>();

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public List<Criteria> getCriteria()
	{
		return criteria;
	}

	public void setCriteria(List<Criteria> criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name, version, criteria);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		Component other = (Component) obj;
		// List equality is order-sensitive, so the same criteria in a different order make two
		// components unequal.
		return Objects.equal(name, other.name) && Objects.equal(version, other.version) && Objects.equal(criteria, other.criteria);
	}

	@Override
	public String toString()
	{
		return "Component [name=" + name + ", version=" + version + ", criteria=" + criteria + "]";
	}
}
