/*
 * Builds the German region with identical movie and TV scales, added already in ascending value
 * order, so each list keeps its insertion order.
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class Germany extends Region
{
	public static final String COUNTRYNAME = "Germany";
	public static final String COUNTRYCODE = "de";
	
	public Germany ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		// At 75 this entry sits between the 0 entry and 100, so getMovieLabelForValue(75) finds it
		// and a lookup of 50 returns UNKNOWN.
		this.addMovieRating(new RatingPair("ab 0 Jahren",75));
		this.addMovieRating(new RatingPair("ab 6 Jahren",100));
		this.addMovieRating(new RatingPair("ab 12 Jahren",200));
		this.addMovieRating(new RatingPair("ab 16 Jahren",500));
		this.addMovieRating(new RatingPair("ab 18 Jahren",600));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		this.addTVRating(new RatingPair("ab 0 Jahren",75));
		this.addTVRating(new RatingPair("ab 6 Jahren",100));
		this.addTVRating(new RatingPair("ab 12 Jahren",200));
		this.addTVRating(new RatingPair("ab 16 Jahren",500));
		this.addTVRating(new RatingPair("ab 18 Jahren",600));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
	}
}
