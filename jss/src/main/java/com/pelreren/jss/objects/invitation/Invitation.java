package com.pelreren.jss.objects.invitation;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class Invitation extends CRUDObject {

    protected int invitationId;   // PRIMARY KEY
    protected String invitation;  // Invitation (serves as token)
    protected boolean multipleUsesAllowed;
    protected int useCount;             // Number of times this invitation has been used
    protected long expirationEpoch;     // This invitation expiration time

    public Invitation() {
        init();
    }


    /**
     * Checks the validity of the invitation
     *
     * @return boolean value based on the validity of the invitation
     */
    public boolean isValid() {
        boolean expired = hasExpired();
        boolean hasUsesLeft = hasUsesLeft();
        return !expired && hasUsesLeft;
    }

    /**
     * Checks to see if an invitation has expired based on current time
     *
     * @return boolean value (false = not expired, true = has expired)
     */
    public boolean hasExpired() {
        // Milliseconds since the epoch are compared on both sides, so an invitation counts as
        // expired only once the clock has passed the stored instant; a stored Long.MAX_VALUE never
        // expires.
        return getExpirationEpoch() < System.currentTimeMillis();
    }

    /**
     * Checks to see if the invitation has any uses left
     *
     * @return boolean value (true = uses left, false = no uses left)
     */
    public boolean hasUsesLeft() {
        // A use count of -1 marks an invalidated invitation and always fails, even when multiple
        // uses are allowed; otherwise a single-use invitation is usable only while its count is
        // still 0.
        return getUseCount() != -1 && (multipleUsesAllowed || getUseCount() == 0);
    }

    /**
     * Invalidate the invitation
     */
    public void invalidate() {
        // Sets the -1 sentinel that hasUsesLeft rejects, then persists it through the subclass
        // update with a null account.
        setUseCount(-1);
        this.update(null);
    }

    /**
     * Increment the use count of this invitation
     */
    public void incrementUses() {
        // Changes only the in-memory count; nothing is saved until update is called.
        useCount++;
    }

    public static String generateInvitationString() {
        SecureRandom secureRandom = SecurityUtils.getSecureRandom();
        // A random non-negative integer below 2^128 written in decimal, so the token has up to 39
        // digits and its length varies.
        String newInvite = new BigInteger(128, secureRandom).toString();
        return newInvite;
    }

    /**
     * Turns a lifetime in seconds into an absolute expiry in milliseconds, e.g. 86400 seconds
     * gives now + 86,400,000 ms.
     */
    public static long lifetimeToEpoch(long inviteLifetime) {
        // -1 means no expiry and maps to Long.MAX_VALUE, which hasExpired never reaches.
        if (inviteLifetime == -1) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() + (inviteLifetime * 1000);
    }

    @Override
    public int getID() {
        return invitationId;
    }

    @Override
    public void setID(int id) {
        this.invitationId = id;
    }

    public int getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(int invitationId) {
        this.invitationId = invitationId;
    }

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    public boolean isMultipleUsesAllowed() {
        return multipleUsesAllowed;
    }

    public void setMultipleUsesAllowed(boolean multipleUsesAllowed) {
        this.multipleUsesAllowed = multipleUsesAllowed;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public long getExpirationEpoch() {
        return expirationEpoch;
    }

    public GregorianCalendar getExpirationDate() {
        return DateUtils.getGCFromEpoch(expirationEpoch);
    }

    public void setExpirationEpoch(long expirationEpoch) {
        this.expirationEpoch = expirationEpoch;
    }

    public void setExpirationEpoch(Date expirationDate) {
        GregorianCalendar date = new GregorianCalendar();
        date.setTime(expirationDate);
        this.expirationEpoch = date.getTimeInMillis();
    }
}
