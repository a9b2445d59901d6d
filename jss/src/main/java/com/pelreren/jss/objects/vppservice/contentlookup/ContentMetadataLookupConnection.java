/*
 * Fetches metadata for one store item from the content metadata lookup service and maps the JSON
 * reply into an AppStoreSearchResult. lookup builds a GET query from fixed parameters plus the
 * item id and a store region, sends it through the inherited doGet, buffers the body and picks the
 * item's object out of "results". createResult then runs a set of small extractors, each reading
 * one part of that object and falling back to a default when its key is absent. The only state is
 * the admin account given at construction; when it is null the region defaults to US and no cookie
 * is sent.
 */
package com.pelreren.jss.objects.vppservice.contentlookup;

import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServicesDirectory;
import com.pelreren.jss.services.ManagedServiceConnection;
import com.pelreren.jss.store.StoreSearchEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentMetadataLookupConnection extends ManagedServiceConnection
{
    /**
     * May be null, as the no-arg constructor leaves it; lookup checks for null before reading the
     * region or the service token.
     */
    private VPPAdminAccount adminAccount;

    /**
     * No-arg constructor; leaves the admin account unset.
     */
    protected ContentMetadataLookupConnection()
    {

    }

    protected ContentMetadataLookupConnection( VPPAdminAccount adminAccount )
    {
        this.adminAccount = adminAccount;
    }

    /**
     * looks up the given adam id to get content metadata
     *
     * @param adamIdStr the adam id to look up
     * @return content metadata represented as an AppStoreSearchResult
     * @throws IOException   error retrieving information from the service
     * @throws JSONException error retrieving information from the service
     */
    protected AppStoreSearchResult lookup( String adamIdStr ) throws IOException, JSONException
    {
        // The base URL is resolved from the services directory by the ContentMetadataLookup entry
        // rather than written here.
        String serviceUrl = VppServicesDirectory.getServiceUrl(VppServiceConnection.VppServices.ContentMetadataLookup);

        // The false flag marks the string as not yet escaped, so commons-httpclient escapes it
        // itself using UTF-8.
        URI uri = new URI(serviceUrl, false, "UTF-8");
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        // These parameters are the same on every call; only id and cc change from one lookup to
        // the next.
        queryParams.add(new NameValuePair("version", "2"));
        queryParams.add(new NameValuePair("p", "mdm-lockup"));
        queryParams.add(new NameValuePair("caller", "MDM"));
        queryParams.add(new NameValuePair("patform", "omni"));
        queryParams.add(new NameValuePair("id", adamIdStr));
        // With no account the store country is "US"; otherwise the account's region is sent as
        // returned.
        String cc = "US";
        if ( adminAccount != null )
        {
            cc = adminAccount.getItunesStoreRegion();
        }
        queryParams.add(new NameValuePair("cc", cc));

        List<Header> headers = new ArrayList<Header>();
        if ( adminAccount != null )
        {
            // The account's service token travels as the itvt cookie; a lookup without an account
            // carries no cookie.
            headers.add(new Header("Cookie", "itvt=" + adminAccount.getServiceToken()));
        }

        // The whole body is collected in memory and decoded as UTF-8 before any JSON parsing
        // starts.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        doGet(uri, stream, headers, queryParams.toArray(new NameValuePair[]{}));
        String responseContents = stream.toString("UTF-8");

        JSONObject jsonResult = new JSONObject(responseContents);
        // The item sits under "results" keyed by the same id string that was sent; if either key
        // is missing, getJSONObject throws JSONException, which ContentMetadataLookup.lookup logs
        // before returning null.
        JSONObject appMetadata = jsonResult.getJSONObject("results").getJSONObject(adamIdStr);

        return createResult(appMetadata);
    }

    /**
     * Each setter gets its value from its own extractor; a missing key mostly yields "" (or "0"
     * for version), but a key that is present with the wrong type still throws JSONException.
     */
    private AppStoreSearchResult createResult( JSONObject appMetadata ) throws JSONException
    {
        AppStoreSearchResult result = new AppStoreSearchResult();

        result.setName(getNameFromJson(appMetadata));
        result.setKind(getKindFromJson(appMetadata));
        result.setPrice(getPriceFromJson(appMetadata));
        result.setIcon(getIconUrlFromJson(appMetadata));
        result.setItunesID(getIdFromJson(appMetadata));
        result.setCompany(getCompanyFromJson(appMetadata));
        result.setUrl(getUrlFromJson(appMetadata));
        result.setVersion(getVersionFromJson(appMetadata));
        result.setBundleID(getBundleIDFromJson(appMetadata));
        result.setDescription(getDescFromJson(appMetadata));

        return result;
    }

    /**
     * Reads offers[0].version.display; optJSONObject(0) returns null on an empty array, so a
     * missing offers array, empty offers, missing version or missing display all give "0" instead
     * of an error.
     */
    private String getVersionFromJson( JSONObject appMetadata ) throws JSONException
    {
        String version = "0";

        if ( appMetadata.has("offers") )
        {
            JSONArray offers = appMetadata.getJSONArray("offers");
            JSONObject offer = offers.optJSONObject(0);
            if ( offer != null && offer.has("version") )
            {
                JSONObject version_json = offer.getJSONObject("version");
                version = version_json.optString("display", "0");
            }
        }

        return version;
    }

    /**
     * Reads description.standard, giving "" when either level is absent.
     */
    private String getDescFromJson( JSONObject appMetadata ) throws JSONException
    {
        String desc = "";

        if ( appMetadata.has("description") )
        {
            JSONObject desc_json = appMetadata.getJSONObject("description");
            desc = desc_json.optString("standard", "");
        }

        return desc;
    }

    private String getIdFromJson( JSONObject appMetadata )
    {
        return appMetadata.optString("id", "");
    }

    private String getBundleIDFromJson( JSONObject appMetadata )
    {
        return appMetadata.optString("bundleId", "");
    }

    private String getUrlFromJson( JSONObject appMetadata )
    {
        return appMetadata.optString("url", "");
    }

    private String getCompanyFromJson( JSONObject appMetadata )
    {
        return appMetadata.optString("artistName", "");
    }

    private String getNameFromJson( JSONObject appMetadata ) throws JSONException
    {
        return appMetadata.optString("name", "");
    }

    private String getKindFromJson( JSONObject appMetadata ) throws JSONException
    {
        return translateKind(appMetadata.optString("kind", ""));
    }

    /**
     * Uses the first offer's "price" value through toString, so a JSON number 0.99 becomes "0.99";
     * unlike version, get("price") throws when the first offer has no price key.
     */
    private String getPriceFromJson( JSONObject appMetadata ) throws JSONException
    {
        String price = "";

        if ( appMetadata.has("offers") )
        {
            JSONArray offers = appMetadata.getJSONArray("offers");
            if ( offers.length() > 0 )
            {
                price = offers.getJSONObject(0).get("price").toString();
            }
        }

        return price;
    }

    /**
     * Builds a square icon URL from the artwork template: the size starts at 1024 and drops to the
     * smaller of width and height, e.g. width 512 and height 600 give 512 for both {w} and {h},
     * while {f}, {q} and {c} become png, 80 and bb. With no artwork or no url the result is "".
     */
    private String getIconUrlFromJson( JSONObject appMetadata ) throws JSONException
    {
        int dimension = 1024;
        if ( appMetadata.has("artwork") )
        {
            JSONObject artwork = appMetadata.getJSONObject("artwork");
            if ( artwork.has("width") )
            {
                dimension = Math.min(dimension, artwork.getInt("width"));
            }
            if ( artwork.has("height") )
            {
                dimension = Math.min(dimension, artwork.getInt("height"));
            }
            if ( artwork.has("url") )
            {
                final String url = artwork.getString("url");

                return url
                        .replace("{w}", String.valueOf(dimension))
                        .replace("{h}", String.valueOf(dimension))
                        .replace("{f}", "png")
                        .replace("{q}", "80")
                        .replace("{c}", "bb");
            }
        }
        return "";
    }

    /**
     * Maps the service's kind strings onto StoreSearchEntity kinds; anything else, including the
     * "" returned when kind is missing, becomes Unknown.
     */
    private String translateKind( String kind )
    {
        if ( "iosSoftware".equals(kind) || "mobileSoftwareBundle".equals(kind) )
        {
            return StoreSearchEntity.iPhoneApp.getKind();
        }
        else if ( "desktopApp".equals(kind) || "macSoftwareBundle".equals(kind) )
        {
            return StoreSearchEntity.MacApp.getKind();
        }
        else if ( "ibook".equals(kind) || "book".equals(kind) || "epubBook".equals(kind) )
        {
            return StoreSearchEntity.EBook.getKind();
        }
        else if ( "ibookTextbook".equals(kind) )
        {
            return StoreSearchEntity.Textbook.getKind();
        }
        else
        {
            return StoreSearchEntity.Unknown.getKind();
        }
    }

}
