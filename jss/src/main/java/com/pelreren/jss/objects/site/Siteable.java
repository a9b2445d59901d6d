/*
 * Contract for objects tied to a site: site awareness, visibility, editing the site and its
 * dependencies.
 */
package com.pelreren.jss.objects.site;

public interface Siteable {
	public boolean isSiteAware();
	
	public boolean isViewableInSites();
	
	public void initializeSitesForEdit();

	public Site getSite();
	
	public void setSiteForEdit( Site site );
	
	public SiteDependencies getSiteDependencies();
}
