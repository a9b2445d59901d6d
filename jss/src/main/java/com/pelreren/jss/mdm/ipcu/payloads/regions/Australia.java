/*
 * Builds the Australian region by passing its name and code to Region, then filling the movie and
 * TV scales with label and value pairs that run from 0 to 1000; the app scale comes from Region
 * itself.
 */
package com.pelreren.jss.mdm.ipcu.payloads.regions;

public class Australia extends Region
{
	public static final String COUNTRYNAME = "Australia";
	public static final String COUNTRYCODE = "au";
	
	public Australia ()
	{
		super(COUNTRYNAME, COUNTRYCODE);
		
		this.addMovieRating(new RatingPair("Don't Allow Movies",0));
		this.addMovieRating(new RatingPair("G",100));
		this.addMovieRating(new RatingPair("PG",200));
		this.addMovieRating(new RatingPair("M",350));
		this.addMovieRating(new RatingPair("MA15+",375));
		this.addMovieRating(new RatingPair("R18+",400));
		this.addMovieRating(new RatingPair("Allow All Movies",1000));
		
		this.addTVRating(new RatingPair("Don't Allow TV Shows",0));
		this.addTVRating(new RatingPair("C",200));
		this.addTVRating(new RatingPair("G",300));
		this.addTVRating(new RatingPair("M",500));
		this.addTVRating(new RatingPair("AV15+",575));
		this.addTVRating(new RatingPair("Allow All TV Shows",1000));
		// Added out of order: addTVRating places MA15+ (550) before AV15+ (575), so the TV list
		// ends 500, 550, 575, 1000.
		this.addTVRating(new RatingPair("MA15+",550));
		this.addTVRating(new RatingPair("P",100));
		this.addTVRating(new RatingPair("PG",400));
	}
}
