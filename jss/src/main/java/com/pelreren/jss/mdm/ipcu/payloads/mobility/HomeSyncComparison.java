/*
 * Represents one home-sync exclusion rule as a DefaultData entry with two keys: "comparison",
 * holding the enum's short value text, and "value", holding the path or pattern. Instances are
 * built from a comparator and path, from another DefaultData, or from an XML node through
 * DefaultData, and only those two keys are copied. getComparison maps the stored text back to a
 * constant ignoring case, and isValid requires both keys to be non-null.
 */
package com.pelreren.jss.mdm.ipcu.payloads.mobility;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Node;

public class HomeSyncComparison extends DefaultData {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The short value is what gets stored; the readable label is what toString returns.
	 */
	public enum HomeSyncComparitor {
		STARTSWITH( "startsWith", "Starts With" ), ENDSWITH( "endsWith", "Ends With" ), CONTAINS( "contains", "Name Contains" ), IS( "is", "Name Is" ), FULLPATH( "fullPath",
				"Full Path" ), PARTIALPATH( "partialPath", "Partial Path" ), REGEX( "regex", "Regex" ), REGEXPATH( "regexPath", "Regex Path" );

		private String	value;
		private String	readable;

		private HomeSyncComparitor(String value, String readable) {
			this.value = value;
			this.readable = readable;
		}

		public String toString() {
			return this.readable;
		}

		public String toValue() {
			return this.value;
		}
	}

	public HomeSyncComparison(HomeSyncComparitor comp, String path) {
		this.put( "comparison", comp.toValue() );
		this.put( "value", path );
	}

	public HomeSyncComparison(DefaultData data) {
		this.put( "comparison", data.get( "comparison" ) );
		this.put( "value", data.get( "value" ) );
	}

	/**
	 * Parses the node into DefaultData first, then keeps only "comparison" and "value".
	 */
	public HomeSyncComparison(Node node) {
		this( new DefaultData( node ) );
	}

	/**
	 * Matches ignoring case, so "FULLPATH" maps to FULLPATH, while text matching no constant, such
	 * as "full", returns null.
	 */
	public HomeSyncComparitor getComparison() {
		String comparison = (String) this.get( "comparison" );
		for( HomeSyncComparitor compt : HomeSyncComparitor.values() ) {
			if( comparison.toLowerCase().equals( compt.toValue().toLowerCase() ) ) {
				return compt;
			}
		}
		return null;
	}

	public static HomeSyncComparitor getComparison(String match) {
		for( HomeSyncComparitor compt : HomeSyncComparitor.values() ) {
			if( match.toLowerCase().equals( compt.toValue().toLowerCase() ) ) {
				return compt;
			}
		}
		return null;
	}

	public void setComparison(HomeSyncComparitor comparison) {
		this.put( "comparison", comparison.toValue() );
	}

	public String getValue() {
		return (String) this.get( "value" );
	}

	public void setValue(String value) {
		this.put( "value", value );
	}

	public boolean isValid() {
		return this.get( "value" ) != null && this.get( "comparison" ) != null;
	}

	/**
	 * Shows the readable label, e.g. "(Full Path,~/Library)" for FULLPATH with ~/Library.
	 */
	public String toString() {
		return "(" + this.getComparison() + "," + this.getValue() + ")";
	}
}
