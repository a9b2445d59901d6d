package com.pelreren.jss.patch.jamfnation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Function;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of criteria that must hold for a patch to apply; criteria of type software title name
 * other titles the patch depends on. Equality leaves out the database ids.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dependency
{
	private int id;
	/**
	 * A database grouping id that, like id, is left out of equality.
	 */
	private int criteriaGroupId;
	/**
	 * Starts empty, so when the JSON has no criteria, getSoftwareTitleCriteria returns an empty
	 * list instead of failing.
	 */
	private List<Criteria> criteria = new ArrayList<Criteria>();

	public static final Function<Dependency, List<Criteria>> TO_CRITERIA_LIST = new Function<Dependency, List<Criteria>>()
	{
		@Override
		public List<Criteria> apply(Dependency input)
		{
			return input.getCriteria();
		}
	};

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getCriteriaGroupId()
	{
		return criteriaGroupId;
	}

	public void setCriteriaGroupId(int criteriaGroupId)
	{
		this.criteriaGroupId = criteriaGroupId;
	}

	public List<Criteria> getCriteria()
	{
		return criteria;
	}

	public void setCriteria(List<Criteria> criteria)
	{
		this.criteria = criteria;
	}

	/**
	 * @return The ids (criteria names) of the software titles this dependency tests for.
	 */
	@JsonIgnore
	public List<String> getSoftwareTitleCriteria()
	{
		// Results follow the order of the criteria list, and duplicates are kept.
		List<String> softwareTitleIds = new ArrayList<String>();
		for (Criteria c : criteria)
		{
			if (Criteria.ON_SOFTWARE_TITLE.apply(c))
			{
				softwareTitleIds.add(c.getName());
			}
		}
		return softwareTitleIds;
	}

	@Override
	public int hashCode()
	{
		// Only criteria are hashed, matching equals, so two dependencies in different groups with
		// the same criteria are equal.
		return Objects.hashCode(criteria);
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
		return Objects.equal(criteria, ((Dependency) obj).criteria);
	}

	@Override
	public String toString()
	{
		return "Dependency [criteria=" + criteria + "]";
	}
}
