/*
 * Pairs each top navigation tab with the short code used as its navigation parameter, and turns a
 * code back into its tab.
 */
package com.pelreren.jss.frontend;

public enum TopNavigationTab {
	Computer("c"),
	MobileDevice("m"),
	User("u"),
	Settings("s"),
	Unknown("");


	private String navParameter;

	private TopNavigationTab( String navParameter ) {
		this.navParameter = navParameter;
	}

	public String getNavParameter() {
		return navParameter;
	}

	/**
	 * Scans values in order. A null or unmatched code returns Unknown, and an empty string matches
	 * Unknown's own code.
	 */
	public static TopNavigationTab fromValue( String value ) {
		for( TopNavigationTab tab : TopNavigationTab.values() ) {
			if( tab.navParameter.equals( value ) ) {
				return tab;
			}
		}

		return Unknown;
	}
}
