/*
 * Looks up downloadable_files rows. One method builds a DownloadableFile for every row that has an
 * MD5 hash, and the other resolves a file name to its id. Both log database errors instead of
 * throwing them.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.downloadablefiles.DatabaseReadException;
import com.pelreren.jss.exceptions.downloadablefiles.InvalidFileID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lookups over the downloadable_files table.
 */
public class DownloadableFileHelper
{

    private static Logger jamfLog = Logger.getLogger(DownloadableFileHelper.class);

    /**
     * Returns a List of all Downloadable files that have MD5 hashes
     */
    public static List<DownloadableFile> getAvailableDownloadableFiles()
    {
        final String SQL_STRING = "SELECT downloadable_file_id FROM downloadable_files WHERE md5_hash IS NOT NULL";
        PreparedStatement ps = null;
        ResultSet rs = null;

        // The ids are gathered first and the result set is closed before any DownloadableFile is
        // built, since each constructor runs its own query.
        List<Integer> ids = new ArrayList<Integer>();
        List<DownloadableFile> files = new ArrayList<DownloadableFile>();

        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt("downloadable_file_id"));
            }
        } catch (Exception e) {
            jamfLog.error("Error lookin up downloadable files (1)", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // The try surrounds the whole loop, so the first id that fails to load stops it, and only
        // the files built before that id are returned.
        try {
            for (Integer i : ids) {
                files.add(new DownloadableFile(i));
            }
        } catch (InvalidFileID e) {
            jamfLog.error("Error lookin up downloadable files (2)", e);
        } catch (DatabaseReadException e) {
            jamfLog.error("Error lookin up downloadable files (2)", e);
        }

        return files;
    }

    /**
     * Returns -1 for a null name, for no match or on an error. When several rows share the name,
     * only the first row the query returns is used.
     */
    public static int lookupIDForName(String fileName)
    {
        int id = -1;
        if (fileName == null) {
            return id;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT downloadable_file_id FROM downloadable_files WHERE name = ?");
            ps.setString(1, fileName);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                id = rs.getInt("downloadable_file_id");
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.debug("Error looking up downloadable file id", e);
            id = -1;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return id;
    }
}
