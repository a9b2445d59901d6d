/*
 * Builds two ordered lists of inventory column headings, one for computers and one for mobile
 * devices, and writes both as preferences for every user account. The candidate headings are the
 * display fields that ReconFieldHelper returns for fixed groups. If recon_fields has rows, its
 * checked names are first renamed through the MigrateSearchCriteria substitution maps and then
 * kept only when they name a current display field. If recon_fields has no rows, the checked flags
 * of the helper's fields are used instead. Checked extension attributes are added to the end of
 * the lists by platform. The result is true only if both queries that set the failure flag succeed
 * and the privilege update then succeeds.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads checked values from the following tables: recon_fields, extension_attributes.
 * It maps them to the computer and mobile device display headings and writes those for every user.
 */
public class MigrateInventoryDisplayFields extends DatabaseChangeAction
{
    private static final Logger jamfLog = Logger.getLogger(MigrateInventoryDisplayFields.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean foundReconFields = false;
        List<String> fields = new ArrayList<>();
        List<ReconField> computerDisplayFields = new ArrayList<>();
        // In the branch without recon_fields, headings come out in this group order.
        computerDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForComputerSearches("Computer"));
        computerDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForComputerSearches("Location"));
        computerDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForComputerSearches("OS Configuration"));
        computerDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForComputerSearches("Hardware"));
        computerDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForComputerSearches("Purchasing"));
        computerDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForComputerSearches("Storage"));
        computerDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForComputerSearches("Extension Attributes"));

        List<ReconField> mobileDeviceDisplayFields = new ArrayList<>();
        mobileDeviceDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForMobileDeviceSearches("Mobile Devices"));
        mobileDeviceDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForMobileDeviceSearches("Mobile Device Details"));
        mobileDeviceDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForMobileDeviceSearches("Location"));
        mobileDeviceDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForMobileDeviceSearches("Purchasing"));
        mobileDeviceDisplayFields.addAll(ReconFieldHelper.getDisplayFieldsForMobileDeviceSearches("Security"));


        MigrateSearchCriteria msc = new MigrateSearchCriteria();
        // Copying into new maps means the renamed entries added below do not change the maps held
        // by msc.
        Map<String, String> computerSubstitutions = new HashMap<>();
        computerSubstitutions.putAll(msc.computerSubstitutions);
        Map<String, String> mobileDeviceSubstitutions = new HashMap<>();
        mobileDeviceSubstitutions.putAll(msc.deviceSubstitutions);


        //These are renamed and will need converting
        mobileDeviceSubstitutions.put("MD Info Link", "Info Link");
        mobileDeviceSubstitutions.put("Mobile Device Model Details", "Model Identifier");


        // These plain name lists are what the contains checks below look up.
        List<String> computerDisplayFieldNames = new ArrayList<>();
        for (ReconField rf : computerDisplayFields)
        {
            computerDisplayFieldNames.add(rf.getName());
        }
        List<String> mobileDeviceDisplayFieldNames = new ArrayList<>();
        for (ReconField rf : mobileDeviceDisplayFields)
        {
            mobileDeviceDisplayFieldNames.add(rf.getName());
        }

        List<String> computerFields = new ArrayList<>();
        List<String> mobileDeviceFields = new ArrayList<>();

        //Test to see if there are recon fields
        try
        {
            // This query only tests whether recon_fields has at least one row. The values
            // themselves are ignored.
            String sql = "SELECT field_name FROM recon_fields";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                foundReconFields = true;
            }
        } catch (Throwable t)
        {
            // A failure here leaves foundReconFields false, so the default checked flags are used,
            // and succeeded is not changed.
            jamfLog.error("", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        if (foundReconFields)
        {
            try
            {

                // The four excluded names are never added from recon_fields in any form, whether
                // old or renamed.
                String sql = "SELECT field_name FROM recon_fields WHERE checked=1 AND field_name NOT IN (?, ?, ?, ?)";
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                ps.setString(1, "MD Info Link");
                ps.setString(2, "Mobile Device Display Name");
                ps.setString(3, "Info Link");
                ps.setString(4, "Computer Name");
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    fields.add(rs.getString("field_name"));
                }

                DataSource.closeResultSet(ps, rs);
            } catch (Throwable e)
            {
                succeeded = false;
                jamfLog.error("", e);
            } finally
            {
                DataSource.closeResultSet(ps, rs);
            }
            for (String field : fields)
            {
                // Extension attribute rows in recon_fields are skipped. Extension attributes reach
                // the lists only through the extension_attributes query further down.
                if (!(field.startsWith("ExtensionAttribute")))
                {
                    //Use the renamed field where one exists, otherwise the field itself
                    if (computerDisplayFieldNames.contains(computerSubstitutions.get(field)))
                    {
                        computerFields.add(computerSubstitutions.get(field));
                    } else if (computerDisplayFieldNames.contains(field) && !computerSubstitutions.containsValue(field))
                    {
                        computerFields.add(field);
                    }

                    // The mobile lists follow the same rule, using the device map extended above.
                    if (mobileDeviceDisplayFieldNames.contains(mobileDeviceSubstitutions.get(field)))
                    {
                        mobileDeviceFields.add(mobileDeviceSubstitutions.get(field));
                    } else if (mobileDeviceDisplayFieldNames.contains(field) && !mobileDeviceSubstitutions.containsValue(field))
                    {
                        mobileDeviceFields.add(field);
                    }
                }
            }
        } else
        {
            // This branch runs when recon_fields has no rows or could not be read. It falls back
            // to each ReconField's own checked flag.
            for (ReconField rf : computerDisplayFields)
            {
                if (rf.getChecked())
                {
                    computerFields.add(rf.getName());
                }
            }
            for (ReconField rf : mobileDeviceDisplayFields)
            {
                if (rf.getChecked())
                {
                    mobileDeviceFields.add(rf.getName());
                }
            }
        }

        // This query runs in both branches. Platform 'osx' goes to computers, while any other
        // platform value, null included, goes to mobile devices. Rows with a null display name are
        // skipped.
        String sql = "SELECT display_name, platform FROM extension_attributes WHERE checked=1";
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                String extensionAttributeName = rs.getString("display_name");
                String platform = rs.getString("platform");
                if (extensionAttributeName != null)
                {
                    if ("osx".equals(platform))
                    {
                        computerFields.add(extensionAttributeName);
                    } else
                    {
                        mobileDeviceFields.add(extensionAttributeName);
                    }
                }
            }
        } catch (Throwable e)
        {
            succeeded = false;
            jamfLog.error("Error selecting extension attribute information", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Every account receives the same two lists, and they are written even when a query above
        // failed.
        for (Account u : AccountHelper.getUsers())
        {
            DefaultsCommand.defaultsWrite(u, "computerDisplayHeadings", computerFields);
            DefaultsCommand.defaultsWrite(u, "mobileDeviceDisplayHeadings", mobileDeviceFields);
        }

        // Because && short-circuits, UpdateUserPrivileges runs only when succeeded is still true.
        return succeeded && new UpdateUserPrivileges().process();
    }

}
