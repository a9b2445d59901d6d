/*
 * Holds one VPP user as the user services report it. Every field starts as null and the class has
 * only getters, so any field the reply lacks stays null, and the numeric ID is a Long that must be
 * checked before unboxing.
 */
package com.pelreren.jss.objects.vppservice.beans;

import java.util.List;

/**
 * A VPP user as the user services report it; the licenses are only filled in by getUser.
 */
public class User
{
    private Long userId = null;
    private String clientUserIdStr = null;
    private String email = null;
    private String status = null;
    private String inviteUrl = null;
    private String itsIdHash = null;
    private List<License> licenses = null;

    public Long getUserId()
    {
        return userId;
    }

    public String getClientUserIdStr()
    {
        return clientUserIdStr;
    }

    public String getEmail()
    {
        return email;
    }

    public String getStatus()
    {
        return status;
    }

    public String getInviteUrl()
    {
        return inviteUrl;
    }

    public String getItsIdHash()
    {
        return itsIdHash;
    }

    public List<License> getLicenses()
    {
        return licenses;
    }

    @Override
    public String toString()
    {
        // Only the IDs, email and status go into the text; the invite URL, the hash and the
        // licenses are left out.
        return "User [userId=" + userId + ", clientUserIdStr=" + clientUserIdStr + ", email=" + email + ", status=" + status + "]";
    }
}
