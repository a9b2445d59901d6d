/*
 * Holds one rating as a display label and a numeric value; Region compares entries through these
 * overloaded equals methods rather than equals(Object).
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class RatingPair
{
	private String label;
	private int value;
	
	public RatingPair (String label, int value)
	{
		this.label = label;
		this.value = value;
	}
	
	public boolean equals (RatingPair p)
	{
		return p.getLabel().equals(this.getLabel())&& p.getValue() == this.getValue();
	}
	
	public boolean equals (Integer p)
	{
		return p.intValue() == this.getValue();
	}
	
	/**
	 * Case-insensitive label match; a null argument throws NullPointerException.
	 */
	public boolean equals (String p)
	{
		return p.toLowerCase().equals(this.getLabel().toLowerCase());
	}
	
	public String getLabel()
	{
		return this.label;
	}
	
	public int getValue()
	{
		return this.value;
	}
	
	@Override
	public String toString ()
	{
		return "{"+this.label+", "+this.value+"}";
	}
}
