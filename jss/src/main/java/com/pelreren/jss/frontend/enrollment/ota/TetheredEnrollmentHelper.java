/*
 * Supplies enrollment defaults from one EnrollmentProfile: location, purchasing, attachments, site
 * and the keep-membership choice. The profile is given directly or looked up from an invitation
 * challenge. Every getter tolerates a missing profile by returning null, or false for the
 * membership flag, so a challenge that matched nothing yields no defaults instead of an exception.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.frontend.enrollment.MobileDeviceEnrollmentHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;

import java.util.List;

public class TetheredEnrollmentHelper extends MobileDeviceEnrollmentHelper
{
    private EnrollmentProfile profile;
    
    public TetheredEnrollmentHelper(EnrollmentProfile profile)
    {
        this.profile = profile;
    }
    
    public TetheredEnrollmentHelper(String challenge)
    {
        // The lookup may give null, which the null checks in each getter cover.
        profile = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByInvitation(challenge);
    }
 
    @Override
    public LocationInformation getLocationInformation()
    {
        if (profile != null)
        {
            return profile.getLocation();
        }
        
        return null;
    }

    @Override
    public PurchasingInformation getPurchasingInformation()
    {
        if (profile != null)
        {
            return profile.getPurchasing();
        }
        
        return null;
    }

    @Override
    public List<FileAttachment> getAttachments()
    {
        if (profile != null)
        {
            return profile.getAttachments();
        }
        
        return null;
    }

    @Override
    public Site getSite()
    {
        // Integer.MIN_VALUE marks a profile with no enrollment site, which gives null without any
        // lookup.
        if (profile != null && profile.getEnrollIntoSiteID() != Integer.MIN_VALUE)
        {
            Site s = SiteHelper.getSiteByID(profile.getEnrollIntoSiteID());
            // When the lookup finds nothing but the ID equals NO_SITE's ID, the NO_SITE constant
            // is used. This keeps an explicit no-site choice distinct from an unknown site: an
            // unmatched ID equal to NO_SITE's gives NO_SITE, and any other unmatched ID gives
            // null.
            if (s == null && profile.getEnrollIntoSiteID() == Site.NO_SITE.getID())
            {
                s = Site.NO_SITE;
            }
            return s;
        }
        
        return null;
    }

    @Override
    public boolean isKeepExistingSiteMembership()
    {
        if (profile != null)
        {
            return profile.isKeepExistingSiteMembership();
        }
        
        return false;
    }

    @Override
    public Object getEnrollmentObject()
    {
        // Returns the profile itself, possibly null, as the object the enrollment association is
        // built from.
        return profile;
    }
}
