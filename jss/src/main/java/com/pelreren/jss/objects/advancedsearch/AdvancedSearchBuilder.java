/*
 * Builds one SQL string that starts with a base denormalized query and grows by appending join and
 * union fragments. WHERE conditions are queued by addWhere and written out as " WHERE a AND b"
 * when appendUnion starts a new branch or when getSql is called. The builder also walks the
 * criteria list with a cursor (peek, pop, hasNext), so callers can consume fields one at a time
 * while building the query.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.inventory.ReconField;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSearchBuilder {

    private final StringBuilder sql;
    private final List<ReconField> criteria;
    private final List<String> whereClauses;
    private int index;
    private final String baseDenormalized;

    public AdvancedSearchBuilder(List<ReconField> criteria, String baseDenormalized) {
        this.criteria = criteria;
        this.whereClauses = new ArrayList<String>();
        this.index = 0;
        this.baseDenormalized = baseDenormalized;
        this.sql = new StringBuilder(baseDenormalized);
    }

    /**
     * Gives the position of the field most recently returned by pop, because pop advances index
     * past it; before any pop this is -1.
     */
    public int getIndex() {
        return index - 1;
    }

    public List<ReconField> getCriteria() {
        return criteria;
    }

    public String getBaseDenormalized() {
        return baseDenormalized;
    }

    /**
     * Returns the field at the cursor without advancing; like pop, it throws
     * IndexOutOfBoundsException once hasNext is false.
     */
    public ReconField peek() {
        return criteria.get(index);
    }

    public ReconField pop() {
        return criteria.get(index++);
    }

    public boolean hasNext() {
        return index < criteria.size();
    }

    public void appendDenormalized(String sql) {
        this.sql.append(sql);
    }

    public void appendJoin(String sql) {
        this.sql.append(sql);
    }

    public void appendUnion(String sql) {
        // close the current branch with its pending where clauses before starting the next one
        applyWhere();
        this.sql.append(" UNION " + baseDenormalized + sql);
    }

    /**
     * With clauses ["a", "b"] this appends " WHERE a AND b"; with none it appends nothing.
     * Clearing the list makes the next union branch start with no conditions and keeps a second
     * getSql call from repeating them.
     */
    private void applyWhere() {
        for (int i = 0; i < whereClauses.size(); i++) {
            if (i == 0) {
                sql.append(" WHERE ");
            }
            sql.append(whereClauses.get(i));
            if (i < whereClauses.size() - 1) {
                sql.append(" AND ");
            }
        }
        whereClauses.clear();
    }

    public void addWhere(String where) {
        whereClauses.add(where);
    }

    public String getSql() {
        applyWhere();
        return sql.toString();
    }
}
