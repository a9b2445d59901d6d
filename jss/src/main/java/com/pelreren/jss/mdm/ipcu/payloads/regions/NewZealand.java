/*
 * Builds the New Zealand region; its movie entries are added out of order and sorted by
 * addMovieRating into 0, 100, 200, 300, 325, 350, 375, 400, 500, 600, 1000.
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class NewZealand extends Region
{
	public static final String COUNTRYNAME = "New Zealand";
	public static final String COUNTRYCODE = "nz";
	
	public NewZealand ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		this.addMovieRating(new RatingPair("G",100));
		this.addMovieRating(new RatingPair("M",300));
		this.addMovieRating(new RatingPair("PG",200));
		this.addMovieRating(new RatingPair("R",500));
		this.addMovieRating(new RatingPair("R13",325));
		this.addMovieRating(new RatingPair("R15",350));
		this.addMovieRating(new RatingPair("R16",375));
		this.addMovieRating(new RatingPair("R18",400));
		this.addMovieRating(new RatingPair("RP16",600));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		// The TV scale has no entry at 100 or 300, so getTvLabelForValue returns UNKNOWN for those
		// values and getTvRatingsForRegion offers only 0, 200, 400, 600 and 1000.
		this.addTVRating(new RatingPair("G",200));
		this.addTVRating(new RatingPair("PGR",400));
		this.addTVRating(new RatingPair("AO",600));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
	}
}
