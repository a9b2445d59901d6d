/*
 * Keeps, per object type, a set of object IDs, plus a list of types that match any ID. A type must
 * be registered with addObjectType before addObject stores anything for it; containsObject then
 * checks an ID of -1, always-true types and the stored sets, in that order.
 */
package com.pelreren.jss.objects.site;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SiteObjects {
	private HashMap<Integer, Set<Integer>> allSiteObjects = new HashMap<Integer, Set<Integer>>();
	private List<Integer> alwaysTrueIDs = new LinkedList<Integer>();
	
	public SiteObjects() {
		
	}
	
	public SiteObjects(int... objectTypes) {
		this();
		for( Integer objectTypeValue : objectTypes )
			addObjectType( objectTypeValue );
	}
	
	/**
	 * All types passed in one call share a single new set, so an ID added under one shows under
	 * all of them; registering a type again replaces its set and drops its IDs.
	 */
	public void addObjectType( int... objectTypes ) {
		Set<Integer> idList = new HashSet<Integer>();
		for( int i : objectTypes )
			allSiteObjects.put( i, idList );
	}
	
	public void addAlwaysTrueType( int... objectTypes ) {
		for( int i : objectTypes )
			alwaysTrueIDs.add( Integer.valueOf( i ) );
	}
	
	public void addObject( int objectType, int objectID ) {
		Set<Integer> ids = allSiteObjects.get( objectType );
		if( ids != null )
			ids.add( objectID );
	}
	
	public boolean containsObject( int objectID, int objectType ) {
		if( objectID == -1 ) {
			return true;
		}
		
		if( this.alwaysContainsObject( objectType ) ) {
			return true;
		}
		
		return allSiteObjects.get( objectType ) != null && 
			allSiteObjects.get( objectType ).contains( objectID );
	}
	
	public boolean alwaysContainsObject( int objectType ) {
		return alwaysTrueIDs.contains( objectType );
	}

	public List<Integer> getIDsForType( int objectType ) {
		List<Integer> output = new LinkedList<Integer>();
		if( allSiteObjects.get( objectType ) != null ) {
			output.addAll( allSiteObjects.get( Integer.valueOf( objectType ) ) );
		}
		return output;
	}
}
