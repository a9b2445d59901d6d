/*
 * Fills in the bundle ID and free flag for existing mobile device apps that have a store URL, as
 * one database upgrade step. process first loads each such app into memory and closes that result
 * set. For each app with an empty bundle ID, it looks up an identifier in iphone_applications by
 * app name and writes it back. It then sends one GET lookup for all the apps' store IDs and writes
 * is_free for each returned result whose trackId matches a loaded app. Any exception inside the
 * lookup block is only logged, so process still returns true, while earlier exceptions make it
 * return false.
 */
package com.pelreren.jss.database.schema.changeactions._8_3;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONObject;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpgradeTo83 extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(UpgradeTo83.class);

    @Override
    public boolean process() {
        // Stays true unless an exception reaches the outer catch, and is what process reports as
        // the step's result.
        boolean succeeded = true;
        PreparedStatement ps = null;

        try {
            //Need to get 'Is Free' field for existing Mobile Device Apps
            //First, get ids for those apps
            String appIDs = "";

            List<MobileDeviceApp> apps = new ArrayList<MobileDeviceApp>();
            // Keyed by store ID so each lookup result's trackId can be matched back to its app;
            // apps sharing a store ID keep only the last one put.
            Map<String, MobileDeviceApp> appsByITunesStoreID = new HashMap<String, MobileDeviceApp>();

            // Only apps with a non-empty store URL are selected, so other apps get neither a
            // bundle ID nor a free flag in this step.
            String STATEMENT_SELECT = "SELECT * FROM mobile_device_apps WHERE itunes_store_url<>''";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ResultSet rs = DataSource.executeQuery(ps);

            // Rows are read into a new MobileDeviceApp here and added to apps for the loop that
            // follows.
            while (rs.next()) {
                MobileDeviceApp app = new MobileDeviceApp();
                app.setID(rs.getInt("mobile_device_app_id"));
                app.setName(rs.getString("app_name"));
                app.setiTunesStoreURL(rs.getString("itunes_store_url"));
                app.setBundleID(rs.getString("bundle_id"));
                apps.add(app);
            }
            // Closed before the loop because the loop reuses ps and rs for its per-app queries.
            DataSource.closeResultSet(ps, rs);

            for (MobileDeviceApp app : apps) {
                appsByITunesStoreID.put(app.getiTunesID(), app);
                // Example: store IDs 123 and 456 build "123,456,", and the trailing comma is
                // trimmed before the request is made.
                appIDs += app.getiTunesID() + ",";

                //Also retrieve bundle IDs if we have them
                if (app.getBundleID().equals("")) {
                    STATEMENT_SELECT = "SELECT DISTINCT(identifier) FROM iphone_applications WHERE application_name=? AND identifier<>?";
                    ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
                    ps.setString(1, app.getName());
                    ps.setString(2, "");
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        app.setBundleID(rs.getString(1));
                    }
                    DataSource.closeResultSet(ps, rs);

                    String STATEMENT_MIGRATE = "UPDATE mobile_device_apps SET bundle_id=? WHERE mobile_device_app_id=?";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                    ps.setString(1, app.getBundleID());
                    ps.setInt(2, app.getID());
                    DataSource.execute(ps);
                }
            }

            // No request is sent when no app was selected.
            if (!appIDs.equals("")) {
                if (appIDs.endsWith(",")) {
                    appIDs = appIDs.substring(0, appIDs.length() - 1);
                }

                HttpURLConnection connection = null;
                String baseURL = "http://ax.itunes.apple.com/WebObjects/MZStoreServices.woa/wa/wsLookup";
                // All IDs go into a single request, so the query string grows with the number of
                // apps.
                String id = "?id=" + appIDs;
                String fullURL = baseURL + id;
                try {
                    URL serverAddress = new URL(fullURL);
                    connection = null;

                    //set up out communications stuff
                    connection = (HttpURLConnection) serverAddress.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(true);
                    // Reads wait at most 10 seconds; no connect timeout is set.
                    connection.setReadTimeout(10 * 1000);

                    connection.connect();

                    //read data to string builder
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line + '\n');
                    }
                    //put result in a string
                    String contents = sb.toString();
                    jamfLog.debug(contents);
                    //parse it
                    JSONObject outer = new JSONObject(contents);
                    // Each entry's trackId is turned into text with toString so it can match the
                    // string keys of appsByITunesStoreID.
                    JSONArray results = outer.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        //store the free flag for matching apps
                        if (appsByITunesStoreID.containsKey(result.get("trackId").toString())) {
                            MobileDeviceApp app = appsByITunesStoreID.get(result.get("trackId").toString());
                            // The price text is passed to setFree, and MobileDeviceApp decides how
                            // it maps to the free flag.
                            app.setFree(result.get("price").toString());

                            String STATEMENT_MIGRATE = "UPDATE mobile_device_apps SET is_free=? WHERE mobile_device_app_id=?";
                            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                            // The flag is stored as 1 for free and 0 otherwise.
                            ps.setInt(1, app.isFree() ? 1 : 0);
                            ps.setInt(2, app.getID());
                            DataSource.execute(ps);
                        }
                    }
                } catch (Exception e) {
                    jamfLog.error("Error performing iTunes API Search: " + e.toString());
                } finally {
                    connection.disconnect();
                }
            }

        } catch (Exception e) {
            succeeded = false;
            jamfLog.error(e.toString());
        } finally {
            DataSource.closeStatement(ps);
        }
        return succeeded;
    }
}
