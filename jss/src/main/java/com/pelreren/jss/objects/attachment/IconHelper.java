/*
 * Persists icons in the icons table and keeps static snapshots of them for fast lookup. refresh
 * loads every row's ID and name, without contents, into a list, an ID map and a lower-cased name
 * map. The static getters read those snapshots, which are null until refresh first succeeds. Bytes
 * are fetched separately by getIconContents, the loader behind each Icon's content cache. create,
 * replaceIcon and updateOldIcon each write rows and keep their own ordering of insert, update and
 * delete.
 */
package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.Selector;

import java.io.IOException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class IconHelper extends CRUDHelper<Icon>
{
    private static Logger jamfLog = Logger.getLogger(IconHelper.class);

    public IconHelper()
    {
        super(new Icon());
    }

    /**
     * Shared by every helper instance. Only refresh assigns them, replacing all three together;
     * none of them is edited in place.
     */
    private static List<Icon> icons = null;
    private static Map<Integer, Icon> iconsByID = null;
    private static Map<String, Icon> iconsByName = null;

    protected boolean create(Icon icon)
    {
        boolean success = true;
        PreparedStatement ps = null;
        try
        {
            final String STATEMENT_INSERT = "INSERT INTO icons () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            icon.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // now save the icon itself so we don't put NULLs in the icon
            success = update(icon);

        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        if (!success)
        {
            delete(icon);
        }

        return success;
    }

    /**
     * Returns null when no row matches or the query throws. Contents are not loaded here.
     */
    protected Icon read(int id)
    {
        Icon icon = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            final String STATEMENT_SELECT_BY_ID = "SELECT icon_id, filename FROM icons WHERE icon_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                icon = new Icon(rs);
            }
            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return icon;
    }

    /**
     * Bytes are taken through getContents, that is the icon's content cache, not a plain field.
     * The method returns true once the statement executes, even if no row has that ID.
     */
    protected boolean update(Icon icon)
    {
        byte[] content = icon.getContents();
        PreparedStatement ps = null;
        boolean output = false;
        try
        {
            final String STATEMENT_UPDATE = "UPDATE icons SET filename=?, contents=? WHERE icon_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, icon.getName());
            ps.setBytes(2, content);
            ps.setInt(3, icon.getID());
            DataSource.execute(ps);
            output = true;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    protected boolean delete(Icon icon)
    {
        PreparedStatement ps = null;
        boolean output = false;
        try
        {
            final String STATEMENT_DELETE = "DELETE FROM icons WHERE icon_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            // Returns true once the statement executes, whether or not a row was removed.
            ps.setInt(1, icon.getID());
            DataSource.execute(ps);
            output = true;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    public void refresh()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Builds into temporaries, so a query that fails part way leaves the previous
            // snapshots in use.
            List<Icon> iconsTmp = new ArrayList<Icon>();
            Map<Integer, Icon> iconsByIDTmp = new HashMap<Integer, Icon>();
            Map<String, Icon> iconsByNameTmp = new HashMap<String, Icon>();

            final String STATEMENT_SELECT_ALL = "SELECT icon_id, filename FROM icons";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                Icon icon = new Icon(rs);
                iconsTmp.add(icon);
                iconsByIDTmp.put(icon.getID(), icon);
                // Keys are lower-cased, which is why getIconByName lower-cases its argument. Two
                // names that differ only in case share a key, and the later row wins.
                iconsByNameTmp.put(icon.getName().toLowerCase(), icon);
            }

            icons = iconsTmp;
            iconsByID = iconsByIDTmp;
            iconsByName = iconsByNameTmp;

            super.refresh();
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * A null icon counts as success with nothing written. ID -1 goes to create and any other ID to
     * update, both through the base methods with a null user.
     */
    public boolean insertIcon(Icon icon)
    {
        if (icon == null)
        {
            return true;
        }
        boolean success;

        if (icon.getID() == -1)
        {
            success = create(icon, null);
        }
        else
        {
            success = update(icon, (Account) null);
        }
        return success;
    }

    /**
     * Returns the shared snapshot list itself, which is null before the first refresh.
     */
    public static synchronized List<Icon> getIcons()
    {
        return icons;
    }

    /**
     * Get a list of Icons but filter out ones that are unsupported for the given extensions
     *
     * @param unsupportedExtensions Extensions to exclude the names of. <code>Icon.Extension.ICON</code> prevents returning
     *                              .ico files and so on
     * @return List of supported Icons
     */
    public static synchronized List<Icon> getIcons(final Icon.Extension... unsupportedExtensions)
    {
        // Copies the snapshot, so removing entries leaves the shared list untouched. The suffix
        // test is case-sensitive: with Extension.GIF, "a.gif" is dropped but "a.GIF" is kept.
        List<Icon> icons = new ArrayList<Icon>(IconHelper.getIcons());
        CollectionUtils.remove(icons, new Selector<Icon>()
        {
            public boolean matches(Icon o)
            {
                for (Icon.Extension ext : unsupportedExtensions)
                    if (o.getName().endsWith(ext.getExtension()))
                        return true;
                return false;
            }
        });
        return icons;
    }

    /**
     * IDs not found in the snapshot are skipped without error. The remaining icons are then sorted
     * by name.
     */
    public static synchronized List<Icon> getIcons(List<Integer> iconIDs)
    {
        List<Icon> icons = new ArrayList<Icon>();
        for (Integer id : iconIDs)
        {
            Icon icon = getIconByID(id);
            if (icon != null)
            {
                icons.add(icon);
            }
        }

        return sortByName(icons);
    }

    private static Map<Integer, Icon> getIconsByID()
    {
        return iconsByID;
    }

    private static Map<String, Icon> getIconsByName()
    {
        return iconsByName;
    }

    public static Icon getIconByID(int id)
    {
        return getIconsByID().get(id);
    }

    /**
     * Reads only the contents column. It returns null when no row matches or the query throws.
     */
    public static byte[] getIconContents(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT contents FROM icons WHERE icon_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
                return rs.getBytes(1);
        }
        catch (Exception t)
        {
            jamfLog.error(t, t);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return null;
    }

    /**
     * A string that does not parse as an integer looks up ID -1, the unsaved-icon marker.
     */
    public static Icon getIconByID(String StringID)
    {
        int id = -1;
        try
        {
            id = Integer.parseInt(StringID);
        }
        catch (NumberFormatException e)
        {
            // not an int, it is ok
        }
        return getIconsByID().get(id);
    }

    public static Icon getIconByName(String name)
    {
        // name must not be null; matching ignores case because the map keys are lower-cased.
        return getIconsByName().get(name.toLowerCase());
    }

    /**
     * True only when a different ID already holds the name, ignoring case; an icon matched to
     * itself does not count. For example, naming ID 4 "Logo.png" while ID 9 is "logo.PNG" returns
     * true.
     */
    public static boolean nameExists(Icon icon)
    {
        Icon existing = getIconByName(icon.getName());
        return existing != null && existing.getID() != icon.getID();
    }

    public static InputField.SelectOptions getIconOptions()
    {
        // Each option uses the icon ID as its value and the file name as its label, in snapshot
        // order.
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (Icon o : getIcons())
        {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    /**
     * Replace an old icon with a new one. The new icon is inserted first; the old one is
     * deleted only if the insert succeeded.
     *
     * @param oldId       Old icon ID
     * @param newName     New icon name
     * @param newContents New icon contents
     * @return Returns the ID of the new icon, or -1 if it could not be inserted
     */
    public static int replaceIcon(int oldId, String newName, byte[] newContents)
    {
        // Unlike create, this inserts the name and bytes in one statement. The old row is deleted
        // only after a new ID comes back. A failed delete is logged and the new ID is still
        // returned. The snapshots are reloaded in every case.
        int newIconId = -1;
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_INSERT_ICON = "INSERT INTO icons (filename, contents) VALUES(?, ?)";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT_ICON);
            ps.setString(1, newName);
            ps.setBytes(2, newContents);
            newIconId = DataSource.executeInsertAndReturnAutoID(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("Error inserting new icon", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        if (newIconId != -1)
        {
            try
            {
                String STATEMENT_DELETE_ICON = "DELETE FROM icons WHERE icon_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_ICON);
                ps.setInt(1, oldId);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error deleting old icon", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }

        new IconHelper().refresh();

        return newIconId;
    }

    /**
     * Downloads an icon from the given URL and saves it.
     *
     * @param iconURL Icon URL to download. The file name at its end must have a valid image extension.
     * @return The saved icon
     * @throws IOException if the icon cannot be downloaded
     * @throws UnsupportedImageExtension if the file name has no supported extension
     */
    public Icon saveIconFromUrl(String iconURL) throws IOException, UnsupportedImageExtension
    {
        // The file name is the text after the last slash, so ".../img/logo.png" gives "logo.png",
        // while "logo.png?x=1" fails the extension check and throws. The whole download is read
        // into memory before the icon is built.
        Icon icon = new Icon(iconURL.substring(iconURL.lastIndexOf('/') + 1), IOUtils.toByteArray(
                new URL(iconURL).openStream()
        ));

        icon.create(null);

        return icon;
    }

    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Counts all icon rows as one metric entry with an empty type.
        return buildFrequencyDistributionList("SELECT COUNT(*) as cnt, '' as metricType FROM icons");
    }

    /**
     * Moves the newer icon's data onto the older ID, so anything pointing at oldIconId sees the
     * new name and bytes. newIconId must be in the static snapshot, or newIcon is null.
     */
    public void updateOldIcon(int newIconId, int oldIconId)
    {
        // delete the new row and write its data into the old one
        Icon newIcon = getIconByID(newIconId);
        delete(newIcon, null);

        // Re-pointing the ID after the delete makes the update below write into the old row
        // instead of the removed one.
        newIcon.setID(oldIconId);
        update(newIcon, (Account) null);
    }
}
