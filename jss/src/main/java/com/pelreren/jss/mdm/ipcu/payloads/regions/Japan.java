/*
 * Builds the Japanese region with four graded movie ratings between the endpoints, while the TV
 * scale has only three entries at 0, 500 and 1000, so any other TV value looks up as UNKNOWN.
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class Japan extends Region
{
	public static final String COUNTRYNAME = "Japan";
	public static final String COUNTRYCODE = "jp";
	
	public Japan ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		this.addMovieRating(new RatingPair("G",100));
		this.addMovieRating(new RatingPair("PG-12",200));
		this.addMovieRating(new RatingPair("R-15",300));
		this.addMovieRating(new RatingPair("R-18",400));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		this.addTVRating(new RatingPair("EXPLICIT_ALLOWED",500));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
	}
}
