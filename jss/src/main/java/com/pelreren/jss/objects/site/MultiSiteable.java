/*
 * Declares access to an object's Sites, setting them for editing, and testing membership of one
 * Site.
 */
package com.pelreren.jss.objects.site;

public interface MultiSiteable extends Siteable{

    public Sites getSites();

    public void setSitesForEdit(Sites sites);

    public boolean containsSite(Site s);

}
