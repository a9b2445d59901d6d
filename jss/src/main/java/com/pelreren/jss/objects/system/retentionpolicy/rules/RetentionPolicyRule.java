/*
 * Base for retention rules: a subclass runs one query against a RetentionPolicyTable and adds row
 * IDs to a shared results or exclude collection. Callers set the rule's position with update, then
 * call the public apply. That apply stores the per-rule arguments and hands off to the subclass's
 * apply. getArgument, isFirst and isLast read that stored state.
 */
package com.pelreren.jss.objects.system.retentionpolicy.rules;

import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class RetentionPolicyRule {
    protected final Logger jamfLog = Logger.getLogger(getClass());

    /**
     * Null until the public apply runs, so getArgument called before that throws
     * NullPointerException.
     */
    private Map<String, Object> args;
    /**
     * Position of this rule in the policy's rule list, and the list size; both stay 0 if update is
     * never called, which makes isFirst true.
     */
    private int step = 0;
    private int steps = 0;

    public void update(int step, int steps) {
        this.step = step;
        this.steps = steps;
    }

    public Collection<Integer> apply(RetentionPolicy policy, RetentionPolicyTable table, Collection<Integer> results,
            Collection<Integer> exclude, Map<String, Object> args) throws SQLException {
        this.args = args;
        return apply(policy, table, results, exclude);
    }

    protected Object getArgument(String key) {
        return args.get(key);
    }

    /**
     * Joins items with commas and no spaces: [3, 7, 9] gives "3,7,9". An empty collection gives an
     * empty string, so callers check for emptiness before building an IN list from it.
     */
    public static String toCommaDelimitedList(Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    protected boolean isFirst() {
        return step == 0;
    }

    protected boolean isLast() {
        // With steps 3 this is true only for step 2; with steps 0 it is never true.
        return step == (steps - 1);
    }

    protected abstract Collection<Integer> apply(RetentionPolicy policy, RetentionPolicyTable table,
            Collection<Integer> results, Collection<Integer> exclude) throws SQLException;

    public abstract String getQualifier();
}
