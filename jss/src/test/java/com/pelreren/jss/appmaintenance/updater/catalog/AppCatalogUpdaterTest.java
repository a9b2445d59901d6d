package com.pelreren.jss.appmaintenance.updater.catalog;

import static org.junit.Assert.assertEquals;

import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.utils.DateUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The iOS app catalog updater. The store's lookup service has a fixed address in the code, so the
 * stand-in is reached as the outbound HTTP proxy that the external communication settings name.
 */
public class AppCatalogUpdaterTest
{
    /**
     * One database and one fake store serve every test in the class and are dropped in tearDown.
     */
    private static TestDatabase database;
    private static TestDatabase.FakeService store;

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("catalog");
        store = new TestDatabase.FakeService((method, path, body, headers) -> {
            if (path.equals("/icon/512x512bb.png"))
            {
                return new Object[] {200, TestDatabase.png()};
            }
            // The store's reply is 200 only when the request names the store's host and asks for
            // exactly this app id, so a wrong host or lookup gets 404.
            boolean lookup = "itunes.apple.com".equals(headers.getFirst("Host")) && path.equals("/lookup?id=361309726&country=US");
            // store is read when the handler runs, after it has been assigned, so the artwork URL
            // points back at this same fake service.
            return new Object[] {lookup ? 200 : 404, "{\"resultCount\":1,\"results\":[{\"kind\":\"software\",\"trackId\":361309726,"
                    + "\"trackName\":\"Keynote\",\"version\":\"7.1\",\"description\":\"Presentations\",\"bundleId\":\"com.apple.Keynote\","
                    + "\"artworkUrl512\":\"" + store.url + "/icon/512x512bb.png\"}]}"};
        });
        database.execute("INSERT INTO external_communication_settings (external_communication_settings_id, proxy_type, http_proxy_host, http_proxy_port,"
                + " http_proxy_auth_username, http_proxy_auth_password) VALUES (1, 1, '127.0.0.1', " + store.server.getAddress().getPort() + ", '', '')");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        store.stop();
        database.drop();
    }

    /**
     * An App Store app kept up to date whose sync time has come gets the newer version, its
     * description and its icon from the store.
     */
    @Test
    public void appsDueForSyncGetTheStoresVersionDescriptionAndIcon()
    {
        MobileDeviceApp app = new MobileDeviceApp();
        app.setName("Keynote");
        app.setBundleID("com.apple.Keynote");
        app.setVersion("7.0");
        app.setiTunesStoreURL("https://itunes.apple.com/us/app/keynote/id361309726?mt=8");
        app.setKeepDescriptionAndIconUpToDate(true);
        // A sync time of the current second since midnight makes the app due on this run.
        app.setITunesSyncTime(DateUtils.getSecondsSinceMidnight());
        assertEquals(true, app.create(null));

        CatalogUpdaterFactory.buildCatalogUpdaterFor(MobileDeviceApp.class).run();

        MobileDeviceApp updated = (MobileDeviceApp) app.read(null);
        assertEquals("7.1", updated.getVersion());
        assertEquals("Presentations", updated.getDescription());
        // The icon name is the last path segment of artworkUrl512.
        assertEquals("512x512bb.png", updated.getIconName());
    }
}
