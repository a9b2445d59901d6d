/*
 * Answers a GET with a description of this server for Cisco ISE. The reply holds the API name and
 * version, the integration's API path and an enrollment redirect URL. It also holds the maximum
 * query size, messaging support and the vendor and product identity. POST and PUT return null.
 */
package com.pelreren.jss.objects.networkintegration.cisco;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.networkintegration.NetworkIntegration;
import com.pelreren.jss.objects.networkintegration.endpoint.NetworkIntegrationResource;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.representation.Representation;

public class CiscoIseMdmInfoResource extends NetworkIntegrationResource {
    private static Logger jamfLog = Logger.getLogger(CiscoIseMdmInfoResource.class);

    @Override
    protected Representation get(Map<String, Object> uriVariables) {
        Representation result = null;
        List<XMLObjectPair> list = getMdmInfo(uriVariables);
        result = getRepresentation(list);

        return result;
    }

    @Override
    protected Representation post(Map<String, Object> uriVariables, Representation entity) {
        return null;
    }

    @Override
    protected Representation put(Map<String, Object> uriVariables, Representation entity) {
        return null;
    }


    /**
     * The ise_api entry is added first so even the early return below yields a non-empty list.
     */
    private List<XMLObjectPair> getMdmInfo(Map<String, Object> uriVariables) {
        List<XMLObjectPair> result = new LinkedList<XMLObjectPair>();
        result.add(new XMLObjectPair("ise_api", "", EMPTY_ARGS));

        // Without a configured integration the response holds only the ise_api entry and none of
        // the other fields.
        if (getNetworkIntegration() == null) {
            return result;
        }

        // Build the values for the mdm info response
        String redirectUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        // Guarantees exactly one slash before "enroll": a base ending in "x" becomes "x/enroll",
        // and a base ending in "x/" becomes "x/enroll" as well.
        if (!redirectUrl.endsWith("/")) {
            redirectUrl += "/";
        }
        redirectUrl += "enroll";

        String productVersion = Versions.getJssVersion();
        // The API path comes from the stored integration, which the null check above guarantees
        // exists.
        String apiPath = getNetworkIntegration().getApiPath();

        // And add it all to the result
        result.add(new XMLObjectPair("name", CiscoIseHelper.NameType.mdminfo.getType(), EMPTY_ARGS));
        result.add(new XMLObjectPair("api_version", CiscoIseHelper.API_VERSION, EMPTY_ARGS));
        result.add(new XMLObjectPair("api_path", apiPath, EMPTY_ARGS));
        result.add(new XMLObjectPair("redirect_url", redirectUrl, EMPTY_ARGS));
        result.add(new XMLObjectPair("query_max_size", NetworkIntegration.MAX_QUERY_SIZE, EMPTY_ARGS));
        // Messaging support is reported as a constant true, matching the PUT-based send-message
        // endpoint.
        result.add(new XMLObjectPair("messaging_support", true, EMPTY_ARGS));
        result.add(new XMLObjectPair("vendor", "JAMF Software", EMPTY_ARGS));
        result.add(new XMLObjectPair("product_name", "JSS", EMPTY_ARGS));
        result.add(new XMLObjectPair("product_version", productVersion, EMPTY_ARGS));

        return result;
    }
}
