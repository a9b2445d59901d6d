package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class UnitedKingdom extends Region
{
	public static final String COUNTRYNAME = "United Kingdom";
	public static final String COUNTRYCODE = "gb";
	
	public UnitedKingdom ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		// Sorts to U 100, Uc 150, PG 200, 12 300, 12A 325, 15 350, 18 400.
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		this.addMovieRating(new RatingPair("12",300));
		this.addMovieRating(new RatingPair("12A",325));
		this.addMovieRating(new RatingPair("15",350));
		this.addMovieRating(new RatingPair("18",400));
		this.addMovieRating(new RatingPair("PG",200));
		this.addMovieRating(new RatingPair("U",100));
		this.addMovieRating(new RatingPair("Uc",150));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		// Only a single graded TV level exists here.
		this.addTVRating(new RatingPair("CAUTION",500));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
	}
}
