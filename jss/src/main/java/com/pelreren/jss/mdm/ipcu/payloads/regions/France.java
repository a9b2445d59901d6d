/*
 * Builds the French region, whose movie and TV scales share the same four labels at 100, 200, 500
 * and 600 between the 0 and 1000 entries, so a value maps to the same label on either scale.
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class France extends Region
{
	public static final String COUNTRYNAME = "France";
	public static final String COUNTRYCODE = "fr";
	
	public France ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		this.addMovieRating(new RatingPair("-10",100));
		this.addMovieRating(new RatingPair("-12",200));
		this.addMovieRating(new RatingPair("-16",500));
		this.addMovieRating(new RatingPair("-18",600));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		this.addTVRating(new RatingPair("-10",100));
		this.addTVRating(new RatingPair("-12",200));
		this.addTVRating(new RatingPair("-16",500));
		this.addTVRating(new RatingPair("-18",600));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
	}
}
