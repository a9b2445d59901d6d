/*
 * Builds a DataTables-style paged request from a servlet parameter map. Each recognized key,
 * matched case-insensitively, is parsed into a field, and unknown keys are ignored. The required
 * fields are then checked against their -1 or null starting values. The servlet constructor
 * delegates to the map constructor and then adds the request's date formats. Getters expose
 * paging, the search text as an SQL LIKE pattern or a regex, and the ordering column and
 * direction.
 */
package com.pelreren.jss.frontend.paged;

import com.pelreren.jss.utils.DateUtils;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class PagedObjectRequest {
    /**
     * -1 marks a parameter that was never supplied, so the constructor rejects a request whose id,
     * limit or offset is still -1, including one that sent -1 explicitly.
     */
    int id = -1, limit = -1, offset = -1;
    String ajaxAction = null;
    int draw = -1;
    String searchValue = null;
    boolean searchRegex = false;
    /**
     * Stays -1 when no order[0][column] arrives, which isOrdered reports as unordered; only the
     * first ordering entry is read.
     */
    int orderedByColumn = -1;
    OrderedBy direction = OrderedBy.Ascending;
    /**
     * Left null by the map constructor; only the servlet constructor or setDateFormats fills it.
     */
    DateUtils.DateFormats df = null;
    long requestTime = 0;
    String objectType = null;

    /**
     * Parameter parsing and validation finish before the date formats are read, so an invalid
     * request throws without touching DateUtils.
     */
    public PagedObjectRequest(HttpServletRequest request)
            throws PagedObjectRequestException {
        this(request.getParameterMap());
        df = DateUtils.getFormat(request).getDateFormats();
    }

    /**
     * The ajaxAction key must be present with exact case before any parsing starts; non-numeric
     * id, draw, start, length or order column values make Integer.parseInt throw an unchecked
     * NumberFormatException rather than PagedObjectRequestException.
     */
    public PagedObjectRequest(Map<String, String[]> parameterMap)
            throws PagedObjectRequestException {

        /* make sure parameters are datatables parameters */
        if (!parameterMap.containsKey("ajaxAction")) {
            throw new PagedObjectRequestException(
                    "Not a valid datatables paged action.");
        }

        requestTime = System.currentTimeMillis();

        // Because matching ignores case, keys such as "id" and "ID" both reach setID, and
        // whichever the map yields last wins.
        for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
            String k = e.getKey();

            if (k.equalsIgnoreCase("id")) {
                setID(e.getValue());
            }
            else if (k.equalsIgnoreCase("ajaxAction")) {
                setAjaxAction(e.getValue());
            }
            else if (k.equalsIgnoreCase("draw")) {
                setDraw(e.getValue());
            }
            else if (k.equalsIgnoreCase("start")) {
                setStart(e.getValue());
            }
            else if (k.equalsIgnoreCase("length")) {
                setLength(e.getValue());
            }
            else if (k.equalsIgnoreCase("search[value]")) {
                setSearchValue(e.getValue());
            }
            else if (k.equalsIgnoreCase("search[regex]")) {
                setSearchRegex(e.getValue());
            }
            else if (k.equalsIgnoreCase("order[0][column]")) {
                setOrderByColumn(e.getValue());
            }
            else if (k.equalsIgnoreCase("order[0][dir]")) {
                setOrderByDirection(e.getValue());
            }
            else if (k.equalsIgnoreCase("type")) {
                setType(e.getValue());
            }
        }

        /* some validation */
        if (id == -1) {
            // Validation runs after the loop, so a missing parameter is reported only once all
            // present ones have parsed.
            throw new PagedObjectRequestException(
                    "Request is lacking an id parameter");
        }

        if (draw == -1) {
            throw new PagedObjectRequestException(
                    "Request is lacking a draw parameter");
        }

        if (limit == -1) {
            throw new PagedObjectRequestException(
                    "Request is lacking a length parameter");
        }

        if (offset == -1) {
            throw new PagedObjectRequestException(
                    "Request is lacking a start parameter");
        }

        if (ajaxAction == null) {
            throw new PagedObjectRequestException(
                    "Request is lacking an ajaxAction parameter");
        }
    }

    private void setType(String[] value) throws PagedObjectRequestException {
        this.objectType = getValueFrom("type", value);
    }

    private void setOrderByColumn(String[] value)
            throws PagedObjectRequestException {
        this.orderedByColumn = Integer.parseInt(getValueFrom("orderby column",
                value));
    }

    private void setOrderByDirection(String[] value)
            throws PagedObjectRequestException {
        this.direction = OrderedBy.getDirection(getValueFrom(
                "orderby direction", value));
    }

    private void setLength(String[] value) throws PagedObjectRequestException {
        this.limit = Integer.parseInt(getValueFrom("length", value));
    }

    private void setStart(String[] value) throws PagedObjectRequestException {
        this.offset = Integer.parseInt(getValueFrom("start", value));
    }

    private void setDraw(String[] value) throws PagedObjectRequestException {
        this.draw = Integer.parseInt(getValueFrom("draw", value));
    }

    private void setAjaxAction(String[] value)
            throws PagedObjectRequestException {
        this.ajaxAction = getValueFrom("ajaxAction", value);
    }

    private void setID(String[] value) throws PagedObjectRequestException {
        this.id = Integer.parseInt(getValueFrom("id", value));
    }

    private void setSearchValue(String[] value)
            throws PagedObjectRequestException {
        this.searchValue = getValueFrom("search[value]", value);
    }

    private void setSearchRegex(String[] value)
            throws PagedObjectRequestException {
        this.searchRegex = Boolean
                .parseBoolean(getValueFrom("search[regex]", value));
    }

    protected void setDateFormats(DateUtils.DateFormats df) {
        this.df = df;
    }


    /**
     * Each parameter must carry exactly one value. For example, id=1&id=2 gives a two-element
     * array and throws, and the message names the parameter and lists the values.
     */
    private String getValueFrom(String name, String[] value)
            throws PagedObjectRequestException {
        if (value.length != 1) {
            throw new PagedObjectRequestException(
                    "Unable to parse " + name + " from request value: " + Arrays.toString(value));
        }

        return value[0];
    }

    /**
     * Replaces the parsed length after construction, so later paging uses this value instead.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getId() {
        return id;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public String getAjaxAction() {
        return ajaxAction;
    }

    public int getDraw() {
        return draw;
    }

    /**
     * Null, empty or whitespace-only search text means no search is applied.
     */
    public boolean needFiltering() {
        return !StringUtils.isBlank(searchValue);
    }

    /**
     * Call only when needFiltering is true, since a null search value fails in toLowerCase. For
     * example, "Foo*b?r" becomes "%foo%b_r%".
     */
    public String getSearchValue() {
        return getFilterValue(searchValue, isSearchRegex());
    }

    public String getRawSearchValue() {
        return this.searchValue;
    }

    public boolean isSearchRegex() {
        return searchRegex;
    }

    private String getFilterValue(String searchValue, boolean searchRegex) {
        // Lower-cases the text and wraps it in % so it matches anywhere; then ? maps to the LIKE
        // single-character wildcard and * to the any-run wildcard.
        String out = "%" + searchValue.toLowerCase() + "%";

        out = out.replace('?', '_');
        out = out.replace('*', '%');

        return out;

    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("id", id).append("limit",
                limit).append("offset", offset).append("ajaxAction", ajaxAction)
                .append("draw", draw).append("searchValue", searchValue).append(
                        "searchRegex", searchRegex)
                .append("requestTime", requestTime).append("DateFormats", df)
                .append("orderedByColumn", orderedByColumn).append(
                        "Order direction", direction).toString();
    }

    /**
     * Same lower-casing as the LIKE form but wrapped in .* for regex matching, so "Ab" gives
     * ".*ab.*"; requires a non-null search value.
     */
    public String getRegexSearchValue() {
        return ".*" + searchValue.toLowerCase() + ".*";
    }

    public long getRequestTime() {
        return requestTime;
    }

    public DateUtils.DateFormats getDateFormats() {
        return df;
    }

    /**
     * Column indexes start at 0, so any parsed index of 0 or more counts as ordered.
     */
    public boolean isOrdered() {
        return orderedByColumn >= 0;
    }

    public OrderedBy getOrderedDirection() {
        return direction;
    }

    public int getOrderedColumn() {
        return orderedByColumn;
    }

    /**
     * Uses the direction's SQL form, which is Ascending unless order[0][dir] was given.
     */
    public String getOrderedDirectionSQL() {
        return direction.getSQL();
    }

    public String getObjectType() {
        return this.objectType;
    }

    public boolean hasObjectTypeFilter() {
        return !StringUtils.isBlank(this.objectType);
    }
}
