package com.pelreren.jss.patch.jamfnation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.pelreren.jss.patch.CriteriaType;

/**
 * One criterion of a patch definition (a requirement, capability, component or dependency test):
 * the field it looks at, the operator and value, its type, and whether it is joined to the
 * previous criterion with "and" (otherwise "or"). Equality leaves out the database id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Criteria
{
	private int id;
	private String name;
	private String operator;
	private String value;
	private CriteriaType type;
	private boolean and;

	/**
	 * Keeps the criteria that test for another software title.
	 */
	public static final Predicate<Criteria> ON_SOFTWARE_TITLE = new Predicate<Criteria>()
	{
		@Override
		public boolean apply(Criteria input)
		{
			// A null input throws, and a criterion with no type never matches.
			return input.getType() == CriteriaType.SOFTWARE_TITLE;
		}
	};

	public static final Function<Criteria, String> TO_NAME = new Function<Criteria, String>()
	{
		@Override
		public String apply(Criteria input)
		{
			// For a software title criterion the name is the title id, which is how
			// Dependency.getSoftwareTitleCriteria reads it.
			return input.getName();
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getOperator()
	{
		return operator;
	}

	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public CriteriaType getType()
	{
		return type;
	}

	public void setType(CriteriaType type)
	{
		this.type = type;
	}

	public boolean getAnd()
	{
		return and;
	}

	public void setAnd(boolean and)
	{
		this.and = and;
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so a copy whose id was set when saved still hashes and
		// compares the same as a freshly parsed copy.
		return Objects.hashCode(name, operator, value, type, and);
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
		Criteria other = (Criteria) obj;
		// type is an enum, so == compares it, and two null types match.
		return Objects.equal(name, other.name) && Objects.equal(operator, other.operator)
				&& Objects.equal(value, other.value) && type == other.type && and == other.and;
	}

	@Override
	public String toString()
	{
		return "Criteria [name=" + name + ", operator=" + operator + ", value=" + value + ", type=" + type + ", and=" + and + "]";
	}
}
