/*
 * Builds the Self Service context for one request from the HTTP session and query string. It holds
 * the target computer and user, the local username with its push token, and the client's day,
 * hour, minute and network requirements. All of it is computed once in the constructor, and the
 * getters return the stored values. For names in SelfService2Controller.selfServiceParams that the
 * request lacks, stored session values fill in.
 */
package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class SelfServiceRequest {

    private static Logger jamfLog = Logger.getLogger(SelfServiceRequest.class);

    /**
     * These defaults remain when a value is absent or cannot be parsed: day Unknown, hour and
     * minute -1, and an empty network type.
     */
    private PolicyHelper.Days day = PolicyHelper.Days.Unknown;
    private int clientHour = -1;
    private int clientMinute = -1;
    private String networkType = "";

    DeployableTarget target = new DeployableTarget();
    UserPushToken pushToken = null;
    String localUser = "";

    public SelfServiceRequest(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // The computer stays an empty ComputerShell unless the session holds a computer ID other
        // than -1.
        ComputerShell currentTarget = new ComputerShell();
        if (session.getAttribute("computer") != null) {
            Integer computerID = (Integer) session.getAttribute("computer");
            if (computerID != null && computerID != -1) {
                currentTarget = ComputerHelper.getComputerByID(computerID);
            }
        }
        String currentUsername = "";
        if (session.getAttribute("selfServiceUser") != null) {
            currentUsername = ((Account) session.getAttribute("selfServiceUser")).getName();
            // The anonymous account is treated as having no username.
            if (currentUsername.equals("anonymous")) {
                currentUsername = "";
            }
        }
        User currentUser = UserHelper.getUserByUsername(currentUsername);
        // An unknown username gets a user built from User.NO_USER.getCopy(), carrying the
        // username, so the target is given a user object in that case too.
        if (currentUser == null) {
            currentUser = User.NO_USER.getCopy();
            currentUser.setUsername(currentUsername);
        }
        target.setComputer(currentTarget);
        target.setUser(currentUser);

        // This is null when the session has no localUsername, and the token lookup receives that
        // value as it is.
        localUser = (String) session.getAttribute("localUsername");
        pushToken = UserPushToken.lookupUserTokensForDeviceAndUsername(currentTarget, localUser);

        try {
            String queryString = request.getQueryString();
            // Prefixing "?" lets URLEncodedUtils parse the raw query. Parse errors jump to the
            // catch and leave the defaults, while target and push token are already set above.
            URI uri = new URI("?" + queryString);

            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");

            String attributeValue = null;
            String paramValue = null;

            // A session value is added for a name only when the request has no parameter of that
            // name, so request values win.
            for (String paramName : SelfService2Controller.selfServiceParams) {
                paramValue = request.getParameter(paramName);
                attributeValue = (String) request.getSession().getAttribute(paramName);

                if (paramValue == null && attributeValue != null) {
                    params.add(new BasicNameValuePair(paramName, attributeValue));
                }
            }

            // Pairs are applied in order, so when a name repeats, the last value wins.
            for (NameValuePair nvp : params) {
                if (nvp.getName().equals("day")) {
                    PolicyHelper.Days day = PolicyHelper.Days.dayFromString(nvp.getValue());
                    this.day = day;
                    continue;
                }
                if (nvp.getName().equals("clientHour")) {
                    // A non-numeric hour is ignored and the previous value kept; there is no range
                    // check, so "25" is stored as 25.
                    try {
                        int hour = Integer.parseInt(nvp.getValue());
                        this.clientHour = hour;
                    } catch (NumberFormatException nfe) {
                    }

                    continue;
                }

                if (nvp.getName().equals("clientMinute")) {
                    try {
                        int min = Integer.parseInt(nvp.getValue());
                        this.clientMinute = min;
                    } catch (NumberFormatException nfe) {
                    }
                    continue;
                }

                // The network requirement is stored as raw text, without validation.
                if (nvp.getName().equals("networkRequirements")) {
                    this.networkType = nvp.getValue();
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error parsing request values", e);
        }
    }

    public PolicyHelper.Days getDay() {
        return this.day;
    }

    public int getClientHour() {
        return clientHour;
    }

    public int getClientMinute() {
        return clientMinute;
    }

    public String getNetworkType() {
        return networkType;
    }

    public DeployableTarget getTarget() {
        return target;
    }

    public UserPushToken getPushToken() {
        return pushToken;
    }

    public String getLocalUser() {
        return localUser;
    }
}
