/*
 * Builds a product/version string from a fixed token and Versions.getJssVersion(); the private
 * constructor blocks instances, so only the static method is used.
 */
package com.pelreren.jss.objects.vppservice.contentlookup;

import com.pelreren.jss.server.Versions;

public class JssUserAgent
{

    private JssUserAgent()
    {

    }

    /**
     * Yields "PelreRen-JSS/" followed by the running server version.
     */
    public static String getJssUserAgent()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("PelreRen-JSS");
        sb.append("/");
        sb.append(Versions.getJssVersion());

        return sb.toString();

    }
}
