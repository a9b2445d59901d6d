/*
 * Builds the Irish region, adding movie and TV label and value pairs in no particular order and
 * relying on Region to sort each list by value.
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class Ireland extends Region
{
	public static final String COUNTRYNAME = "Ireland";
	public static final String COUNTRYCODE = "ie";
	
	public Ireland ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		this.addMovieRating(new RatingPair("12",300));
		this.addMovieRating(new RatingPair("15",350));
		this.addMovieRating(new RatingPair("16",375));
		this.addMovieRating(new RatingPair("18",400));
		// G (100) and PG (200) land before 12 (300), giving 0, 100, 200, 300, 350, 375, 400, 1000.
		this.addMovieRating(new RatingPair("G",100));
		this.addMovieRating(new RatingPair("PG",200));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		this.addTVRating(new RatingPair("YA",400));
		this.addTVRating(new RatingPair("PS",500));
		this.addTVRating(new RatingPair("MA",600));
		this.addTVRating(new RatingPair("GA",100));
		this.addTVRating(new RatingPair("Ch",200));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
	}
}
