/*
 * A plain holder that pairs a site ID with a name through public fields and has no behavior.
 */
package com.pelreren.jss.objects.site;

public class SiteDAO {
    public int siteId;
    public String siteName;

    public SiteDAO() { }

    public SiteDAO(int siteId, String siteName)
    {
        this.siteId = siteId;
        this.siteName = siteName;
    }
}
