/*
 * Handles single sign-on against an external identity service for one configuration row.
 * getLoginURL builds the redirect for a browser without a session cookie. cookieIsValid posts the
 * cookie value, the client address and the app ID to the validation URL and parses the plain-text
 * key=value answer; on a valid status it copies the mapped attributes into the given Account. The
 * mapping setters choose which answer key fills each account field, so they have to be called
 * before cookieIsValid for their choice to count. deleteCookie clears the cookie in the browser.
 */
package com.pelreren.jss.objects.appleconnect;

import com.pelreren.jss.objects.user.Account;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Single sign-on through an AppleConnect identity service: a user without the session cookie is
 * sent to the service's login page, and a cookie is checked with the service's validation URL,
 * which answers with a status code and the person's attributes (one key=value per line). The
 * mappings name which attribute fills which field of the user; without one the default attribute
 * is used.
 */
public class AppleConnect
{
    private static final Logger jamfLog = Logger.getLogger(AppleConnect.class);

    /**
     * Milliseconds, used as both the connect timeout and the socket read timeout, so a stalled
     * service holds up a login for about 30 seconds per phase at most.
     */
    private static final int TIMEOUT = 30000;

    /** Status codes of the validation service. */
    public static final int STATUS_VALID = 0;
    public static final int STATUS_INVALID_COOKIE = 1;
    public static final int STATUS_EXPIRED = 2;
    public static final int STATUS_ADDRESS_MISMATCH = 3;
    /**
     * Returned by cookieIsValid itself when the service cannot be reached, answers with an HTTP
     * status other than 200, or gives no numeric status.
     */
    public static final int STATUS_SERVICE_UNAVAILABLE = -1;

    /**
     * Set once from the configuration row and never changed afterwards.
     */
    private final String cookieName;
    private final String loginURL;
    private final String validateURL;
    private final String appID;

    /**
     * Keys looked up in the validation answer, one per account field. The setters ignore blank
     * input for the username, real name, email and uid keys, so those keys always hold a value.
     * The other keys start null, and a null key leaves that account field null.
     */
    private String mapUsernameTo = "accountName";
    private String mapRealNameTo = "fullName";
    /**
     * Optional second key whose value is appended to the real name, after a space.
     */
    private String mapRealNameAppendTo = null;
    private String mapEmailAddressTo = "emailAddress";
    private String mapUidTo = "personId";
    private String mapRoomTo = null;
    private String mapPhoneNumberTo = null;
    private String mapPositionTo = null;

    /**
     * Reads a row of CUSTOM_TABLE_APPLE_apple_connect.
     */
    public AppleConnect(ResultSet rs) throws SQLException
    {
        cookieName = rs.getString("cookie_name");
        loginURL = rs.getString("login_url");
        validateURL = rs.getString("validate_url");
        appID = rs.getString("app_id");
    }

    public String getCookieName()
    {
        return cookieName;
    }

    /**
     * The service's login page, returning to the given path of this server afterwards.
     */
    public String getLoginURL(String returnPath)
    {
        try
        {
            // Keeps any query the configured URL already has: "login" becomes "login?appId=…", but
            // "login?x=1" becomes "login?x=1&appId=…".
            String separator = loginURL.contains("?") ? "&" : "?";
            // A null appID is sent as an empty value ("appId="), and each value is form-encoded as
            // UTF-8, so a return path "/a b" is sent as "%2Fa+b".
            return loginURL + separator + "appId=" + URLEncoder.encode(StringUtils.defaultString(appID), "UTF-8")
                    + "&path=" + URLEncoder.encode(returnPath, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the validation service whether the cookie is valid for this client address. On success
     * (STATUS_VALID) the user is filled from the person's attributes; otherwise the service's status
     * code, or STATUS_SERVICE_UNAVAILABLE when it cannot be asked, is returned.
     */
    public int cookieIsValid(Cookie cookie, String remoteAddress, Account user)
    {
        Map<String, String> answer;
        try
        {
            // validate throws IOException both for network failures and for HTTP answers other
            // than 200, so both cases end as STATUS_SERVICE_UNAVAILABLE.
            answer = validate(cookie.getValue(), remoteAddress);
        }
        catch (IOException e)
        {
            jamfLog.error("Unable to reach the AppleConnect validation service", e);
            return STATUS_SERVICE_UNAVAILABLE;
        }
        int status;
        try
        {
            // If the status key is missing, defaultString gives "" and parseInt fails, which
            // yields STATUS_SERVICE_UNAVAILABLE; an answer " 2 " trims to 2 and is returned as
            // STATUS_EXPIRED.
            status = Integer.parseInt(StringUtils.defaultString(answer.get("status")).trim());
        }
        catch (NumberFormatException e)
        {
            return STATUS_SERVICE_UNAVAILABLE;
        }
        if (status != STATUS_VALID)
        {
            // Every non-zero code is passed through, including codes outside the constants, so
            // getErrorDescription can describe it; the user is left untouched.
            return status;
        }
        // Every field is set even when the answer lacks its key, so a missing attribute overwrites
        // that field of the account with null.
        user.setName(attribute(answer, mapUsernameTo));
        String realName = attribute(answer, mapRealNameTo);
        String append = attribute(answer, mapRealNameAppendTo);
        // For example, fullName "Ann Lee" plus an append value "IT" gives "Ann Lee IT"; a blank
        // append value keeps the real name as it is.
        user.setRealname(StringUtils.isNotBlank(append) ? StringUtils.defaultString(realName) + " " + append : realName);
        user.setEmail(attribute(answer, mapEmailAddressTo));
        user.setUid(attribute(answer, mapUidTo));
        user.setRoom(attribute(answer, mapRoomTo));
        user.setPhone(attribute(answer, mapPhoneNumberTo));
        user.setPosition(attribute(answer, mapPositionTo));
        return STATUS_VALID;
    }

    private static String attribute(Map<String, String> answer, String name)
    {
        // A null key means the field is not mapped, and the field gets null.
        return name == null ? null : answer.get(name);
    }

    private Map<String, String> validate(String cookieValue, String remoteAddress) throws IOException
    {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        // try-with-resources closes the client after each call, so connections are not reused
        // between validations.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build())
        {
            HttpPost post = new HttpPost(validateURL);
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("cookie", cookieValue));
            form.add(new BasicNameValuePair("ip", remoteAddress));
            form.add(new BasicNameValuePair("appId", StringUtils.defaultString(appID)));
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpResponse response = client.execute(post);
            // A non-200 answer is turned into an IOException so the caller treats it like an
            // unreachable service.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                throw new IOException("The validation service answered " + response.getStatusLine());
            }
            Map<String, String> answer = new HashMap<String, String>();
            // The body is read as UTF-8 and split on LF or CRLF: "status=0\nfullName=Ann Lee"
            // gives the two entries status→"0" and fullName→"Ann Lee".
            for (String line : EntityUtils.toString(response.getEntity(), "UTF-8").split("\r?\n"))
            {
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines that start with '=' (an empty key).
                // Only the first '=' splits the line, so "note=a=b" stores "a=b" under "note". If
                // a key repeats, its last value is kept.
                if (eq > 0)
                {
                    answer.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            return answer;
        }
    }

    public String getErrorDescription(int statusCode)
    {
        switch (statusCode)
        {
            case STATUS_VALID:
                return "Valid";
            case STATUS_INVALID_COOKIE:
                return "The AppleConnect session is not valid";
            case STATUS_EXPIRED:
                return "The AppleConnect session has expired";
            case STATUS_ADDRESS_MISMATCH:
                return "The AppleConnect session belongs to another address";
            case STATUS_SERVICE_UNAVAILABLE:
                return "The AppleConnect service could not be reached";
            // Codes outside the constants, such as 7, get a generic message that includes the
            // number.
            default:
                return "AppleConnect error " + statusCode;
        }
    }

    /**
     * Expires the cookie in the browser.
     */
    public static void deleteCookie(HttpServletRequest request, HttpServletResponse response, String name)
    {
        Cookie cookie = new Cookie(name, "");
        // A max age of 0 tells the browser to drop the cookie. The path "/" must match the path
        // the cookie was set with, or the browser keeps the original.
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    public void setMapUsernameTo(String mapUsernameTo)
    {
        // Blank input is ignored, so a required mapping keeps its default key.
        if (StringUtils.isNotBlank(mapUsernameTo))
        {
            this.mapUsernameTo = mapUsernameTo;
        }
    }

    public void setMapRealNameTo(String mapRealNameTo)
    {
        if (StringUtils.isNotBlank(mapRealNameTo))
        {
            this.mapRealNameTo = mapRealNameTo;
        }
    }

    public void setMapRealNameAppendTo(String mapRealNameAppendTo)
    {
        // For optional mappings, blank input turns the mapping off (null), and other input is
        // trimmed, unlike the required setters, which store the value as given.
        this.mapRealNameAppendTo = StringUtils.trimToNull(mapRealNameAppendTo);
    }

    public void setMapEmailAddressTo(String mapEmailAddressTo)
    {
        if (StringUtils.isNotBlank(mapEmailAddressTo))
        {
            this.mapEmailAddressTo = mapEmailAddressTo;
        }
    }

    public void setMapUidTo(String mapUidTo)
    {
        if (StringUtils.isNotBlank(mapUidTo))
        {
            this.mapUidTo = mapUidTo;
        }
    }

    public void setMapRoomTo(String mapRoomTo)
    {
        this.mapRoomTo = StringUtils.trimToNull(mapRoomTo);
    }

    public void setMapPhoneNumberTo(String mapPhoneNumberTo)
    {
        this.mapPhoneNumberTo = StringUtils.trimToNull(mapPhoneNumberTo);
    }

    public void setMapPositionTo(String mapPositionTo)
    {
        this.mapPositionTo = StringUtils.trimToNull(mapPositionTo);
    }
}
