/*
 * Starts a local HttpServer on a free port for each test and points a RackspaceCloudFilesHelper at
 * it, so login, listing and metadata calls run over real HTTP. The answer method plays the
 * service. /auth checks the user and key headers and returns storage and CDN base URLs plus a
 * token, and every other path requires that token. start must run before helper, because helper
 * builds the authentication URL from base, which holds the chosen port.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.FilesObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the Cloud Files client against a small local server that answers like the service.
 */
public class RackspaceCloudFilesHelperTest {

    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        String body = "";
        int status;
        if (path.equals("/auth")) {
            // Only user jss with key key is accepted. The URL and token headers are sent either
            // way, so only the status tells success from failure.
            boolean valid = "jss".equals(exchange.getRequestHeaders().getFirst("X-Auth-User"))
                    && "key".equals(exchange.getRequestHeaders().getFirst("X-Auth-Key"));
            exchange.getResponseHeaders().add("X-Storage-Url", base + "/storage");
            exchange.getResponseHeaders().add("X-CDN-Management-Url", base + "/cdn");
            exchange.getResponseHeaders().add("X-Auth-Token", "t0k3n");
            status = valid ? 204 : 401;
        } else if (!"t0k3n".equals(token)) {
            // Any request that does not carry the token issued at login gets 401.
            status = 401;
        } else if (path.equals("/storage/packages") && exchange.getRequestMethod().equals("GET")) {
            // The listing gives size, hash and a timestamp with microseconds but no CDN address,
            // so the client must build that from the container's CDN headers.
            body = "[{\"name\":\"Firefox.pkg\",\"hash\":\"abc\",\"bytes\":42,\"content_type\":\"application/octet-stream\","
                    + "\"last_modified\":\"2017-03-01T10:15:30.123456\"}]";
            status = 200;
        } else if (path.equals("/cdn/packages")) {
            // These headers mark the container as CDN-enabled with plain and SSL URIs. getCDNURL
            // then appends a slash and the object name to the plain URI.
            exchange.getResponseHeaders().add("X-CDN-Enabled", "True");
            exchange.getResponseHeaders().add("X-CDN-URI", "http://cdn.invalid/c1");
            exchange.getResponseHeaders().add("X-CDN-SSL-URI", "https://cdn.invalid/c1");
            status = 204;
        } else {
            // Everything else, including a container or object that does not exist, gets 404.
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
        // body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        // close ends the exchange even when no body stream was opened.
        exchange.close();
    }

    private RackspaceCloudFilesHelper helper(String user, String key) {
        CloudDistributionPoint point = new CloudDistributionPoint();
        point.setUsername(user);
        point.setPassword(key);
        RackspaceCloudFiles connection = new RackspaceCloudFiles(point);
        // Authentication goes to the local server, and the storage and CDN URLs then come from the
        // headers that /auth returns.
        connection.setAuthenticationURL(base + "/auth");
        return new RackspaceCloudFilesHelper(connection);
    }

    /**
     * A listing gives each object with its size, checksum and address on the container's CDN.
     */
    @Test
    public void listsTheObjectsOfAContainer() throws Exception {
        RackspaceCloudFilesHelper rackspace = helper("jss", "key");
        assertTrue(rackspace.login());

        List<FilesObject> objects = rackspace.listObjects("packages", "", 100);

        assertEquals(1, objects.size());
        assertEquals(42, objects.get(0).getSize());
        assertEquals("abc", objects.get(0).getMd5sum());
        assertEquals("http://cdn.invalid/c1/Firefox.pkg", objects.get(0).getCDNURL());
        assertEquals("https://cdn.invalid/c1", rackspace.getCDNContainerInfo("packages").getSSLURL());
    }

    /**
     * Wrong credentials fail the login; a missing container or object is reported as absent
     * rather than as an error.
     */
    @Test
    public void reportsRefusedLoginsAndMissingItems() throws Exception {
        assertFalse(helper("jss", "wrong").login());

        RackspaceCloudFilesHelper rackspace = helper("jss", "key");
        rackspace.login();
        // The server answers 404 for this container, and containerExists turns that into false.
        assertFalse(rackspace.containerExists("nothing"));
        // A 404 for object metadata comes back as null.
        assertNull(rackspace.getObjectMetaData("packages", "Missing.pkg"));
    }
}
