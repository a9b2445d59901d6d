/*
 * Represents a stored SCEP challenge password with an expiry time in epoch milliseconds and a flag
 * for whether it may be used more than once. Database work goes to SCEPChallengeHelper, which
 * stores the password encrypted, and this class decrypts it when built from a result set. The name
 * comes from getUID, and setName ignores its argument.
 */
package com.pelreren.jss.objects.scep;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SCEPChallenge extends CRUDObject {
    private int id;
	private long expirationDateEpoch;
    private boolean multipleUsesAllowed;
    private String challengePassword;

    public SCEPChallenge() {
        init();
    }

    public SCEPChallenge(ResultSet rs) throws SQLException {
        // init runs first, so every column read below overwrites a default.
        this();
        setID(rs.getInt("scep_challenge_id"));
        setExpirationDateEpoch(rs.getLong("expiration_date_epoch"));
        // The flag is stored as an integer, and only 1 means true.
        setMultipleUsesAllowed(rs.getInt("multiple_uses_allowed") == 1);
        setChallengePassword(PasswordService.decrypt(rs.getString("challenge_password")));
    }

    @Override
    protected void init() {
        id = -1;
        expirationDateEpoch = 0;
        multipleUsesAllowed = false;
        challengePassword = null;
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "SCEP Challenge";
        humanReadableNamePlural = "SCEP Challenges";
    }

    public boolean isExpired() {
        // -1 marks a challenge that never expires; otherwise the time is compared with now in
        // milliseconds, so the default of 0 left by init counts as expired.
        return expirationDateEpoch != -1 && expirationDateEpoch < System.currentTimeMillis();
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_SCEP_CHALLENGE;
    }

    @Override
    public String getName() {
		return getUID();
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public boolean create(Account user) {
        return new SCEPChallengeHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new SCEPChallengeHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new SCEPChallengeHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new SCEPChallengeHelper().delete(this, user);
    }

    /**
     * Unlike create(Account), this goes to the helper's create without an account.
     */
    public boolean create() {
	    return new SCEPChallengeHelper().create(this);
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Only the ID is written into the description; the password is left out.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("ID", getID());
        return desc.toString();
    }

    /**
     * Reads and writes the same field as getID and setID.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getExpirationDateEpoch() {
        return expirationDateEpoch;
    }

    public void setExpirationDateEpoch(long expirationDateEpoch) {
        this.expirationDateEpoch = expirationDateEpoch;
    }

    public boolean isMultipleUsesAllowed() {
        return multipleUsesAllowed;
    }

    public void setMultipleUsesAllowed(boolean multipleUsesAllowed) {
        this.multipleUsesAllowed = multipleUsesAllowed;
    }

    public String getChallengePassword() {
        return challengePassword;
    }

    public void setChallengePassword(String challengePassword) {
        this.challengePassword = challengePassword;
    }
}
