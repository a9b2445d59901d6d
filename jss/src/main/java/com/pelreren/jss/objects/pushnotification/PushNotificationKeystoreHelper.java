/*
 * Stores push notification keystores through DataSource prepared statements, encrypting each
 * password with PasswordService before it is written. Each successful create, update and delete,
 * and each refresh, rebuilds a class-wide map from keystore type to keystore. The static getters
 * load that map lazily on first use. The expiry checks read certificate dates from the cached
 * keystores, except for the proxy type, which reads the push proxy settings instead. reloadCache
 * and getKeystore are both static synchronized, so a lookup never sees a rebuild half done.
 */
package com.pelreren.jss.objects.pushnotification;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore.PushNotificationKeystoreType;
import com.pelreren.jss.objects.pushproxy.PushProxySettingsHelper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Stores the push notification keystores (push_notification_keystores, one per type) and keeps
 * the latest of each type cached for the push connections; refresh reloads the cache.
 */
public class PushNotificationKeystoreHelper extends CRUDHelper<PushNotificationKeystore>
{
    private static final Logger jamfLog = Logger.getLogger(PushNotificationKeystoreHelper.class);

    /** A certificate counts as expiring within this many days of its end. */
    private static final int EXPIRING_DAYS = 30;

    /** The push proxy token counts as expiring within this many hours of its end. */
    private static final int PROXY_EXPIRING_HOURS = 12;

    /**
     * Null means nothing has loaded yet, or every load so far has failed. A rebuild replaces the
     * whole map and never edits it in place.
     */
    private static Map<PushNotificationKeystoreType, PushNotificationKeystore> cache = null;

    public PushNotificationKeystoreHelper()
    {
        super(new PushNotificationKeystore());
    }

    @Override
    protected boolean create(PushNotificationKeystore keystore)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO push_notification_keystores (keystore_password_encrypted, keystore, keystore_type) VALUES (?, ?, ?)");
            // The type is stored as its int value, and reloadCache maps it back when the row is
            // read.
            ps.setString(1, PasswordService.encrypt(keystore.getKeystorePassword()));
            ps.setBytes(2, keystore.getKeystoreAsRawBytes());
            ps.setInt(3, keystore.getType().getValue());
            keystore.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // Reloading right after the insert lets the static getters see the new keystore at
            // once. A failed reload does not make create return false, because reloadCache handles
            // its own errors.
            reloadCache();
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error creating push notification keystore", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected PushNotificationKeystore read(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM push_notification_keystores WHERE push_notification_keystores_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Only the first row is used; no matching row, or an SQL error, gives null.
            return rs.next() ? new PushNotificationKeystore(rs) : null;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error reading push notification keystore " + id, e);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    @Override
    protected boolean update(PushNotificationKeystore keystore)
    {
        PreparedStatement ps = null;
        try
        {
            // All three columns are rewritten, type included, so changing a keystore's type moves
            // it to another slot in the cache.
            ps = DataSource.prepareStatementForExecute("UPDATE push_notification_keystores SET keystore_password_encrypted = ?, keystore = ?, keystore_type = ? WHERE push_notification_keystores_id = ?");
            ps.setString(1, PasswordService.encrypt(keystore.getKeystorePassword()));
            ps.setBytes(2, keystore.getKeystoreAsRawBytes());
            ps.setInt(3, keystore.getType().getValue());
            ps.setInt(4, keystore.getID());
            DataSource.execute(ps);
            reloadCache();
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error updating push notification keystore " + keystore.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean delete(PushNotificationKeystore keystore)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM push_notification_keystores WHERE push_notification_keystores_id = ?");
            ps.setInt(1, keystore.getID());
            DataSource.execute(ps);
            // Once the row is gone, the rebuilt cache falls back to the next highest id of the
            // same type, or to no entry for that type.
            reloadCache();
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error deleting push notification keystore " + keystore.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public void refresh()
    {
        super.refresh();
        // The static cache is reloaded after the inherited refresh, so the push lookups match the
        // stored rows.
        reloadCache();
    }

    /**
     * Reads every stored keystore; of several of one type the one with the highest id wins.
     */
    private static synchronized void reloadCache()
    {
        Map<PushNotificationKeystoreType, PushNotificationKeystore> keystores = new EnumMap<PushNotificationKeystoreType, PushNotificationKeystore>(PushNotificationKeystoreType.class);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Rows come in ascending id order and put overwrites, so the last row of each type
            // wins. For example, MDM rows 3 and 5 leave row 5 cached.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM push_notification_keystores ORDER BY push_notification_keystores_id");
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                PushNotificationKeystore keystore = new PushNotificationKeystore(rs);
                // Rows whose type reads as null get no cache slot.
                if (keystore.getType() != null)
                {
                    keystores.put(keystore.getType(), keystore);
                }
            }
            // The map is assigned only after every row has been read; on an SQLException the
            // previous cache, or null, stays in place.
            cache = keystores;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error reading push notification keystores", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    private static synchronized PushNotificationKeystore getKeystore(PushNotificationKeystoreType type)
    {
        if (cache == null)
        {
            // If this load fails, the cache stays null and the next lookup tries again.
            reloadCache();
        }
        return cache == null ? null : cache.get(type);
    }

    /**
     * The keystore of the MDM push certificate, or null when none is stored.
     */
    public static PushNotificationKeystore getMdmKeystore()
    {
        return getKeystore(PushNotificationKeystoreType.MDM);
    }

    /**
     * The keystore of the iOS Self Service app's push certificate, or null when none is stored.
     */
    public static PushNotificationKeystore getSelfServiceKeystore()
    {
        return getKeystore(PushNotificationKeystoreType.APP);
    }

    /**
     * For the proxy type: its access token expires within PROXY_EXPIRING_HOURS; for the others:
     * the stored certificate expires within EXPIRING_DAYS. Nothing stored is nothing expiring.
     */
    public static boolean isExpiring(PushNotificationKeystoreType type)
    {
        if (type == PushNotificationKeystoreType.PROXY)
        {
            if (!PushProxySettingsHelper.isConfigured())
            {
                return false;
            }
            long expiresOn = PushProxySettingsHelper.getPushProxySettings().getExpiresOn();
            // Already expired counts as expiring too, because the difference turns negative. For
            // example, 6 hours left gives 6 < 12, so true.
            return expiresOn - System.currentTimeMillis() < TimeUnit.HOURS.toMillis(PROXY_EXPIRING_HOURS);
        }
        Date expiration = getExpirationDate(type);
        // For example, 20 days left gives true, as does a past date; no keystore of the type gives
        // false.
        return expiration != null && expiration.getTime() - System.currentTimeMillis() < TimeUnit.DAYS.toMillis(EXPIRING_DAYS);
    }

    public static boolean isExpired(PushNotificationKeystoreType type)
    {
        if (type == PushNotificationKeystoreType.PROXY)
        {
            // Reaching the exact expiry millisecond already counts as expired.
            return PushProxySettingsHelper.isConfigured() && PushProxySettingsHelper.getPushProxySettings().getExpiresOn() <= System.currentTimeMillis();
        }
        Date expiration = getExpirationDate(type);
        return expiration != null && expiration.getTime() <= System.currentTimeMillis();
    }

    /**
     * Whole days until the MDM push certificate expires, negative once expired; 0 without one.
     */
    public static int getDaysUntilExpires()
    {
        Date expiration = getExpirationDate(PushNotificationKeystoreType.MDM);
        // toDays truncates toward zero: 36 hours left gives 1, 36 hours past gives -1, and
        // anything within a day either side gives 0, the same as having no certificate.
        return expiration == null ? 0 : (int) TimeUnit.MILLISECONDS.toDays(expiration.getTime() - System.currentTimeMillis());
    }

    private static Date getExpirationDate(PushNotificationKeystoreType type)
    {
        PushNotificationKeystore keystore = getKeystore(type);
        return keystore == null ? null : keystore.getExpirationDate();
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // This helper offers no frequency distribution metric; callers get null, not an empty
        // list.
        return null;
    }
}
