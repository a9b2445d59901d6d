package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class UnitedStates extends Region
{
	public static final String COUNTRYNAME = "United States";
	public static final String COUNTRYCODE = "us";
	
	public UnitedStates ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		this.addMovieRating(new RatingPair("G",100));
		// Insertion by value yields G, PG, PG-13, R, NC-17 at 100 to 500.
		this.addMovieRating(new RatingPair("NC-17",500));
		this.addMovieRating(new RatingPair("PG-13",300));
		this.addMovieRating(new RatingPair("PG",200));
		this.addMovieRating(new RatingPair("R",400));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		// Sorted result is TV-Y, TV-Y7, TV-G, TV-PG, TV-14, TV-MA at 100 to 600.
		this.addTVRating(new RatingPair("TV-Y",100));
		this.addTVRating(new RatingPair("TV-14",500));
		this.addTVRating(new RatingPair("TV-G",300));
		this.addTVRating(new RatingPair("TV-Y7",200));
		this.addTVRating(new RatingPair("TV-PG",400));
		this.addTVRating(new RatingPair("TV-MA",600));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
	}
}
