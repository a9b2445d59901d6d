package com.pelreren.jss.core.objects.patch;

/**
 * Patch versions.
 */

public class PatchVersion implements Comparable<PatchVersion> {

	/**
	 * PatchVersion constant to indicate an unknown version.
	 */
	public static final String UNKNOWN_VERSION = "UNKNOWN_VERSION";
	
	private int id;
	private String version;
	private int onVersion;


	/**
	 * A null version is stored as UNKNOWN_VERSION, so getVersion never returns null for objects
	 * built here.
	 */
	public PatchVersion(final int id, final String version, final int onVersion) {
		this.id = id;
		this.onVersion = onVersion;
		if (version != null) {
			this.version = version;
		} else {
			this.version = UNKNOWN_VERSION;
		}
	}
	
	/**
	 * Fields keep Java defaults: id 0, onVersion 0 and version null.
	 */
	public PatchVersion() {

	}
	

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(final int id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @return the onVersion
	 */
	public int getOnVersion(){
		return onVersion;
	}
	/**
	 * @param onVersion the onVersion to set
	 */
	public void setOnVersion(final int onVersion){
		this.onVersion = onVersion;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(PatchVersion o) {

		int id = this.id == -1 ? Integer.MAX_VALUE : this.id;
		int oId = o.id == -1 ? Integer.MAX_VALUE : o.id;

		return Integer.compare(id, oId);
	}

	@Override
	public String toString() {
		return "PatchVersion [id=" + id + ", version=" + version
				+ ", onVersion=" + onVersion + "]";
	}

}
