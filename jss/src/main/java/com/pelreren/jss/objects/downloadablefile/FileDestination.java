/*
 * Maps the destinations Both, JDS and Cloud to the integer codes 0, 1 and 2, and back again
 * through a static lookup map built from every constant.
 */
package com.pelreren.jss.objects.downloadablefile;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

enum FileDestination {
	Both (0), JDS (1), Cloud (2);
	
	/**
	 * Initialized after the constants, because enum constants come first in static initialization,
	 * so getLookupMap sees all three with their values.
	 */
	private static final Map<Integer,FileDestination> lookup = getLookupMap();
	
	private Integer value;
	
	private static Map<Integer, FileDestination> getLookupMap(){
	    Map<Integer, FileDestination> createLookup = new HashMap<Integer,FileDestination>(); 
		  
		for (FileDestination enumVal : EnumSet.allOf(FileDestination.class)) {
	        createLookup.put(enumVal.getValue(), enumVal);
		}
		return createLookup;
	}
	
	FileDestination(Integer value) {
		this.value = value;
	}

	public static Set<Integer> getValues(){
		return lookup.keySet();
	}
	
	public static Collection<FileDestination> getTypes(){
		return lookup.values();
	}
	
	public Integer getValue(){
		return this.value;
	}
	
	/**
	 * Returns null for an integer that has no constant, such as 3, and for null.
	 */
	static public FileDestination fromValue(Integer value){
		return lookup.get(value);
	}
	
	@Override
	public String toString() {
		return name();
	}

}
