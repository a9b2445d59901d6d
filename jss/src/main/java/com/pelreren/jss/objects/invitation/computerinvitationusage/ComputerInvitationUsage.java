/*
 * Represents one link between a computer and the invitation it was enrolled with, held as three
 * integer IDs. Instances are built empty or from a database row, and take their privilege setup
 * from a fresh ComputerInvitation during init. Each create, read, update and delete is passed to a
 * new ComputerInvitationUsageHelper together with the acting account. The record has no name:
 * getName returns null and setName ignores its input.
 */
package com.pelreren.jss.objects.invitation.computerinvitationusage;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ComputerInvitationUsage extends CRUDObject {
    private int id;
    private int computerId;
    private int computerInvitationId;

    public ComputerInvitationUsage() {
        init();
    }

    /**
     * Reads the id, computer_id and computer_invitation_id columns, so the caller must already
     * have moved the cursor onto a row. Calling this() first runs init before the fields are set.
     */
    public ComputerInvitationUsage(ResultSet rs) throws SQLException {
        this();
        setID(rs.getInt("id"));
        setComputerId(rs.getInt("computer_id"));
        setComputerInvitationId(rs.getInt("computer_invitation_id"));
    }

    @Override
    protected void init() {
        // Hands a new ComputerInvitation to the inherited privilege setting, so this class defines
        // no privilege strings of its own.
        setInheritPrivilegesFromObject(new ComputerInvitation());
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_COMPUTER_INVITATION_USAGE;
    }

    @Override
    public String getName() {
        return null;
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
        return new ComputerInvitationUsageHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Looks up by this object's current ID and returns whatever the helper yields. The method
        // itself does not change this instance.
        return new ComputerInvitationUsageHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new ComputerInvitationUsageHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new ComputerInvitationUsageHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
        description.addAttribute("Name", getName(), false);
        return description.toString();
    }

    public int getComputerId() {
        return computerId;
    }

    public void setComputerId(int computerId) {
        this.computerId = computerId;
    }

    public int getComputerInvitationId() {
        return computerInvitationId;
    }

    public void setComputerInvitationId(int computerInvitationId) {
        this.computerInvitationId = computerInvitationId;
    }

    @Override
    public String toString() {
        return "ComputerInvitationUsage: id=" + getID() + ", computerId=" + getComputerId() + ", computerInvitationId=" + getComputerInvitationId();
    }

    /**
     * Combines the same three IDs that equals compares, so equal usages hash alike. For example,
     * computerId 2, invitation 3 and id 4 give ((31+2)*31+3)*31+4 = 31810.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + computerId;
        result = prime * result + computerInvitationId;
        result = prime * result + id;
        return result;
    }

    /**
     * Equal only to an object of exactly this class whose id, computerId and computerInvitationId
     * all match, so a subclass instance never compares equal.
     */
    @Override
    public boolean equals(java.lang.Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ComputerInvitationUsage other = (ComputerInvitationUsage) obj;
        if (computerId != other.computerId) {
            return false;
        }
        if (computerInvitationId != other.computerInvitationId) {
            return false;
        }
        if (id != other.id) {
            return false;
        }
        return true;
    }
}
