/*
 * Serves paged table requests. Each request is parsed, matched by its action name to a
 * registration in a shared static registry, counted and fetched with SQL built by the filter
 * helper, then written to the response as JSON. A single global lock lets only one request query
 * at a time. A per-session map of threads lets a newer request from the same session interrupt an
 * older one that is still waiting. Registrations must be added through registerObject before
 * requests for their action arrive; requests for unknown actions return without a response.
 */
package com.pelreren.jss.frontend.paged;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.EncodingUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PagedObjectManager {
    private static final Logger jamfLog = Logger.getLogger(PagedObjectManager.class);
    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static final PagedObjectManager instance = new PagedObjectManager();
    /**
     * Registry from action name to registration, shared by all callers; registerObject locks the
     * instance, while the static unregister methods lock the class.
     */
    private static final Map<String, PagedObjectRegistration<?>> register = new HashMap<String, PagedObjectRegistration<?>>();
    /**
     * One lock for every session, so paging queries run one at a time across the server.
     */
    private static final Lock lock = new ReentrantLock();
    private static final Object lockObject = new Object();
    /**
     * Maps a session hash code to the thread currently serving that session; guarded by
     * lockObject.
     */
    private static final Map<Integer, Thread> threadMap = new HashMap<Integer, Thread>();
    /**
     * Largest offset plus limit that is served; offsets at or past it are not queried.
     */
    private static final int maxPageSize = 1000;

    public static PagedObjectManager getInstance() {
        return instance;
    }

    private void init() {
        // If this method grows, implement a lock here.
    }

    private PagedObjectManager() {
        init();
    }

    /**
     * A second registration under the same action name throws, and the first one stays in place.
     */
    public synchronized void registerObject(PagedObjectRegistration<?> registration) throws Exception {
        if (!register.containsKey(registration.getAjaxAction())) {
            register.put(registration.getAjaxAction(), registration);
        } else {
            throw new Exception("Unable to register ajaxAction: " + registration.getAjaxAction() + " already registered.");
        }
    }

    /**
     * Returns 0 without writing anything when the request cannot be parsed or its action has no
     * registration. Returns 1 once a response, normal or fallback, has been written.
     */
    public static int submitWork(HttpServletRequest request, HttpServletResponse response) {

        PagedObjectRequest por = null;
        try {
            por = new PagedObjectRequest(request);
        } catch (PagedObjectRequestException e) {
            // FIXME: Signal a parsing error
            return 0;
        }
        String ajaxAction = por.getAjaxAction();
        if (!PagedObjectManager.isRegistered(por.getAjaxAction())) {
            // FIXME: Send the signal that the router didn't route the request to here.  Big problem
            return 0;
        } else {

            PagedObjectRegistration<?> registration = register.get(ajaxAction);

            PagedObjectResponse pagedResponse = new PagedObjectResponse();
            final int hashcode = request.getSession().hashCode();

            try {
                // Track Thread With User
                synchronized (lockObject) {
                    if (threadMap.containsKey(hashcode)) {
                        Thread t = threadMap.get(hashcode);
                        t.interrupt();
                    }
                    threadMap.put(hashcode, Thread.currentThread());
                }
                // Interruptible so that a superseded request stops waiting for the global lock.
                lock.lockInterruptibly();
                pagedResponse.setDraw(por.getDraw());
                pagedResponse.setId(por.getId());
                pagedResponse.setOffset(por.getOffset());
                pagedResponse.setLimit(por.getLimit());
                // Example: offset 950 with limit 100 gives limit 50, so at most 1000 rows are
                // reached. An offset of 1000 or more skips both queries and reports 1001.
                if (por.getOffset() < maxPageSize) {
                    if (por.getOffset() + por.getLimit() > maxPageSize) {
                        // Adjust the limit down so that offset plus limit equals maxPageSize
                        por.setLimit(maxPageSize - por.getOffset());
                    }
                    int count = runCountSQL(por, registration);
                    // -1 means the count query failed or returned no row; the select is skipped
                    // and the total is 0.
                    if (count == -1) {
                        pagedResponse.setTotalObjs(0);
                    } else {
                        List<Object> objs = runSelectSQL(por, registration);
                        pagedResponse.setObjs(objs);
                        // Post-processing is told how many rows the page held and may add objects;
                        // their count is added to the total.
                        PostProcessingResponse<?> moreObjs = registration.postProcessing(por, objs.size());
                        if (moreObjs != null) {
                            pagedResponse.addObjs(moreObjs.getPh());
                            pagedResponse.setTotalObjs(count + moreObjs.getCount());
                        } else {
                            pagedResponse.setTotalObjs(count);
                        }
                    }
                } else {
                    pagedResponse.setTotalObjs(maxPageSize + 1);
                }
                pagedResponse.applyOrdering(por, registration);
                Account account = getAccount(request);
                response.getOutputStream().write(pagedResponse.toDatatablesJSON(account, request).getBytes(EncodingUtils.DEFAULT_CHARSET));

            } catch (InterruptedException e) {
                /* This thread was interrupted by another, handle this by writing empty response * */
                String resp = pagedResponse.toDataTablesJSONInterruppted();
                try {
                    response.getOutputStream().write(resp.getBytes(EncodingUtils.DEFAULT_CHARSET));
                } catch (Exception e1) {
                    jamfLog.error(e1);
                }
            } catch (Exception e) {
                jamfLog.error(e);
                String resp = pagedResponse.toDataTablesJSONInterruppted();
                try {
                    response.getOutputStream().write(resp.getBytes(EncodingUtils.DEFAULT_CHARSET));
                } catch (Exception e1) {
                    jamfLog.error(e1);
                }
            } finally {
                synchronized (lockObject) {
                    // The session's entry is removed on every exit path.
                    threadMap.remove(hashcode);
                    // Clear any pending interrupt so the pooled thread starts its next request clean.
                    Thread.interrupted();
                }
                // Unlock is guarded because this block also runs when lockInterruptibly threw
                // before the lock was held, and then unlock throws IllegalMonitorStateException.
                try {
                    lock.unlock();
                } catch (Exception e) {
                }
            }
            return 1;
        }
    }

    /**
     * Binds the request id first, then the search value to each filter's LIKE placeholder, then
     * offset and limit. Example: two filters give filterSize 4, so indexes 2 and 3 get the search
     * value and offset and limit land at 4 and 5. A SQL error is logged, and the rows read so far
     * are returned.
     */
    private static List<Object> runFilteredSelectSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {
        List<Object> objs = new ArrayList<Object>();
        String sql = getSelectSQL(por, registration);
        String filterValue = por.getSearchValue();
        int filterSize = registration.getFilters().size() + 2; // +2 accounts for the 1-based index and the ID parameter
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            int i = 1;
            ps.setInt(i++, por.getId());
            while (i < filterSize) {
                ps.setString(i++, filterValue);
            }
            ps.setInt(i++, por.getOffset());
            ps.setInt(i++, por.getLimit());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                objs.add(registration.getObjectFromResultSet(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return objs;
    }

    /**
     * Binds id, offset and limit at indexes 1 to 3, matching a single base-query placeholder
     * followed by the LIMIT pair.
     */
    private static List<Object> runUnfilteredSelectSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {
        List<Object> objs = new ArrayList<Object>();
        String sql = getSelectSQL(por, registration);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, por.getId());
            ps.setInt(2, por.getOffset());
            ps.setInt(3, por.getLimit());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                objs.add(registration.getObjectFromResultSet(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return objs;
    }

    /**
     * Binds the same way as the filtered select but without offset and limit. Returns the "c"
     * column, or -1 if the query fails or yields no row.
     */
    private static int runFilteredCountSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {
        int count = -1;
        String sql = getCountSQL(por, registration);
        String filterValue = por.getSearchValue();
        ResultSet rs = null;
        PreparedStatement ps = null;
        int filterSize = registration.getFilters().size() + 2; // +2 accounts for the 1-based index and the ID parameter
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            int i = 1;
            ps.setInt(i++, por.getId());
            while (i < filterSize) {
                ps.setString(i++, filterValue);
            }
            rs = DataSource.executeQuery(ps);
            if(rs.next()) {
                count = rs.getInt("c");
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    /**
     * Binds only the id placeholder; returns -1 when the query fails or yields no row.
     */
    private static int runUnfilteredCountSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {
        int count = -1;
        String sql = getCountSQL(por, registration);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, por.getId());
            rs = DataSource.executeQuery(ps);
            if(rs.next()) {
                count = rs.getInt("c");
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        }  finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    /**
     * The count and the select each test needFiltering, so they pick matching SQL builders and
     * bindings.
     */
    private static int runCountSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {
        if (por.needFiltering()) {
            return runFilteredCountSQL(por, registration);

        } else {
            return runUnfilteredCountSQL(por, registration);
        }

    }

    private static List<Object> runSelectSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {

        if (por.needFiltering()) {
            return runFilteredSelectSQL(por, registration);
        } else {
            return runUnfilteredSelectSQL(por, registration);
        }
    }

    private static String getCountSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {
        if (por.needFiltering()) {
            return PagedObjectFilterHelper.addFilteringToSQL(registration, true, por);
        } else {
            return PagedObjectFilterHelper.addCountSQL(por, registration);
        }
    }

    private static String getSelectSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {
        if (por.needFiltering()) {
            return PagedObjectFilterHelper.addFilteringToSQL(registration, false, por);
        } else {
            return PagedObjectFilterHelper.addPagingToSQL(por, registration);
        }
    }

    /**
     * Reads the session attribute "user"; returns null when it is absent.
     */
    private static Account getAccount(HttpServletRequest request) {
        return (Account) request.getSession().getAttribute("user");
    }

    public static boolean isRegistered(String ajaxAction) {
        return register.containsKey(ajaxAction);
    }

    /**
     * Removes the action if present; unknown names are ignored.
     */
    public static synchronized void unregisterObject(String ajaxAction) {
        if (register.containsKey(ajaxAction)) {
            register.remove(ajaxAction);
        }
    }

    public static synchronized void unregisterObject(PagedObjectRegistration<?> registration) {
        if (register.containsKey(registration.getAjaxAction())) {
            register.remove(registration.getAjaxAction());
        }
    }

    /**
     * Empties the registry; later requests for any action return 0 until registrations are added
     * again.
     */
    public static synchronized void unregisterAll() {
        register.clear();
    }
}
