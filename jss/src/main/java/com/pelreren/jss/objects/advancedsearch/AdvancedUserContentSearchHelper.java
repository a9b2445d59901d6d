/*
 * Supplies the SQL rules for user content searches to GenericAdvancedSearchHelper. It provides the
 * common criteria names and the list of displayable criteria. Fields in the "User Contents"
 * category are denormalized, and Type among them becomes product_type conditions. Account, Unused
 * and Username criteria are handled in buildCustomSql: each pops the next field and adds a join,
 * and Account and Username go to a union when the field is ORed. Each criteria string placed in
 * the SQL by this file is passed through escapeSqlLiteral before it is quoted.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AdvancedUserContentSearchHelper extends GenericAdvancedSearchHelper<AdvancedUserContentSearch> {

	public AdvancedUserContentSearchHelper() {
		super(new AdvancedUserContentSearch(), SearchType.USER_CONTENT);
	}

	/**
	 * These names are returned by getCommonCriteria as the common criteria for user content.
	 */
	private static final String[] COMMON_USER_CONTENT_CRITERIA = { "Name", "Total", "Used", "Cost", "Type", "Account", "Unused", "Username" };
	
	@Override
	public List<ReconField> getDefaultCriteriaForSmartGroupDisplay() {
		return null;
	}

	@Override
	protected String[] getCommonCriteria() {
		return COMMON_USER_CONTENT_CRITERIA;
	}

	@Override
	public List<ReconField> getAllCriteriaForSmartGroupDisplay() {
		return null;
	}

	@Override
	public List<ReconField> getAllCriteriaForSearchDisplay() {
		// Keeps only fields with a blank refines value and skips any already added, judged by
		// equals. The result is sorted by name.
		List<ReconField> otherDisplayCriteria = new ArrayList<>();
		List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForUserContentSearches();

		for(ReconField rf : allCriteria) {
			if(StringUtils.isBlank(rf.getRefines()) && !otherDisplayCriteria.contains(rf))
				otherDisplayCriteria.add(rf);
		}

		ReconFieldHelper.sortByName(otherDisplayCriteria);		
		return otherDisplayCriteria;
	}
	
	@Override
	protected boolean isDenormalizedCriteria(ReconField field) {
		return "User Contents".equals(field.getCategory());
	}
	
	@Override
	protected String getDenormalizedClause(ReconField field, String alias) {
		String phrase = "";
		// Only Type produces a clause; every other denormalized field yields an empty string.
		if (field.getName().equals("Type")) {
			if ("is".equalsIgnoreCase(field.getSearchType())) {
				// A display name can map to several entities, and each kind is ORed. With alias
				// den and kinds A and B the clause is (den.product_type = 'A' OR den.product_type
				// = 'B'). When no entity matches, the escaped raw criteria is compared directly.
				List<StoreSearchEntity> types = StoreSearchEntity.getByDisplayName(field.getCriteria());
				if (types != null && !types.isEmpty()) {
					phrase = " (";
					boolean first = true;
					for (StoreSearchEntity et : types) {
						if (!first) {
							phrase += " OR ";
						}
						phrase += alias + ".product_type = '" + et.getKind() + "'"; 
						first = false;
					}
					phrase += ")";
				} else {
					phrase += alias + ".product_type = '" + escapeSqlLiteral(field.getCriteria()) + "'";
				}
			} else {
				// Any search type other than "is" negates the test. Each kind is excluded with <>
				// and the tests are joined by AND, so a row matches only if it is none of the
				// kinds.
				List<StoreSearchEntity> types = StoreSearchEntity.getByDisplayName(field.getCriteria());
				if (types != null && !types.isEmpty()) {
					phrase = " (";
					boolean first = true;
					for (StoreSearchEntity et : types) {
						if (!first) {
							phrase += " AND ";
						}
						phrase += alias + ".product_type <> '" + et.getKind() + "'"; 
						first = false;
					}
					phrase += ")";
				} else {
					phrase += alias + ".product_type <> '" + escapeSqlLiteral(field.getCriteria()) + "'";
				}
			}
		}

		return phrase;
	}

	@Override
	protected void buildCustomSql(AdvancedSearchBuilder builder) {
		// get next field
		ReconField rf = builder.pop();

		if (rf.getName().equals("Account")) {
			// The join text ends in AND so that the phrase below completes its ON condition.
			String join = String.format(" INNER JOIN vpp_admin_accounts vppaa%d ON vppaa%d.vpp_admin_account_id=den.vpp_admin_account_id AND "
					, builder.getIndex(), builder.getIndex());

			String phrase;
			// "is" is matched without regard to case; any other search type becomes <>.
			if ("is".equalsIgnoreCase(rf.getSearchType()))
				phrase = String.format(" vppaa%d.name = '%s'", builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
			else
				phrase = String.format(" vppaa%d.name <> '%s'", builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));

			// Fields joined by OR go through appendUnion, and all others through appendJoin.
			if (rf.getAndOr().equalsIgnoreCase("OR")) {
				builder.appendUnion(join + phrase);
			}
			else {
				builder.appendJoin(join + phrase);
			}
		} else if (rf.getName().equals("Unused")) {

			String join = String.format(" JOIN vpp_mobile_device_app_license_app vppmdala%d ON vppmdala%d.id=den.id AND "
					, builder.getIndex(), builder.getIndex());

			String phrase;
			// Unused is license_count minus used_license_count. Search types are compared with
			// exact case; "is", "is not" and "more than" are handled, and anything else becomes
			// less than. For example, 10 licenses with 4 used gives 6, which matches "more than
			// 5".
			if ("is".equals(rf.getSearchType())) {
				phrase = String.format(" (vppmdala%d.license_count - vppmdala%d.used_license_count) = '%s'"
						, builder.getIndex(), builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
			} else if ("is not".equals(rf.getSearchType())) {
				phrase = String.format(" (vppmdala%d.license_count - vppmdala%d.used_license_count) <> '%s'"
						, builder.getIndex(), builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
			} else if ("more than".equals(rf.getSearchType())) {
				phrase = String.format(" (vppmdala%d.license_count - vppmdala%d.used_license_count) > '%s'"
						, builder.getIndex(), builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
			} else {
				phrase = String.format(" (vppmdala%d.license_count - vppmdala%d.used_license_count) < '%s'"
						, builder.getIndex(), builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
			}
			
			// Unused criteria are always added as a join, whatever their and/or value.
			builder.appendJoin(" INNER " + join + phrase);
		} else if (rf.getName().equals("Username")) {
			
			// The Username join runs from den to vpp_licenses on adam_id and account, then to
			// vpp_user_accounts, then to user_object.
			String join = String.format(" JOIN vpp_licenses vppl%d ON vppl%d.adam_id = den.adam_id AND vppl%d.vpp_admin_account_id = den.vpp_admin_account_id"
					, builder.getIndex(), builder.getIndex(), builder.getIndex());
			join += String.format(" JOIN vpp_user_accounts vppua%d ON vppua%d.apple_generated_id = vppl%d.vpp_user_account_id"
					, builder.getIndex(), builder.getIndex(), builder.getIndex());
			join += String.format(" JOIN user_object uo%d ON uo%d.user_object_id = vppua%d.user_object_id"
					, builder.getIndex(), builder.getIndex(), builder.getIndex());

			String phrase;
			// Unmatched search types fall through to NOT LIKE. For LIKE, the criteria's own
			// wildcards are encoded and escaped, then wrapped in % for a substring match.
			if ("is".equalsIgnoreCase(rf.getSearchType()))
				phrase = String.format(" AND uo%d.username = '%s'", builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
			else if ("is not".equals(rf.getSearchType()))
				phrase = String.format(" AND uo%d.username <> '%s'", builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
			else if ("like".equals(rf.getSearchType()))
				phrase = String.format(" AND uo%d.username LIKE '%s'", builder.getIndex(), "%" + escapeSqlLiteral(EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria())) + "%");
			else
				phrase = String.format(" AND uo%d.username NOT LIKE '%s'", builder.getIndex(), "%" + escapeSqlLiteral(EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria())) + "%");
			
			if (rf.getAndOr().equalsIgnoreCase("OR")) {
				builder.appendUnion(join + phrase);
			}
			else {
				builder.appendJoin(join + phrase);
			}
		}
	}

	/**
	 * Doubles each backslash and single quote, so it's becomes it''s. A null value is returned as
	 * null.
	 */
	private static String escapeSqlLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
