/*
 * Builds and runs SQL that proposes pairs of user objects and unlinked roster entries whose chosen
 * columns match under a matcher. The query cross-joins users with the roster rows of one
 * department, drops users already linked to a roster entry, and can restrict roster rows to
 * students or instructors of given classes. Class ids are split into batches, one query runs per
 * batch, and the results are concatenated.
 */
package com.pelreren.jss.objects.users.roster;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.edu.rosterimport.RosterUserMatchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RosterUserMatcherQueryUtil {

	private RosterUserMatcherQueryUtil() {

	}

	/**
	 * Positional parameters are the extension attribute id, when that column is used, then the
	 * department id. With limitClass the text also holds a %s for the class id list, so it must
	 * pass through String.format.
	 */
	public static String buildQuery(RosterUserMatcher matcher, boolean limitClass) {
		String userAlias = (matcher.getUserColumn() != UserColumn.ExtensionAttribute ? "uo" : "uo_e") + "." + matcher.getUserColumn().getColumn();
		String rosterAlias = "ru_search." + matcher.getRosterColumn().getColumn();

		String left = matcher.isRosterRight() ? userAlias : rosterAlias;
		String right = matcher.isRosterRight() ? rosterAlias : userAlias;

		// The ru_u join finds any roster entry already linked to the user; the WHERE clause keeps
		// only users without one.
		String sql = "SELECT uo.user_object_id, ru_search.roster_user_id, " + userAlias + " AS user_value, " + rosterAlias + " AS roster_value FROM user_object uo "
				+ "LEFT JOIN roster_user ru_u ON uo.user_object_id = ru_u.user_object_id";

		// add join for ea values
		if (matcher.getUserColumn() == UserColumn.ExtensionAttribute) {
			sql += " INNER JOIN user_object_extension_attribute_values uo_e ON uo.last_report_id = uo_e.report_id AND uo_e.user_object_extension_attribute_id = ?";
		}

		// The comma adds a cross join with every roster row, narrowed only by the WHERE clause.
		sql += ", roster_user ru_search ";

		if (limitClass) {
			sql += " LEFT JOIN roster_class rc ON rc.roster_class_id IN (%s) ";
			sql += " LEFT JOIN roster_class_student ru_s ON ru_search.roster_unique_identifier = ru_s.user_unique_id AND ru_s.class_unique_id = rc.unique_identifier";
			sql += " LEFT JOIN roster_class_instructor ru_i ON ru_search.roster_unique_identifier = ru_i.user_unique_id AND ru_i.class_unique_id = rc.unique_identifier";
		}

		sql += " WHERE ru_search.user_object_id = -1";
		sql += " AND ru_u.roster_user_id IS NULL";
		sql += " AND ru_search.dep_id = ?";

		sql += " AND " + buildAnd(left, right, matcher.getOperation());

		if (limitClass) {
			sql += " AND (ru_s.class_unique_id IS NOT NULL OR ru_i.class_unique_id IS NOT NULL) ";
		}

		return sql;
	}

	private static String buildAnd(String left, String right, RosterSearchOperator operation) {
		if (operation == RosterSearchOperator.EQUALS) {
			return left + " = " + right;
		} else {
			// For example STARTS_WITH gives left LIKE CONCAT(right,'%') once formatted.
			String res = left + " LIKE CONCAT(";

			if (operation == RosterSearchOperator.ENDS_WITH || operation == RosterSearchOperator.CONTAINS) {
				// Written as %% because the query always goes through String.format, which turns
				// it into a single % wildcard.
				res += "'%%',";
			}

			res += right;

			if (operation == RosterSearchOperator.STARTS_WITH || operation == RosterSearchOperator.CONTAINS) {
				res += ",'%%'";
			}

			res += ") ";

			// Rejects null or empty right values; an empty right value would otherwise leave a
			// pattern of pure wildcards that matches everything.
			res += " AND " + right + " IS NOT NULL ";
			res += " AND LENGTH(" + right + ") > 0";

			return res;
		}
	}

	public static List<RosterUserMatchResult> runSelect(RosterUserMatcher matcher, Set<Integer> classIds, RsFunction<List<RosterUserMatchResult>> select, Logger log, int depId) {
		List<RosterUserMatchResult> result = new ArrayList<>();

		// A null set runs one unrestricted query; an empty set yields no batches and so an empty
		// result.
		if (classIds != null) {
			List<String> inClauses = generateInClauses(classIds);
			for (String inClause : inClauses) {
				if (matcher.getUserColumn() == UserColumn.ExtensionAttribute) {
					// Parameter order must match buildQuery: attribute id before depId.
					result.addAll(DataSource.runSelect(String.format(buildQuery(matcher, true), inClause), log, select, matcher.getUserExtensionAttributeId(), depId));
				} else {
					result.addAll(DataSource.runSelect(String.format(buildQuery(matcher, true), inClause), log, select, depId));
				}
			}
		} else {
			if (matcher.getUserColumn() == UserColumn.ExtensionAttribute) {
				result.addAll(DataSource.runSelect(String.format(buildQuery(matcher, false)), log, select, matcher.getUserExtensionAttributeId(), depId));
			} else {
				result.addAll(DataSource.runSelect(String.format(buildQuery(matcher, false)), log, select, depId));
			}
		}

		return result;
	}

	private static List<String> generateInClauses(Set<Integer> classIds) {
		Integer[] ids = classIds.toArray(new Integer[classIds.size()]);
		int batchSize = DataSource.getDatabaseConfigurationSettings().getInStatementBatchSize();

		List<String> ins = new ArrayList<>();
		// With ids a to g and batch size 3, the loop emits "a,b,c" and "d,e,f" and the remainder
		// step adds "g".
		for (int i = 0; i < ids.length / batchSize; i++) {
			ins.add(StringUtils.join(Arrays.copyOfRange(ids, i * batchSize, (i * batchSize) + batchSize), ","));
		}

		if (ids.length % batchSize != 0) {
			ins.add(StringUtils.join(Arrays.copyOfRange(ids, ((ids.length / batchSize) * batchSize), ids.length), ","));
		}

		return ins;
	}
}
