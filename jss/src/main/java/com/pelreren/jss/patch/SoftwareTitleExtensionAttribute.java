/*
 * Holds one extension attribute script with its key, display name and acknowledged flag; only the
 * flag can change after construction. TO_KEY lets Guava collection helpers map attributes to their
 * keys. compareTo gives the sort order, and equals and hashCode compare all four fields.
 */
package com.pelreren.jss.patch;

import com.google.common.base.Function;
import com.google.common.base.Objects;

/**
 * An extension attribute script that a software title's definition asks computers to run. The
 * administrator acknowledges each one before it is used; a changed script has to be acknowledged
 * again. They sort by display name, ignoring case, then by key.
 */
public class SoftwareTitleExtensionAttribute implements Comparable<SoftwareTitleExtensionAttribute>
{
	private final String key;
	private final String displayName;
	private final String scriptContents;
	private boolean acknowledged;

	/**
	 * A Guava Function from an attribute to its key, for use with helpers such as Lists.transform.
	 */
	public static final Function<SoftwareTitleExtensionAttribute, String> TO_KEY = new Function<SoftwareTitleExtensionAttribute, String>()
	{
		@Override
		public String apply(SoftwareTitleExtensionAttribute input)
		{
			return input.getKey();
		}
	};

	public SoftwareTitleExtensionAttribute(String key, String displayName, String scriptContents, boolean acknowledged)
	{
		this.key = key;
		this.displayName = displayName;
		this.scriptContents = scriptContents;
		this.acknowledged = acknowledged;
	}

	public String getKey()
	{
		return key;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getScriptContents()
	{
		return scriptContents;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public void setAcknowledged(boolean acknowledged)
	{
		this.acknowledged = acknowledged;
	}

	@Override
	public int compareTo(SoftwareTitleExtensionAttribute other)
	{
		// String.valueOf turns a null name into "null", so null fields compare instead of
		// throwing. For example, "alpha" sorts before "Beta" because case is ignored, while "Foo"
		// and "foo" tie and fall through to the key.
		int byName = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(displayName), String.valueOf(other.displayName));
		// The key tiebreak uses String's natural, case-sensitive order.
		return byName != 0 ? byName : String.valueOf(key).compareTo(String.valueOf(other.key));
	}

	@Override
	public int hashCode()
	{
		// acknowledged is part of both the hash and equals. Calling setAcknowledged on an instance
		// held in a hash-based set, or used as a map key, therefore changes its hash.
		return Objects.hashCode(key, displayName, scriptContents, acknowledged);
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
		SoftwareTitleExtensionAttribute other = (SoftwareTitleExtensionAttribute) obj;
		return Objects.equal(key, other.key) && Objects.equal(displayName, other.displayName)
				&& Objects.equal(scriptContents, other.scriptContents) && acknowledged == other.acknowledged;
	}

	@Override
	public String toString()
	{
		// The script text is left out of the string form.
		return "SoftwareTitleExtensionAttribute [key=" + key + ", displayName=" + displayName + ", acknowledged=" + acknowledged + "]";
	}
}
