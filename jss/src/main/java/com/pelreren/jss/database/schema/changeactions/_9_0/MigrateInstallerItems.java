/*
 * Reads every os_installer_categories row into OSInstallerCategory objects. It then sets
 * os_installer_category_id in one batch on the os_installer_items rows whose package_id and
 * category_label match each category. A read that fails partway marks the result false, but
 * categories already read are still applied. With no categories the update is skipped.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.packages.OSInstallerCategory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Migrates "category_label" values in the os_installer_items table column into proper categories.
 */
public class MigrateInstallerItems extends DatabaseChangeAction
{
    private static final Logger jamfLog = Logger.getLogger(MigrateInstallerItems.class);

    @Override
    public boolean process()
    {
        boolean worked = true;
        List<OSInstallerCategory> installerCat = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String SQL_STRING;
            SQL_STRING = "SELECT * FROM os_installer_categories";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                // Each object is built from the current row of the result set.
                installerCat.add(new OSInstallerCategory(rs));
            }
        } catch (Throwable t)
        {
            jamfLog.error("Error reading os installer categories for migration", t);
            worked = false;
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        if (!installerCat.isEmpty())
        {
            try
            {
                // For example, a category with id 5, package 12 and label 'Tools' sets category id
                // 5 on every item of package 12 labelled 'Tools'.
                String SQL_STRING = "UPDATE os_installer_items SET os_installer_category_id = ? WHERE package_id = ? AND category_label = ?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                for (OSInstallerCategory osInstallerCategory : installerCat)
                {
                    ps.setInt(1, osInstallerCategory.getId());
                    ps.setInt(2, osInstallerCategory.getPackageID());
                    ps.setString(3, osInstallerCategory.getLabel());
                    // The statement gets one batch entry per category, and all of them go to the
                    // database in the single executeBatch call.
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Throwable t)
            {
                jamfLog.error("Error updating installer items with category IDs", t);
                // Any failure here also sets worked to false, so the method reports failure if
                // either the read or the update failed.
                worked = false;
            } finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }

        return worked;
    }
}
