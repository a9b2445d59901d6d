/*
 * Drives HTMLController directly with servlet objects faked by dynamic proxies, so routing,
 * session handling and error mapping are checked without a servlet container. The fakes write into
 * the test's own fields: the context reads its attributes from contextAttributes, requests store
 * theirs in requestAttributes, each dispatcher call lands in included, and each redirect or error
 * lands in redirects. All requests share one session until it is invalidated, after which the next
 * getSession call opens and records a new one. Page tests go through dispatch, which clears those
 * recorders first, so each assertion sees only the latest call.
 */
package com.pelreren.jss.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearch;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.TestServer;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.client.methods.HttpPost;
import org.junit.Test;

public class HTMLControllerTest {

    /** What the fakes below record. */
    private final Map<String, Object> contextAttributes = new HashMap<>();
    private final Map<String, Object> requestAttributes = new HashMap<>();
    /**
     * Pages handed to a request dispatcher, in call order; any dispatcher method counts, whether
     * include or forward.
     */
    private final List<String> included = new ArrayList<>();
    /**
     * Redirect targets and sendError codes alike, a code kept as its number in text, such as 404
     * as "404"; a non-empty list also makes the response report itself committed.
     */
    private final List<String> redirects = new ArrayList<>();
    /**
     * Every session opened, oldest first, so a test can count replacements and check that the old
     * one was invalidated.
     */
    private final List<FakeSession> sessions = new ArrayList<>();
    /** The browser's session, until it is invalidated. */
    private FakeSession session;

    /**
     * Before the server has started, every page gets the startup page; a database error outranks
     * a start in progress and sends every page to the database error page.
     */
    @Test
    public void pagesDuringStartupGetTheStartupPages() throws Exception {
        HTMLController controller = controller();
        contextAttributes.put(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS, true);

        controller.processRequest(request("/computers.html"), response());
        assertEquals("/WEB-INF/frontend/startup/startupWrapper.jsp", included.get(0));
        assertEquals("startup.jsp", requestAttributes.get("includePage"));

        // Nothing clears redirects between the two requests, so the error page being at index 0
        // also shows that the first request redirected nowhere.
        contextAttributes.put(InitializeServerThread.DATABASE_ERROR, new Exception("no database"));
        controller.processRequest(request("/computers.html"), response());
        assertEquals("/databaseConnectionError.html", redirects.get(0));
    }

    /**
     * Logging in replaces the session: the new one holds the old attributes, the old one is
     * invalidated.
     */
    @Test
    public void loginReplacesTheSession() {
        HttpServletRequest request = request("/index.html");
        // This getSession call opens the first session; preventSessionFixation has to invalidate
        // it and call getSession again to get the second, which is why two are recorded.
        request.getSession().setAttribute("lastTab", "General");

        HttpSession session = HTMLController.preventSessionFixation(request);

        assertEquals(2, sessions.size());
        assertTrue(sessions.get(0).invalidated);
        assertNotSame(sessions.get(0).proxy, session);
        assertEquals("General", session.getAttribute("lastTab"));
    }

    /**
     * The error codes of the responders become HTTP statuses; access denied is 403 for a
     * logged-in user, and an unknown code is a server error.
     */
    @Test
    public void responderErrorCodesBecomeHttpStatuses() {
        assertEquals(HttpServletResponse.SC_BAD_REQUEST, HTMLController.getErrorStatus(HTMLResponse.BAD_REQUEST));
        assertEquals(HttpServletResponse.SC_FORBIDDEN, HTMLController.getErrorStatus(HTMLResponse.ACCESS_DENIED_OUT_OF_SCOPE));
        assertEquals(HttpServletResponse.SC_NOT_FOUND, HTMLController.getErrorStatus(HTMLResponse.OBJECT_NOT_FOUND));
        assertEquals(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, HTMLController.getErrorStatus(HTMLResponse.ERROR_SAVING_OBJECT));
        // A code that only sets a status has no page to include, while the history code maps to
        // the shared object history page.
        assertNull(HTMLController.getIncludePage(null, HTMLResponse.BAD_REQUEST));
        assertEquals(HTMLController.OBJECT_HISTORY_PAGE, HTMLController.getIncludePage(null, HTMLResponse.INCLUDE_PAGE_CRUD_OBJECT_HISTORY));
    }

    /**
     * Pages past the licence check, on a running server: a list page or an assistant step without
     * a page is not found, not the page itself included again; a responder that redirects on
     * its own gets no second redirect; an advanced search's results page lists only its result;
     * a saved patch title links to its page, patch.html.
     */
    @Test
    public void pagesPastTheLicenceCheck() throws Exception {
        // A running server and a real admin account are needed here, because dispatch acts for
        // that account on objects the server stores.
        TestServer server = TestServer.start();
        try {
            TestServer.createAdmin();
            Account admin = AccountHelper.getUserByName(TestServer.ADMIN);
            HTMLController controller = controller();

            // A missing page arrives through sendError, which the response fake records as the
            // bare status "404".
            dispatch(controller, admin, "/peripherals.html");
            assertEquals(Arrays.asList("404"), redirects);
            dispatch(controller, admin, "/userContentSearchActionAssistant.html");
            assertEquals(Arrays.asList("404"), redirects);

            // Exactly one entry shows the controller left the responder's own redirect alone; a
            // second sendRedirect would have added another.
            dispatch(controller, admin, "/appleSchoolManagerInstance.html");
            assertEquals(Arrays.asList("/appleSchoolManagerInstance.html?id=-1&o=r"), redirects);

            // Two computers and two devices are posted through the REST API with id 0 and each
            // must be answered 201, so every search below has to pick one match out of two.
            for (String name : new String[] {"lab-mac", "office-mac"}) {
                assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/computers/id/0"), "<computer><general><name>" + name
                        + "</name></general></computer>"), TestServer.ADMIN, TestServer.ADMIN_PASSWORD).status);
                assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledevices/id/0"), "<mobile_device><general><name>" + name
                        + "-ipad</name><serial_number>" + name + "</serial_number><udid>" + name + "</udid></general></mobile_device>"),
                        TestServer.ADMIN, TestServer.ADMIN_PASSWORD).status);
            }
            // The criterion names lab-mac exactly, so office-mac must be absent from the listed
            // result.
            assertEquals(Arrays.asList("lab-mac"), searchResult(controller, admin, "/advancedComputerSearches.html", "FIELD_COMPUTER_DISPLAY_NAME", "Computer Name", "lab-mac"));
            assertEquals(Arrays.asList("lab-mac-ipad"), searchResult(controller, admin, "/advancedMobileDeviceSearches.html", "FIELD_MOBILE_DEVICE_DISPLAY_NAME", "Display Name", "lab-mac-ipad"));
            // a new user search starts with the user headings
            AdvancedSearch userSearch = (AdvancedSearch) dispatch(controller, admin, "/advancedUserSearches.html", "id", "-1", "o", "c").getTargetObject();
            assertEquals(admin.getDefaultUserHeadings(), userSearch.getDisplayFields());

            // the category list shows a category's priority once, however often it is opened
            assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/categories/id/0"), "<category><name>Tools</name><priority>5</priority></category>"),
                    TestServer.ADMIN, TestServer.ADMIN_PASSWORD).status);
            // The list is opened twice before the check, so a priority added again on each visit
            // would show up as a second value.
            dispatch(controller, admin, "/categories.html");
            assertEquals(Arrays.asList((Object) "5"), dispatch(controller, admin, "/categories.html").getListObjects().get(0).getDisplayFieldValues());

            // The patch title is inserted straight into the server's database, not through the
            // API, and the link below expects it to be id 1.
            TestServer.execute("INSERT INTO " + server.database + ".patch_software_titles (name) VALUES ('Firefox')");
            assertEquals("patch.html?id=1&o=r", dispatch(controller, admin, "/patch.html").getListObjects().get(0).getHyperlink());
        } finally {
            server.stop();
        }
    }

    /** Opens an advanced search's form, sends it as a browser does and opens the page it redirects to: the names listed there. */
    private List<String> searchResult(HTMLController controller, Account user, String page, String nameField, String criterion, String value) throws Exception {
        // The first request opens a new search's form, as a browser does before posting it.
        dispatch(controller, user, page, "id", "-1", "o", "c");
        // Each form field is one name-value pair; the CSRF token sent is the user's own session
        // token.
        dispatch(controller, user, page, "id", "-1", "o", "c", "action", "Save", HTMLResponse.CSRF_PREVENTION_TOKEN, user.getSessionToken(), nameField, "find",
                "FIELD_LOGICAL_OPERATOR", "and", "FIELD_OPENING_PAREN", "", "FIELD_CRITERIA_NAME", criterion, "FIELD_SEARCH_TYPE", "is",
                "FIELD_CRITERIA_VALUE", value, "FIELD_CRITERIA_DISPLAY_VALUE", "", "FIELD_CLOSING_PAREN", "", "FIELD_DISPLAY", criterion);
        // The Save redirect has the form page?uuid=value with no leading slash, so x.html?uuid=abc
        // splits into x.html and abc, the uuid naming the stored result.
        String[] redirect = redirects.get(0).split("\\?uuid=");
        List<String> names = new ArrayList<>();
        for (CRUDObject listed : dispatch(controller, user, "/" + redirect[0], "uuid", redirect[1]).getListObjects()) {
            names.add(listed.getName());
        }
        return names;
    }

    /** Hands the page (path and parameter name-value pairs) to the controller as processRequest does past the licence check. */
    private HTMLResponse<?> dispatch(HTMLController controller, Account user, String path, String... parameters) throws Exception {
        // Clearing the recorders first means each caller sees only this request's includes,
        // redirects and responder.
        included.clear();
        redirects.clear();
        requestAttributes.clear();
        // The leading slash is cut off, so /categories.html reaches the controller as
        // categories.html, with user as the logged-in account.
        controller.dispatch(request(path, parameters), response(), path.substring(1), user);
        // Null when the controller stored no responder under that attribute.
        return (HTMLResponse<?>) requestAttributes.get(HTMLResponse.RESPONDER);
    }

    private HTMLController controller() throws Exception {
        // The context answers only getAttribute, from contextAttributes, so tests change startup
        // and database-error states by putting flags there after the controller is built.
        final ServletContext context = proxy(ServletContext.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getAttribute")) {
                    return contextAttributes.get(args[0]);
                }
                return null;
            }
        });
        HTMLController controller = new HTMLController();
        controller.init(proxy(ServletConfig.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getServletContext")) {
                    return context;
                } else if (method.getName().equals("getInitParameterNames")) {
                    // An empty enumeration, not null, so anything in init that walks the parameter
                    // names finds none instead of failing.
                    return Collections.enumeration(Collections.emptyList());
                }
                return null;
            }
        }));
        return controller;
    }

    /**
     * Builds a request for path from parameters given as name, value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException when the last name looks for its value.
     */
    private HttpServletRequest request(final String path, String... parameters) {
        final Map<String, List<String>> values = new HashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            if (!values.containsKey(parameters[i])) {
                values.put(parameters[i], new ArrayList<String>());
            }
            // A name given twice keeps both values in order, getParameter returning the first and
            // getParameterValues all of them.
            values.get(parameters[i]).add(parameters[i + 1]);
        }
        return proxy(HttpServletRequest.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getRequestURI")) {
                    return path;
                } else if (name.equals("getContextPath")) {
                    return "";
                } else if (name.equals("getSession")) {
                    // One session serves every request until it is invalidated; the next call then
                    // makes and records a fresh one, which is how a replaced session shows up.
                    if (session == null || session.invalidated) {
                        session = new FakeSession();
                        sessions.add(session);
                    }
                    return session.proxy;
                } else if (name.equals("getParameterNames")) {
                    // Names come back in HashMap order, not in the order they were passed.
                    return Collections.enumeration(values.keySet());
                } else if (name.equals("getParameter")) {
                    return values.containsKey(args[0]) ? values.get(args[0]).get(0) : null;
                } else if (name.equals("getParameterValues")) {
                    return values.containsKey(args[0]) ? values.get(args[0]).toArray(new String[0]) : null;
                } else if (name.equals("setAttribute")) {
                    requestAttributes.put((String) args[0], args[1]);
                } else if (name.equals("getAttribute")) {
                    return requestAttributes.get(args[0]);
                } else if (name.equals("getRequestDispatcher")) {
                    final String page = (String) args[0];
                    // The dispatcher ignores which of its methods is called and only records the
                    // page it was asked for.
                    return proxy(RequestDispatcher.class, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            included.add(page);
                            return null;
                        }
                    });
                }
                // Unhandled methods answer null; one with a primitive return type would throw
                // NullPointerException when the proxy unboxes that null.
                return null;
            }
        });
    }

    private HttpServletResponse response() {
        return proxy(HttpServletResponse.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("sendRedirect") || method.getName().equals("sendError")) {
                    redirects.add(String.valueOf(args[0]));
                } else if (method.getName().equals("isCommitted")) {
                    // Once anything was sent, the response reports itself committed, as a real one
                    // does after sendRedirect or sendError.
                    return !redirects.isEmpty();
                }
                return null;
            }
        });
    }

    /**
     * Session fake that is its own handler: proxy is the HttpSession the controller sees, and
     * invalidated tells the request fake to open a new one.
     */
    private class FakeSession implements InvocationHandler {
        final Map<String, Object> attributes = new HashMap<>();
        final HttpSession proxy = proxy(HttpSession.class, this);
        boolean invalidated = false;

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getAttribute")) {
                return attributes.get(args[0]);
            } else if (name.equals("setAttribute")) {
                attributes.put((String) args[0], args[1]);
            } else if (name.equals("getAttributeNames")) {
                // A copy of the key set, so code that sets attributes while walking the names
                // cannot hit a ConcurrentModificationException.
                return Collections.enumeration(new ArrayList<>(attributes.keySet()));
            } else if (name.equals("invalidate")) {
                invalidated = true;
            } else if (name.equals("getMaxInactiveInterval")) {
                // A fixed timeout in seconds, since this int-returning method cannot be answered
                // with null.
                return 1800;
            }
            return null;
        }
    }

    /**
     * Wraps handler as an implementation of the single interface type; the unchecked cast holds
     * because the proxy implements exactly that interface.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(HTMLControllerTest.class.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
