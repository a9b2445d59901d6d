package com.pelreren.jss.mdm.ipcu;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WebContentEnums;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WebContentFilter;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WhitelistedBookmark;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;

import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class CasperFocusUrlLockProfile 
{
    private static final Logger jamfLog = Logger.getLogger(CasperFocusUrlLockProfile.class);

    /**
     * Generates a profile to install on a device to restrict web access to the specified URLs.
     *
     * @param bookmarks List of specific URLs that should be always be accessible; a bookmarked apple.com
     * site keeps the apple.com sites from being blocked
     * @param info Lock details providing the expiration date, may be null
     *
     * @return installation profile
     */
    public static IOSConfigurationProfile generateInstallationProfile(List<WhitelistedBookmark> bookmarks, AppLockInfo info)
    {
        // A null list is treated as empty, which leads to every listed apple.com site being
        // blocked.
        if (bookmarks == null)
        {
            bookmarks = new LinkedList<WhitelistedBookmark>();
        }
        
        // Without info the profile gets no removal date and stays until removed by the server.
        GregorianCalendar expirationDate = info != null ? info.getExpires() : null;

        String description = "Web Content Filter for Casper Focus\n";

        IOSConfigurationProfile profile = new IOSConfigurationProfile();

        Configuration config = profile.getPayloads();
        config.setPayloadRemovalDisallowed(true);
        config.setPayloadDescription(description);
        config.setPayloadDisplayName("URL Lock");
        config.setPayloadIdentifier("com.pelreren.urllock");
        config.setRemovalDate(expirationDate);
        config.setPayloadOrganization(ActivationCodeHelper.getActivationCode().getInstitutionName());
        // UUID must be unique because multiple ConfigurationProfiles can be loaded onto one device
        config.setPayloadUUID("00000000-0000-0000-A000-4A414D46000A");


        WebContentFilter payload = new WebContentFilter();

        boolean containsSomeAppleWebsite = false;
        for (WhitelistedBookmark bookmark : bookmarks)
        {
            payload.addWhitelistedBookmark(bookmark);
            
            // If we've allowed a single bookmarked apple site, remember it so we don't block all apple sites
            if (bookmark.getURL().toLowerCase().contains(".apple.com") || bookmark.getURL().toLowerCase().contains("/apple.com"))
            {
                containsSomeAppleWebsite = true;
            }
        }

        // If we haven't allowed a bookmarked apple site, then go ahead and block all apple sites
        if (!containsSomeAppleWebsite)
        {
            payload.addBlacklistedURLs("http://apple.com");
            payload.addBlacklistedURLs("https://apple.com");
            
            // Each subdomain is blocked for both http and https, giving 12 entries including the
            // bare domain.
            String[] subdomains = { "trailers", "store", "appleid", "developer", "discussions" };
            for (String subdomain : subdomains)
            {
                payload.addBlacklistedURLs("http://" + subdomain + ".apple.com");
                payload.addBlacklistedURLs("https://" + subdomain + ".apple.com");
            }
        }
        
        payload.setPayloadDescription("Configures URL lock");
        payload.setPayloadDisplayName("URL Lock profile payload for Casper Focus");
        payload.setPayloadIdentifier("com.pelreren.urllock.Profile");
        payload.setPayloadOrganization(ActivationCodeHelper.getActivationCode().getInstitutionName());
        // With the specific-websites option the bookmarks act as the allowed list, so an empty
        // list leaves nothing reachable.
        payload.setFilterTypeOption(WebContentEnums.WebContentFilterOption.SPECIFIC_WEBSITES);
        payload.setPayloadUUID("00000000-0000-0000-A000-4A414D46000B");
        payload.setPayloadVersion(1);

        try
        {
            config.addPayload(payload);
        }
        catch (ConfigurationProfileException e)
        {
            // As with App Lock, a failed add is logged and a profile without the filter payload is
            // still returned.
            jamfLog.error(e,e);
        }

        return profile;
    }
}
