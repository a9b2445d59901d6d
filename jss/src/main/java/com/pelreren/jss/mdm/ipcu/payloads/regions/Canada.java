/*
 * Builds the Canadian region: its name and code go to Region, then movie and TV ratings are added
 * as label and value pairs that Region keeps sorted by value.
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class Canada extends Region
{
	public static final String COUNTRYNAME = "Canada";
	public static final String COUNTRYCODE = "ca";
	
	public Canada ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		this.addMovieRating(new RatingPair("G",100));
		this.addMovieRating(new RatingPair("14A",325));
		this.addMovieRating(new RatingPair("18A",400));
		// PG (200) is inserted ahead of 14A (325), so the movie list reads 0, 100, 200, 325, 400,
		// 500, 1000.
		this.addMovieRating(new RatingPair("PG",200));
		this.addMovieRating(new RatingPair("R",500));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		this.addTVRating(new RatingPair("C",100));
		this.addTVRating(new RatingPair("G",300));
		this.addTVRating(new RatingPair("PG",400));
		this.addTVRating(new RatingPair("C8",200));
		this.addTVRating(new RatingPair("14+",500));
		this.addTVRating(new RatingPair("18+",600));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
	}
}
