/*
 * Describes policy history to the paged table framework. defineBaseSQL selects the history rows of
 * one policy, joined to computers and logs, and getObjectFromResultSet turns each row into a
 * PolicyHistory with its Log attached. The filters, columns and comparators say how the table may
 * be filtered and sorted. postProcessing adds pending history through PolicyHistoryHelper when no
 * object type filter is set, or when the requested type is an alias of "Pending". Column names in
 * defineColumns are the same names getComparator accepts.
 */
package com.pelreren.jss.frontend.paged.registrants;

import com.pelreren.jss.frontend.paged.PagedObjectColumn;
import com.pelreren.jss.frontend.paged.PagedObjectFilter;
import com.pelreren.jss.frontend.paged.PagedObjectRegistration;
import com.pelreren.jss.frontend.paged.PagedObjectRequest;
import com.pelreren.jss.frontend.paged.PostProcessingResponse;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.policy.history.PolicyHistory;
import com.pelreren.jss.objects.policy.history.PolicyHistoryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class PolicyHistoryRegistration extends PagedObjectRegistration<PolicyHistory> {

    /**
     * Used only to warn when the pending lookup in postProcessing fails with a NamingException.
     */
    private Logger jamfLog = Logger.getLogger(PolicyHistoryRegistration.class);

    public PolicyHistoryRegistration() {
    }


    @Override
    public PolicyHistory getObjectFromResultSet(ResultSet rs) throws SQLException {
        // Both objects are built from the same row, so the query must select the policy_history
        // and logs fields together, as defineBaseSQL does.
        PolicyHistory p = new PolicyHistory(rs);
        p.setLog(new Log(rs));
        return p;
    }

    @Override
    public PostProcessingResponse<PolicyHistory> postProcessing(PagedObjectRequest por, int alreadyGotten) {
        // With no object type filter every status is listed, so pending entries are appended as
        // well; alreadyGotten is passed on unchanged.
        if (!por.hasObjectTypeFilter()) {
            try {
                return PolicyHistoryHelper.getPendingPolicyHistory(por, alreadyGotten);
            } catch (NamingException e) {
                jamfLog.warn(e, e);
                // A failed lookup is logged and gives null, which is the same result as the case
                // where no pending rows apply.
                return null;
            }
        }
        String requestedObjectType = por.getObjectType();
        // The only filter given an alias map is the l.error one in defineFilters, so "Remaining"
        // resolves to "Pending", while "Completed" and "Failed" resolve to themselves and end in
        // the final null.
        String actualObjectType = getFilterWithObjectFilter().getObjectFilter().getAliasFor(requestedObjectType);
        if (actualObjectType.equalsIgnoreCase("Pending")) {
            try {
                return PolicyHistoryHelper.getPendingPolicyHistory(por, alreadyGotten);
            } catch (NamingException e) {
                jamfLog.warn(e, e);
                return null;
            }
        }
        return null;
    }


    @Override
    public Collection<PagedObjectFilter> defineFilters() {
        List<PagedObjectFilter> filters = new ArrayList<PagedObjectFilter>();

        // Renders an l.error of 1 as 'Failed' and any other value as 'Completed', so the filter
        // matches on the shown label rather than on the raw flag.
        String logTransform = String.format("if (l.error = 1,'%s', '%s')", "Failed", "Completed");
        // Shows a NULL or empty computer name as 'No Name'.
        String compTransform = String.format("if (c.computer_name IS NULL or c.computer_name = '', '%s', c.computer_name)", "No Name");
        Map<String, String> logObjectFilter = new HashMap<String, String>();
        logObjectFilter.put("Completed", "Completed");
        logObjectFilter.put("Failed", "Failed");
        logObjectFilter.put("Pending", "Pending");
        // Two request values lead to the same pending branch in postProcessing.
        logObjectFilter.put("Remaining", "Pending");


        filters.add(new PagedObjectFilter("ph.username", null, false));
        filters.add(new PagedObjectFilter("c.computer_name", compTransform, false));
        filters.add(new PagedObjectFilter("ph.completed_epoch", null, true));
        filters.add(new PagedObjectFilter("l.error", logTransform, false, logObjectFilter));
        
        return filters;
    }

    @Override
    public Collection<PagedObjectColumn> defineColumns() {
        List<PagedObjectColumn> columns = new ArrayList<PagedObjectColumn>();
        // Each name matches a column label selected in defineBaseSQL and a name handled in
        // getComparator.
        columns.add(new PagedObjectColumn("computer_name", true, 0));
        columns.add(new PagedObjectColumn("username", true, 1));
        columns.add(new PagedObjectColumn("completed_epoch", true, 2));
        columns.add(new PagedObjectColumn("error", true, 3));
        
        return columns;
    }

    @Override
    public boolean defineOrderable() {
        return ORDERABLE_IN_SQL;
    }

    @Override
    public String defineAjaxAction() {
        return "AJAX_ACTION_HISTORY";
    }

    @Override
    public String defineBaseSQL() {
        String fields = "ph.computer_id, ph.policy_id, ph.username, ph.log_id, ph.id, ph.completed_epoch, l.type, l.user_id, l.error, l.date_entered_epoch, c.computer_name";
        // USING joins on same-named columns; LEFT JOIN keeps history rows whose computer or log no
        // longer exists, leaving those columns NULL.
        String tables = "policy_history as ph LEFT JOIN computers as c USING (computer_id) LEFT JOIN logs as l USING (log_id)";
        // The single placeholder must be bound to the policy id before the query runs.
        String where = "ph.policy_id = ?";
        String baseQuery = "SELECT " + fields + " FROM " + tables + " WHERE " + where;

        return baseQuery;
    }

    @Override
    public Comparator<PolicyHistory> getComparator(String columnName) {
        // Matching ignores case, and any name not listed here gets null.
        if ("completed_epoch".equalsIgnoreCase(columnName)) {
            return Comparators.COMPLETED_EPOCH;
        } else if ("computer_name".equalsIgnoreCase(columnName)) {
            return Comparators.COMPUTER_NAME;
        } else if ("username".equalsIgnoreCase(columnName)) {
            return Comparators.USERNAME;
        } else if ("error".equalsIgnoreCase(columnName)) {
            return Comparators.LOG_STATUS;
        }

        return null;
    }


    private static class Comparators {

        /**
         * Each comparator sorts by the natural ordering of the value its getter returns.
         */
        public static Comparator<PolicyHistory> COMPUTER_NAME = new Comparator<PolicyHistory>() {
            public int compare(PolicyHistory o1, PolicyHistory o2) {
                return o1.getComputerName().compareTo(o2.getComputerName());
            }

        };
        public static Comparator<PolicyHistory> USERNAME = new Comparator<PolicyHistory>() {
            public int compare(PolicyHistory o1, PolicyHistory o2) {
                return o1.getUsername().compareTo(o2.getUsername());
            }

        };    
        public static Comparator<PolicyHistory> COMPLETED_EPOCH = new Comparator<PolicyHistory>() {
            public int compare(PolicyHistory o1, PolicyHistory o2) {
                return o1.getDateCompleted().compareTo(o2.getDateCompleted());
            }

        };    
        public static Comparator<PolicyHistory> LOG_STATUS = new Comparator<PolicyHistory>() {
            public int compare(PolicyHistory o1, PolicyHistory o2) {
                // Sorts by the status of the attached Log, which getObjectFromResultSet sets on
                // every loaded row.
                return o1.getLog().getStatus().compareTo(o2.getLog().getStatus());
            }

        };    
        
    }
}
