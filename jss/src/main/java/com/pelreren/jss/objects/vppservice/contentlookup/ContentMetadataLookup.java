package com.pelreren.jss.objects.vppservice.contentlookup;

import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.utils.IOUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ContentMetadataLookup
{
    private static final Logger jamfLog = Logger.getLogger(ContentMetadataLookup.class);

    /**
     * Looks up content metadata for the given adam ID.
     *
     * @param adamIdStr    the adam ID string to look up
     * @param adminAccount an admin account to use for the look up
     * @return the metadata representing the given adam ID
     */
    public static AppStoreSearchResult lookup( String adamIdStr, VPPAdminAccount adminAccount )
    {
        // Stays null when the lookup throws, so callers get null rather than an exception.
        AppStoreSearchResult result = null;

        // The account may be null; the connection then queries the US storefront without a token
        // cookie.
        ContentMetadataLookupConnection conn = new ContentMetadataLookupConnection(adminAccount);
        try
        {
            result = conn.lookup(adamIdStr);
        }
        catch( Exception e )
        {
            // Any failure, including a missing result entry or malformed JSON, is logged and
            // swallowed so one bad ID cannot abort a batch.
            jamfLog.error("Error looking up app " + adamIdStr, e);
            // don't fail
        }
        finally
        {
            // Runs on success and failure alike, so the connection is released either way.
            IOUtils.close(conn);
        }
        return result;
    }

    /**
     * Looks up the content metadata for the given adamIds.
     * (Makes a separate call for each adam ID.)
     *
     * @param adamIdStrings a list of adamIdString's
     * @param adminAccount  the admin account to use for the look up
     * @return a map of adamIdString's to metadata
     */
    public static Map<String, AppStoreSearchResult> lookup( List<String> adamIdStrings, VPPAdminAccount adminAccount )
    {
        // IDs whose lookup failed are left out, so the map can be smaller than the input list;
        // duplicate IDs are looked up again and keep the last result.
        Map<String, AppStoreSearchResult> results = new HashMap<String, AppStoreSearchResult>();

        for ( String adamId : adamIdStrings )
        {
            AppStoreSearchResult result = lookup(adamId, adminAccount);
            if ( result != null )
            {
                results.put(adamId, result);
            }
        }
        return results;

    }

}
