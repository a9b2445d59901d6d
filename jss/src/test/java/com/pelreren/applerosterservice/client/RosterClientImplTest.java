/*
 * Drives RosterClientImpl's person download against an in-process HTTP server on a free loopback
 * port. The handler stands in for the roster service. It refuses any session header except the
 * renewed token with 401. It serves a first page with a cursor and more to follow, then a last
 * page once the request body carries a cursor. The test supplies executors, a token provider whose
 * current token is stale, and a callback that records each person. It then waits on the callback
 * future and checks success and the collected set.
 */
package com.pelreren.applerosterservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.ApplePerson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class RosterClientImplTest
{
    /**
     * A roster sync download: the expired session token is renewed, both pages are read, every
     * person reaches the callback, and the future completes only after all were handled.
     */
    @Test
    public void personsArriveOverPagesAfterTokenRenewal() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back when building the base URL.
        HttpServer roster = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        roster.createContext("/roster/persons", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // The body decides the page: without a "cursor" key the first page is served, and
                // with one the last.
                String request = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
                String page;
                if (!"renewed".equals(exchange.getRequestHeaders().getFirst("X-ADM-Auth-Session")))
                {
                    // Any request still sending the expired token gets 401 with no body (length
                    // -1). The test passes only if the client then retries with the renewed token.
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                    return;
                }
                else if (!request.contains("\"cursor\""))
                {
                    // The first page has one person, cursor c1 and more_to_follow true, so the
                    // client must ask again, sending that cursor.
                    page = "{\"persons\":[{\"unique_identifier\":\"p1\",\"name\":\"Ann\",\"managed_apple_id\":\"ann@school.example\"}],"
                            + "\"cursor\":\"c1\",\"more_to_follow\":true}";
                }
                else
                {
                    // No cursor and more_to_follow false end the download. This person omits
                    // managed_apple_id and adds grade, so optional fields are exercised both ways.
                    page = "{\"persons\":[{\"unique_identifier\":\"p2\",\"name\":\"Bob\",\"grade\":\"5\"}],\"more_to_follow\":false}";
                }
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        roster.start();
        // All three executors and the server are stopped in the finally, even when an assertion
        // fails.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        try
        {
            // Synchronized because onReceived may run on several executor threads at once.
            final Set<String> received = Collections.synchronizedSet(new HashSet<String>());
            MultipartCallbackFuture<ApplePerson> callback = new MultipartCallbackFuture<ApplePerson>()
            {
                @Override
                public void onReceived(ApplePerson person)
                {
                    try
                    {
                        received.add(person.getUniqueIdentifier() + "/" + person.getName());
                    }
                    finally
                    {
                        // Placed in finally so each delivered person is marked handled even if
                        // recording it throws.
                        decrementReceived();
                    }
                }
            };

            RosterClient client = new RosterClientImpl();
            client.setBaseUrl("http://127.0.0.1:" + roster.getAddress().getPort() + "/roster/");
            client.getPersons(callback, executor, scheduler, new OAuthTokenProvider()
            {
                @Override
                public String getSessionToken()
                {
                    return "expired";
                }

                @Override
                public String renewSessionToken()
                {
                    return "renewed";
                }
            });

            // A bounded wait, so a download that never completes fails the test after 30 seconds
            // instead of hanging it.
            callback.get(30, TimeUnit.SECONDS);
            assertTrue(callback.isSuccess());
            // A set comparison ignores arrival order. Each entry is an id/name pair from one page.
            assertEquals(new HashSet<String>(Arrays.asList("p1/Ann", "p2/Bob")), received);
        }
        finally
        {
            executor.shutdownNow();
            scheduler.shutdownNow();
            roster.stop(0);
        }
    }
}
