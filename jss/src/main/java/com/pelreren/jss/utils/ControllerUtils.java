/*
 * Derives details from servlet requests: a parameter string for logging, the request path plus
 * query as a URI, and a device type and OS version guessed from the User-Agent header. Device
 * lookup and version lookup both parse the header with UADetector's resource-module parser.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.objects.DeviceType;

import java.net.URI;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.VersionNumber;
import net.sf.uadetector.service.UADetectorServiceFactory;

public class ControllerUtils {

    /**
     * Joins the first value of each parameter in enumeration order, masking any parameter whose
     * name contains password in any case. For example, user=bob and newPassword=x give
     * ?user=bob&newPassword=******. Values are not URL-encoded.
     */
    public static String getRequestParameters(HttpServletRequest request) {
        String query = "?";
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
            String parameterName = (String) names.nextElement();
            String parameterValue = request.getParameter(parameterName);
            if (parameterName.toLowerCase().indexOf("password") != -1) {
                query += parameterName + "=" + "******" + "&";
            } else {
                query += parameterName + "=" + parameterValue + "&";
            }
        }
        // Cuts the trailing &. With no parameters it cuts the lone ?, so the result is an empty
        // string.
        return query.substring(0, query.length() - 1);
    }

    public static URI getRequestURI(HttpServletRequest request) {
        StringBuilder uri = new StringBuilder();
        uri.append(request.getRequestURI());
        if (request.getQueryString() != null) {
            uri.append("?");
            uri.append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException when the path or raw query is not a valid
        // URI.
        return URI.create(uri.toString());
    }

    public static DeviceType lookupDeviceType(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            return DeviceType.UNKNOWN;
        }

        // Any agent that contains profile, in any case, counts as iOS without being parsed.
        if (userAgent.toLowerCase().contains("profile")) {
            return DeviceType.IOS;
        }

        UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
        ReadableUserAgent agent = parser.parse(userAgent);

        switch (agent.getOperatingSystem().getFamily()) {
            case OS_X:
                return DeviceType.COMPUTER;
            case ANDROID:
                return DeviceType.ANDROID;
            case IOS:
                return DeviceType.IOS;
            default:
                return DeviceType.UNKNOWN;
        }

    }

    /**
     * Returns the operating-system version parsed from the User-Agent, whichever OS that is.
     */
    public static VersionNumber getIOSVersion(HttpServletRequest request) {
        UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
        String userAgent = request.getHeader("User-Agent");
        ReadableUserAgent readableUserAgent = parser.parse(userAgent);
        return readableUserAgent.getOperatingSystem().getVersionNumber();
    }

    public static int getIOSMajorVersion(HttpServletRequest request) {
        try {
            VersionNumber versionNumber = getIOSVersion(request);
            return Integer.parseInt(versionNumber.getMajor());
        } catch (Exception e) {
            return -1;
        }
    }

}
