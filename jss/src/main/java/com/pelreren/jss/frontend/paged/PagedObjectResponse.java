package com.pelreren.jss.frontend.paged;

import com.google.gson.Gson;
import com.pelreren.jss.frontend.DatatableResponse;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Response holding one page of data objects, rendered as JSON for DataTables.
 * 
 */
public class PagedObjectResponse<T extends DatatableResponse> {
    private static Logger jamfLog = Logger
            .getLogger(PagedObjectResponse.class);

    private static final String dataKey = "data";
    private static final String recordsTotalKey = "recordsTotal";
    private static final String drawKey = "draw";
    /**
     * This is the DataTables key for the filtered count, so the Java name differs from the JSON
     * key.
     */
    private static final String recordsDisplayedKey = "recordsFiltered";

    int draw, offset, limit, id, totalObjs;
    List<T> objs = new ArrayList<T>();

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static Logger getJamfLog() {
        return jamfLog;
    }

    public static void setJamfLog(Logger jamfLog) {
        PagedObjectResponse.jamfLog = jamfLog;
    }

    public int getTotalObjs() {
        return totalObjs;
    }

    public void setTotalObjs(int totalObjs) {
        this.totalObjs = totalObjs;
    }

    public int getDraw() {
        return draw;
    }

    public void setObjs(List<T> objs) {
        this.objs = objs;
    }

    public Collection<T> getObjs() {
        return this.objs;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setDraw(int draw) {
        this.draw = draw;
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }

    public String toDatatablesJSON(Account user, HttpServletRequest request) {
        Collection<JSONObject> dataResponse = new ArrayList<JSONObject>();
        JSONObject responseMap = new JSONObject();
        int count = 0;

        try {
            for (T obj : objs) {
                count++;
                dataResponse.add(obj.getDatatableResponse(user, request));
                // At most 1000 rows are rendered, matching the cap applied to the counts below.
                if (count >= 1000) break;
            }

            responseMap.put(dataKey, dataResponse);
            if (totalObjs == 0) {
                responseMap.put(recordsTotalKey, 0);
                responseMap.put(recordsDisplayedKey, 0);
            } else {
                // This overwrites the field itself, so totalObjs stays at 1000 after the call.
                if (totalObjs > 1000) totalObjs = 1000; // We only display max of
                                                        // 1000 records in
                                                        // Paged Tables
                responseMap.put(recordsTotalKey, totalObjs);
                responseMap.put(recordsDisplayedKey, totalObjs);

            }

            responseMap.put(drawKey, draw);
        } catch (JSONException e) {
            jamfLog.error(e, e);
            return null;
        }

        return responseMap.toString();
    }

    /**
     * Gives an empty result with zero counts, but echoes draw so the client still accepts it as
     * the reply to its request.
     */
    public String toDataTablesJSONInterruppted() {
        Collection<JSONObject> dataResponse = new ArrayList<JSONObject>();
        JSONObject responseMap = new JSONObject();

        try {
            responseMap.put(dataKey, dataResponse);
            responseMap.put(drawKey, draw);
            responseMap.put(recordsTotalKey, 0);
            responseMap.put(recordsDisplayedKey, 0);

        } catch (JSONException e) {
            jamfLog.error(e, e);
            return null;
        }

        return responseMap.toString();
    }

    /**
     * Same shape as the interrupted reply, so a failed load shows as an empty table.
     */
    public String toDatatablesJSONError() {
        Collection<JSONObject> dataResponse = new ArrayList<JSONObject>();
        JSONObject responseMap = new JSONObject();

        try {
            responseMap.put(dataKey, dataResponse);
            responseMap.put(recordsTotalKey, 0);
            responseMap.put(recordsDisplayedKey, 0);
            responseMap.put(drawKey, draw);
        } catch (JSONException e) {
            jamfLog.error(e, e);
            return null;
        }

        return responseMap.toString();
    }

    /**
     * @param moreObjs
     * 
     *            Allow for multiple objects iterators to be added
     *            together for a single response
     */
    public void addObjs(Collection<T> moreObjs) {
        // Recreates the list in case setObjs(null) was called. A null argument adds nothing.
        if (objs == null) {
            objs = new ArrayList<T>();
        }

        if (moreObjs != null) {
            objs.addAll(moreObjs);
        }
    }

    /**
     * Directly loop over the objs in this response and sort them using the
     * Registration's comparator for the column.
     * 
     * This will not apply any ordering if the objects are loaded already
     * ordered by SQL OR if the preferred order column cannot be best matched
     */
    public void applyOrdering(PagedObjectRequest por, PagedObjectRegistration<?> registration) {
       
    	// objs must not be null here, because setObjs(null) would throw on size(). Use addObjs()
    	// to reset the list instead.
    	if (objs.size() == 0) {
            return;
        }

        /* lets do a simple check for ORDERABLE_IN_SQL to stop ordering instantly */
        if (registration.defineOrderable() == PagedObjectRegistration.ORDERABLE_IN_SQL){
            return;
        }

        final OrderedBy dir = por.getOrderedDirection();
        final int columnIndex = por.getOrderedColumn();
        String columnName = null;
        
        // Uses the first column whose order binding equals the requested index. Registration has
        // already ensured orderable bindings are unique.
        for (PagedObjectColumn col : registration.getColumns()) {
            /* there can be only one, a PagedObjectColumn that matches the requested
             * column in the PagedObjectRequest
             */
            if (col.getOrderBinding() != columnIndex) {
                continue;
            }

            if (!col.isOrderable()) {
                return; // the matching column is not orderable, so no ordering
            }

            /*
             * if we made it here the column found is orderable
             */
            columnName = col.getSouceColumn();
            break;
        }
        
        if (columnName == null){
        	/* if we got to this point we wanted to order by a column that 
        	 * did not have an orderBinding for the PagedObjectRequest's integer
        	 * index of the column flagged as the one to order by from the DataTables
        	 * request. 
        	 */
            return;
        }
        
        // This is an unchecked cast, and the registration's T must match this response's T.
        Comparator<T> c = (Comparator<T>) registration.getComparator(columnName);
        
        if (c == null){
            return;
        }

        // The comparator is taken as ascending. Descending order is then produced by reversing, so
        // equal elements end up in reversed order.
        Collections.sort(objs, c);
        
        /* sorting is usually ascending so check if descending */
        if (dir.equals(OrderedBy.Descending)){
        	Collections.reverse(objs);
        }
    }
}
