/*
 * Builds SQL text fragments as plain strings: parenthesised IN lists from enums, strings, numbers
 * or CRUD objects, WHERE groups with "?" placeholders built from search terms, and column lists
 * with a table alias. It also asks information_schema, through DataSource, which storage engine a
 * table uses. Apart from a logger the class holds no state. Every method is static and returns or
 * appends text for a caller to run and bind.
 */
package com.pelreren.jss.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class SQLUtils {
    private static Logger jamfLog = Logger.getLogger(SQLUtils.class);
    /**
     * Returned by the IN-list builders when they get no items, so the query still parses. In SQL,
     * "x IN (null)" is never true, so the clause matches no rows.
     */
    public static final String EMPTY_IN_CLAUSE = "(null)";

    public enum Engine {
        INNODB("InnoDB"),
        MYISAM("MyISAM"),
        UNKNOWN("");

        private String engineName;

        Engine(String engineName) {
            this.engineName = engineName;
        }

        public String getEngineName() {
            return engineName;
        }
    }

    /**
     * Null entries are skipped and are not counted, so an iterable holding only nulls gives
     * EMPTY_IN_CLAUSE. Each name is quoted and followed by a comma, and the last comma is then
     * swapped for ")". For example, [A, null, B] gives "('A','B')".
     */
    public static <E extends Enum> String generateEnumInClause(Iterable<E> enums) {
        int count = 0;
        StringBuilder sb = new StringBuilder("(");
        for (E e : enums) {
            if (e == null) {
                continue;
            }
            sb.append("'");
            sb.append(e.name());
            sb.append("',");
            count++;
        }
        if (count == 0) {
            return EMPTY_IN_CLAUSE;
        }
        String output = sb.toString();
        return output.substring(0, output.length() - 1) + ")";
    }

    /**
     * Each string is put between single quotes exactly as given. The trailing comma is cut before
     * the closing parenthesis, so ["x","y"] gives "('x','y')".
     */
    public static String generateInClause(Iterable<String> strings) {
        int count = 0;
        String output = "";
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (String s : strings) {
            sb.append("'");
            sb.append(s);
            sb.append("',");
            count++;
        }

        if (count == 0) {
            output = EMPTY_IN_CLAUSE;
        } else {
            output = sb.toString();
            output = output.substring(0, output.length() - 1) + ")";
        }
        return output;
    }

    /**
     * Numbers are appended through their string form with no quotes, so [1, 2] gives "(1,2)".
     */
    public static String generateInClause(Collection<? extends Number> ids) {
        int count = 0;
        String output = "";
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (Number n : ids) {
            sb.append(n);
            sb.append(",");
            count++;
        }

        if (count == 0) {
            output = EMPTY_IN_CLAUSE;
        } else {
            output = sb.toString();
            output = output.substring(0, output.length() - 1) + ")";
        }
        return output;
    }

    public static String generateInClauseID(Collection<? extends CRUDObject> crudObjs) {
        // The empty case is checked first because joining nothing would give "()" rather than
        // EMPTY_IN_CLAUSE.
        if (crudObjs.isEmpty()) {
            return EMPTY_IN_CLAUSE;
        }

        return "(" + Joiner.on(',').join(Collections2.transform(crudObjs, CRUDObject.TO_ID)) + ")";
    }

    /**
     * Returns a new list. Each string is passed through EncodingUtils.encodeSql in iteration
     * order, and the input collection is left unchanged.
     */
    public static Collection<String> encodeSql(Collection<String> initialList) {
        Collection<String> output = new ArrayList<String>();

        for (String s : initialList) {
            output.add(EncodingUtils.encodeSql(s));
        }
        return output;
    }

    /**
     * Looks up the storage engine of the given table in the current database.
     *
     * @return InnoDB if table is innodb type
     * MyISAM if table is myisam type
     * unknown if none of the above.
     */
    public static Engine getEngineForTable(String table) {
        // "none" stays in place if no row comes back or the query fails, and it then maps to
        // UNKNOWN.
        String type = "none";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT ENGINE FROM information_schema.tables WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, table);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                type = rs.getString("ENGINE");
            }
        } catch (Exception t) {
            jamfLog.error("Error selecting engine type for table " + table, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // The comparison ignores case, so "MyISAM", "myisam" and "MYISAM" all map to MYISAM.
        if (type.equalsIgnoreCase("myisam")) {
            return Engine.MYISAM;
        }
        else if (type.equalsIgnoreCase("innodb")) {
            return Engine.INNODB;
        } else
            return Engine.UNKNOWN;
    }


    /**
     * Appends a series of where search clauses to a sql statement. Supports wildcards and negation (-USA)
     * uses and / or logic.
     *
     * @param sql             current sql
     * @param columnsToSearch the list of columns to search
     * @param searchTerms     the list of search terms
     */
    public static void appendWhereClause(StringBuilder sql, List<String> columnsToSearch, List<String> searchTerms) {
        boolean firstTerm = true;
        sql.append("(");
        // Marks the position just after this method's opening parenthesis, so a later negated term
        // can wrap every earlier term in a new group. With no search terms the output is just
        // "()".
        int start = sql.length();

        for (String searchTerm : searchTerms) {
            boolean negative = searchTerm.startsWith("-");

            if (!firstTerm) {
                // A negated term is joined with AND so it narrows the result; plain terms widen it
                // with OR. The earlier terms are grouped first, so "a" and "-b" give ((a...)) AND (b...).
                if (negative) {
                    sql.insert(start, "(");
                    sql.append(")");
                }
                sql.append(negative ? " AND " : " OR ");
            }

            sql.append("(");
            // Each term adds one placeholder per column. The caller must bind the values in term
            // order, then column order.
            appendWhereClauseForSearchTerm(sql, columnsToSearch, searchTerm);
            sql.append(")");
            firstTerm = false;
        }
        sql.append(")");
    }

    /**
     * Within one term, a plain term joins its columns with OR, so a match in any column is enough.
     * A negated term joins them with AND, so the value must be absent from every column.
     */
    public static void appendWhereClauseForSearchTerm(StringBuilder sql, List<String> columnsToSearch, String searchTerm) {
        boolean negative = searchTerm.startsWith("-");
        boolean first = true;

        for (String column : columnsToSearch) {
            if (!first) {
                sql.append(negative ? " AND " : " OR ");
            }

            sql.append(getSearchPredicate(column, searchTerm));
            first = false;
        }
    }

    public static String getSearchPredicate(String column, String searchTerm) {
        // A "*" anywhere in the term chooses LIKE, and a leading "-" chooses the negated form. For
        // example, ("name", "-ab*") gives "name NOT LIKE ?" and ("name", "ab") gives "name = ?".
        boolean negative = searchTerm.startsWith("-");

        String predicate;

        if (searchTerm.contains("*")) {
            predicate = negative ? " NOT LIKE ?" : " LIKE ?";
        } else {
            predicate = negative ? " <> ?" : " = ?";
        }

        return column + predicate;
    }

    public static String tick(String field) {
        // Backticks quote the name as a MySQL identifier.
        return "`" + field + "`";
    }

    public static String aliasTableStr(String alias, String[] columns) {
        return StringUtils.join(aliasTable(alias, columns),',');
    }
    public static String[] aliasTable(String alias, String[] columns) {
        // With no alias the caller's own array is returned.
        if (StringUtils.isEmpty(alias)) {
            return columns;
        }

        // A new array is filled, so the caller's array is not changed when an alias is given.
        String[] result = new String[columns.length];
        for (int i = 0; i < columns.length ; i++) {
            result[i] = alias + "." + columns[i];
        }

        return result;

    }

    public static String[] aliasTableAndColumns(String alias, String[] columns) {
        // The result is cloned because aliasTable can return the caller's own array. For example,
        // alias "t" with ["id"] gives "t.id AS t_id", and no alias gives "id AS id".
        String[] result = aliasTable(alias, columns).clone();

        for (int i = 0;i < columns.length; i++) {
            result[i] = result[i] + " AS " + result[i].replace(".","_");
        }

        return result;
    }
}
