/*
 * Holds one country's TV, movie and app rating scales and turns them into select options for the
 * frontend. Each scale is a list of RatingPair kept in ascending value order by its add method, so
 * subclasses may add entries in any order. Lookups go from value to label and from
 * case-insensitive label to value. The static side maps country codes to subclasses, filled lazily
 * by getCountries or getInstance, and builds a fresh instance per request by reflection.
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

import com.pelreren.jss.frontend.InputField.SelectOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Region
{
	/**
	 * Country code to subclass; null until initRegionsMap runs.
	 */
	public static Map<String,Class<?>> REGIONS = null;
	
	private String name;
	private String value;
	private List<RatingPair> tvRatings;
	private List<RatingPair> movieRatings;
	private List<RatingPair> appRatings;
	
	// disallow default constructor
	private Region ()
	{}
	
	/**
	 * Sets the display name and country code, then seeds the app scale with six fixed entries
	 * before the subclass constructor adds its movie and TV entries.
	 */
	public Region (String name, String value)
	{
		this.name = name;
		this.value = value;
		this.tvRatings = new ArrayList<RatingPair>();
		this.movieRatings = new ArrayList<RatingPair>();
		this.appRatings = new ArrayList<RatingPair>();
		
		this.addAppRating(new RatingPair("Don't Allow Apps",0));
		this.addAppRating(new RatingPair("4+",100));
		this.addAppRating(new RatingPair("9+",200));
		this.addAppRating(new RatingPair("12+",300));
		this.addAppRating(new RatingPair("17+",600));
		this.addAppRating(new RatingPair("Allow All Apps",1000));
	}
	
	public void addTVRating (RatingPair p)
	{
		// Inserts before the first entry with a strictly greater value, so the list stays sorted
		// and a duplicate value goes after existing ones; adding 550 to 0, 500, 575, 1000 yields
		// 0, 500, 550, 575, 1000.
		for (int i = 0; i < this.tvRatings.size(); i++)
			if (this.tvRatings.get(i).getValue() > p.getValue())
			{
				this.tvRatings.add(i, p);
				return;
			}
		
		this.tvRatings.add(p);
	}
	public void addMovieRating (RatingPair p)
	{
		for (int i = 0; i < this.movieRatings.size(); i++)
			if (this.movieRatings.get(i).getValue() > p.getValue())
			{
				this.movieRatings.add(i, p);
				return;
			}
		
		this.movieRatings.add(p);
	}
	public void addAppRating (RatingPair p)
	{
		for (int i = 0; i < this.appRatings.size(); i++)
			if (this.appRatings.get(i).getValue() > p.getValue())
			{
				this.appRatings.add(i, p);
				return;
			}
		
		this.appRatings.add(p);
	}
	
	public String getTvLabelForValue (int value)
	{
		for (RatingPair pair : this.tvRatings)
		{
			// With an int argument Java picks equals(Integer), so this matches on value only; the
			// first match wins and UNKNOWN is returned when none does.
			if (pair.equals(value))
				return pair.getLabel();
		}
		
		return "UNKNOWN";
	}
	
	public String getMovieLabelForValue (int value)
	{
		for (RatingPair pair : this.movieRatings)
		{
			if (pair.equals(value))
				return pair.getLabel();
		}
		
		return "UNKNOWN";
	}
	
	public String getAppLabelForValue (int value)
	{
		for (RatingPair pair : this.appRatings)
		{
			if (pair.equals(value))
				return pair.getLabel();
		}
		
		return "UNKNOWN";
	}
	
	public int getTvValueForLabel (String label)
	{
		for (RatingPair pair : this.tvRatings)
		{
			// Resolves to equals(String), a case-insensitive label match; -1 means no label
			// matched.
			if (pair.equals(label))
				return pair.getValue();
		}
		
		return -1;
	}
	
	public int getMovieValueForLabel (String label)
	{
		for (RatingPair pair : this.movieRatings)
		{
			if (pair.equals(label))
				return pair.getValue();
		}
		
		return -1;
	}
	
	public int getAppValueForLabel (String label)
	{
		for (RatingPair pair : this.appRatings)
		{
			if (pair.equals(label))
				return pair.getValue();
		}
		
		return -1;
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this region's scale.
	 */
	public List<RatingPair> getTvRatings ()
	{
		return this.tvRatings;
	}
	
	public List<RatingPair> getMovieRatings ()
	{
		return this.movieRatings;
	}
	
	public List<RatingPair> getAppRatings ()
	{
		return this.appRatings;
	}
	
	@Override
	public String toString ()
	{
		return this.name;
	}
	
	public String getCountryCode ()
	{
		return this.value;
	}
	
	/**
	 * Regions are equal when their country codes match; collections call equals(Object), not this
	 * overload.
	 */
	public boolean equals (Region r)
	{
		return r.getCountryCode().equals(this.getCountryCode());
	}
	
	public static Set<String> getCountries ()
	{
		if (Region.REGIONS == null)
		{
			Region.initRegionsMap();
		}
		
		return Region.REGIONS.keySet();
	}
	
	public static Region getInstance (String countryString)
	{
		if (Region.REGIONS == null)
			Region.initRegionsMap();
		
		// Unknown codes yield null here, and so does any exception from newInstance; each
		// successful call builds a new object.
		Class<?> myClass = Region.REGIONS.get(countryString);
		
		if (myClass != null)
		{
			try
			{
				return (Region)myClass.newInstance();
			}
			catch (Exception e)
			{
				return null;
			}
		}
		
		return null;
	}
	
	private static void initRegionsMap ()
	{
		Region.REGIONS = new HashMap<String,Class<?>>();
		Region.REGIONS.put(Australia.COUNTRYCODE, Australia.class);
		Region.REGIONS.put(Canada.COUNTRYCODE, Canada.class);
		Region.REGIONS.put(France.COUNTRYCODE, France.class);
		Region.REGIONS.put(Germany.COUNTRYCODE, Germany.class);
		Region.REGIONS.put(Ireland.COUNTRYCODE, Ireland.class);
		Region.REGIONS.put(Japan.COUNTRYCODE, Japan.class);
		Region.REGIONS.put(NewZealand.COUNTRYCODE, NewZealand.class);
		Region.REGIONS.put(UnitedKingdom.COUNTRYCODE, UnitedKingdom.class);
		Region.REGIONS.put(UnitedStates.COUNTRYCODE, UnitedStates.class);
	}
	
	public static SelectOptions getTvRatingsForRegion (String regionCode)
	{
		SelectOptions options = new SelectOptions();
		// regionCode must be a key of REGIONS; otherwise getInstance returns null and the loop
		// throws NullPointerException.
		Region r = Region.getInstance(regionCode);
		for (RatingPair p : r.getTvRatings())
		{
			options.addOption(p.getValue(), p.getLabel());
		}
		
		return options;
	}
	
	public static SelectOptions getMovieRatingsForRegion (String regionCode)
	{
		SelectOptions options = new SelectOptions();
		Region r = Region.getInstance(regionCode);
		for (RatingPair p : r.getMovieRatings())
		{
			options.addOption(p.getValue(), p.getLabel());
		}
		
		return options;
	}
	
	public static SelectOptions getAppRatingsForRegion (String regionCode)
	{
		SelectOptions options = new SelectOptions();
		Region r = Region.getInstance(regionCode);
		for (RatingPair p : r.getAppRatings())
		{
			options.addOption(p.getValue(), p.getLabel());
		}
		
		return options;
	}
	
	public static SelectOptions getRegions ()
	{
		SelectOptions options = new SelectOptions();
		Region r;
		// Options use the country code as value and the region name as label, in HashMap key
		// order.
		for (String c : Region.getCountries())
		{
			r = Region.getInstance(c);
			options.addOption(c, r.toString());
		}
		
		return options;
	}
}
