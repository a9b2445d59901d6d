/*
 * A list of sites that looks sites up and tests membership by ID rather than by equals, so two
 * distinct Site objects with the same ID count as the same site.
 */
package com.pelreren.jss.objects.site;

import java.util.ArrayList;

public class Sites extends ArrayList< Site > {
	private static final long serialVersionUID = 3146605846874748520L;
	
	public Sites() {
	
	}
	public Sites( Site site ) {
		this.add(site);
	}
	public Sites( Sites sites) {
		super(sites);
	}

	public Site getSiteById( int id ) {
		for( Site site : this ) {
			if( site.getID() == id ) {
				return site;
			}
		}
		return null;
	}
	
	public boolean containsSite( Site site ) {
		return containsSite( site.getID() );
	}
	
	public boolean containsSite( int id ) {
		for( Site site : this ) {
			if( site.getID() == id ) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsAtLeastOneSite( Sites sites ) {
		for( Site site : this ) {
			for( Site targetSite : sites ) {
				if( site.getID() == targetSite.getID() ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the first site in list order, or Site.NO_SITE when the list is empty, never null.
	 */
	public Site getSingleSite() {
		if( isEmpty() ) {
			return Site.NO_SITE;
		}
		return iterator().next();
	}
}
