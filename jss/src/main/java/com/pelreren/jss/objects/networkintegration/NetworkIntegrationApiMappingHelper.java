package com.pelreren.jss.objects.networkintegration;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

/**
 * Caches the two-way map between integration IDs and random API subpaths, and loads and saves it
 * in the database table.
 */
public class NetworkIntegrationApiMappingHelper
{

    private static final Logger jamfLog = Logger.getLogger(NetworkIntegrationApiMappingHelper.class);

    private static final int API_TOKEN_LENGTH = 4;
    private static final int MAX_API_TOKEN_TRIES = 5;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Stays null until updateMappings runs; both lookup methods throw a NullPointerException
     * before then.
     */
    private static BiMap<Integer, String> mapping = null;

    /**
     * Returns length characters drawn uniformly from the 36 lowercase letters and digits; a length
     * below 1 gives "".
     */
    private static String makeToken(int length)
    {
        if (length < 1)
        {
            return "";
        }
        String key = "0123456789abcdefghijklmnopqrstuvwxyz";

        //using the shared random source
        SecureRandom random = RANDOM;

        String result = "";
        //generate the given length of the resultant code
        for (int i = 0; i < length; i++)
        {
            // finding a random index between 0 and the length of the key
            int INDEX = random.nextInt(key.length());
            // adding the selected element to the result
            result += key.charAt(INDEX);
        }

        return result;
    }

    /**
     * Deletes the Network Integration mapping for the corresponding network integration ID.
     * @param networkIntegrationId the unique network integration ID.
     */
    public static void deleteApiMapping(int networkIntegrationId)
    {
        PreparedStatement ps = null;
        String sql = "DELETE FROM network_integration_api_mapping WHERE network_integration_settings_id=?";
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, networkIntegrationId);
            DataSource.execute(ps);
        } catch (Exception t)
        {
            jamfLog.error("", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private static BiMap<Integer, String> getApiMappings()
    {
        BiMap<Integer, String> result = HashBiMap.create();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT * FROM network_integration_api_mapping";

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // HashBiMap.put throws when two IDs share a subpath; that is caught below and null
                // is returned.
                result.put(rs.getInt("network_integration_settings_id"), rs.getString("api_subpath"));
            }
        } catch (Exception t)
        {
            jamfLog.error("", t);
            return null;
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return result;
    }

    /**
     * Obtains the corresponding network integration ID for the given subpath, if available.
     *
     * @param subpath the subpath to translate.
     * @return the corresponding network integration ID, or {@code -1} if not available.
     */
    public static int getNetworkIntegrationIdForSubPath(String subpath)
    {
        // The inverse view maps subpath back to ID; an unknown subpath gives -1.
        Integer id = mapping.inverse().get(subpath);
        if (id == null)
        {
            return -1;
        }
        return id;
    }

    /**
     * Obtains the corresponding subpath for the given network integration ID, if available.
     *
     * @param id the network integration ID.
     * @return the corresponding subpath, or {@code null} if not available.
     */
    public static String getSubPathForNetworkIntegrationId(int id)
    {
        return mapping.get(id);
    }
    /**
     * Updates the internal cache of API mappings.
     *
     * @param networkIntegrations the list of network integration IDs that need mappings. Any without mappings are
     * given them.
     */
    public static void updateMappings(List<NetworkIntegration> networkIntegrations)
    {
        // The mapping is reloaded from the database on each call and replaces the cache in one
        // assignment at the end.
        BiMap<Integer, String> currentMappings = getApiMappings();
        if (currentMappings == null)
        {
            return;
        }
        // values() is a live view, so subpaths added in the loop are seen by later uniqueness
        // checks.
        Collection<String> allSubpaths = currentMappings.values();
        for (NetworkIntegration ni : networkIntegrations)
        {
            if (!currentMappings.containsKey(ni.getID()))
            {
                String subpath = makeUniqueToken(allSubpaths);
                // An empty token means all tries collided; that integration is left unmapped and
                // retried on the next call.
                if (!subpath.isEmpty())
                {
                    currentMappings.put(ni.getID(), subpath);
                    // A failed insert is only logged, so the cache can hold a mapping that the
                    // database lacks.
                    saveMapping(ni.getID(), subpath);
                }
            }
        }

        mapping = currentMappings;
    }

    private static void saveMapping(int id, String subpath)
    {
        PreparedStatement ps = null;
        String sql = "INSERT INTO network_integration_api_mapping (network_integration_settings_id, api_subpath) VALUES(?, ?)";

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, id);
            ps.setString(2, subpath);
            DataSource.execute(ps);

        } catch (Exception t)
        {
            jamfLog.error("", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

    }

    /**
     * Tries at most MAX_API_TOKEN_TRIES random 4-character tokens (36^4 = 1,679,616 possible) and
     * returns "" if every one is already taken.
     */
    private static String makeUniqueToken(Collection<String> allSubpaths)
    {
        String token = "";
        for (int i = 0; i < MAX_API_TOKEN_TRIES; i++)
        {
            token = makeToken(API_TOKEN_LENGTH);
            boolean exists = allSubpaths.contains(token);
            if (!exists)
            {
                break;
            }
            token = "";
        }

        return token;
    }
}
