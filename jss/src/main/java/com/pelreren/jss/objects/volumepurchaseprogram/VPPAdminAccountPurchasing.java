/*
 * Holds one purchasing row for an admin account: its contact, organization Apple ID, its own row
 * ID and the owning account's ID. The ResultSet constructor reads columns by name, which lets the
 * helper build it from a joined account row as well as from a purchasing row.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import java.sql.ResultSet;
import java.sql.SQLException;

public class VPPAdminAccountPurchasing
{

    /**
     * -1 means the row has not been inserted yet; the helper sets the real ID after its insert.
     */
    private int id = -1;
    private int adminAccountID = -1;
    private String contact = "";
    private String orgAppleID = "";

    public VPPAdminAccountPurchasing(ResultSet rs) throws SQLException
    {
        id = rs.getInt("vpp_account_purchasing_information_id");
        adminAccountID = rs.getInt("vpp_admin_account_id");
        contact = rs.getString("purchasing_contact");
        orgAppleID = rs.getString("org_apple_id");
    }

    public VPPAdminAccountPurchasing()
    {
    }

    public String getContact()
    {
        return contact;
    }

    public void setContact(String contact)
    {
        this.contact = contact;
    }

    public String getOrgAppleID()
    {
        return orgAppleID;
    }

    public void setOrgAppleID(String orgAppleID)
    {
        this.orgAppleID = orgAppleID;
    }

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public int getAdminAccountID()
    {
        return adminAccountID;
    }

    public void setAdminAccountID(int adminAccountID)
    {
        this.adminAccountID = adminAccountID;
    }
}
