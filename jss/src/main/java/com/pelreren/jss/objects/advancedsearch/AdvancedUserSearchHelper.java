/*
 * Builds SQL fragments for user advanced searches and smart groups whose criteria need VPP
 * invitation, VPP account or app-license tables, and checks smart user group definitions for
 * self-reference. isDenormalizedCriteria returns false for five criterion names, and
 * buildCustomSql turns each of those names into joins or subqueries on an AdvancedSearchBuilder.
 * It pops one field, and sometimes the next one too, then hands the fragment to appendUnion when
 * the field's and/or is OR, or to appendJoin otherwise. Some branches also add a WHERE condition.
 * Every table alias carries builder.getIndex() as a numeric suffix, such as vppi3.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationLastAction;
import com.pelreren.jss.store.StoreSearchEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AdvancedUserSearchHelper
        extends GenericAdvancedSearchHelper<AdvancedUserSearch> {

    /**
     * Used only by checkForCycle, to trace each criterion it visits at debug level.
     */
    protected static Logger jamfLog = Logger.getLogger(AdvancedUserSearchHelper.class);
    /**
     * Returned by getCommonCriteria. Four of these names are also among the five that
     * isDenormalizedCriteria excludes; "Content ID" is the fifth and is not listed here.
     */
    private static final String[] COMMON_USER_CRITERIA = {
            "Username", "Full Name", "Email Address", "Phone Number",
            "Position", "Content Name", "Content Type", "VPP Account", "VPP Invitation Status"};

    /**
     * Gives the generic helper a new AdvancedUserSearch and the USER search type.
     */
    public AdvancedUserSearchHelper() {
        super(new AdvancedUserSearch(), GenericAdvancedSearchHelper.SearchType.USER);
    }

    @Override
    protected String[] getCommonCriteria() {
        return COMMON_USER_CRITERIA;
    }


    /**
     * Keeps only fields with a blank refines value (null, empty or whitespace per
     * StringUtils.isBlank), drops repeats found through the list's contains check, and sorts the
     * rest by name.
     */
    @Override
    public List<ReconField> getAllCriteriaForSmartGroupDisplay() {
        List<ReconField> otherDisplayCriteria = new ArrayList<ReconField>();
        List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForUserSmartGroups();
        for (ReconField rf : allCriteria) {
            if (StringUtils.isBlank(rf.getRefines()) 
                && !otherDisplayCriteria.contains(rf)) {
                otherDisplayCriteria.add(rf);
            }
        }
        ReconFieldHelper.sortByName(otherDisplayCriteria);
        return otherDisplayCriteria;
    }

    /**
     * Same filtering as the smart-group list, but the fields come from the user-search field set.
     */
    @Override
    public List<ReconField> getAllCriteriaForSearchDisplay() {
        List<ReconField> otherDisplayCriteria = new ArrayList<ReconField>();
        List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForUserSearches();
        for (ReconField rf : allCriteria) {
            if (StringUtils.isBlank(rf.getRefines())
                && !otherDisplayCriteria.contains(rf)) {
                otherDisplayCriteria.add(rf);
            }
        }
        ReconFieldHelper.sortByName(otherDisplayCriteria);
        return otherDisplayCriteria;
    }
    /**
     * Names are compared exactly and case-sensitively, so a field named "content name" would still
     * count as denormalized.
     */
    @Override
    protected boolean isDenormalizedCriteria(ReconField field) {
        
        if (field.getName().equals("VPP Invitation Status")) {
            return false;
        }
        if (field.getName().equals("VPP Account")) {
            return false;
        }
        if (field.getName().equals("Content Name")) {
            return false;
        }
        if (field.getName().equals("Content Type")) {
            return false;
        }
        if (field.getName().equals("Content ID")) {
            return false;
        }
        return true;
    }

    /**
     * Returns nothing for any field.
     */
    @Override
    protected String getDenormalizedClause(ReconField field, String alias) {
        return "";
    }

    /** Escapes a value for use inside a single-quoted SQL string literal. */
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled before single quotes are doubled, so O'Brien\x becomes
        // O''Brien\\x. A null value passes through StringUtils.replace as null and then formats as
        // the text null.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
    }

    @Override
    protected void buildCustomSql(AdvancedSearchBuilder builder) {
        // Consumes the current field from the builder. The Content Name branch may consume a
        // second one.
        ReconField rf = builder.pop();

        if (rf.getName().equals("VPP Invitation Status")) {

            // The valid=1 filter is kept only when none of the mapped invitation actions reports
            // isAssociated. One associated action is enough to drop it.
            boolean needValidCheck = true;
            List<VPPInvitationLastAction> actions = VPPInvitationLastAction.typeForCriteriaName(rf.getCriteria());

            for (VPPInvitationLastAction action : actions) {
                if (action.isAssociated()) {
                    needValidCheck = false;
                }
            }
            
            if ("is".equalsIgnoreCase(rf.getSearchType())) {
                
                // With index 2 and the valid check on, this gives " JOIN vpp_invitation_usage
                // vppi2 ON vppi2.user_id=den.user_object_id AND vppi2.valid=1 AND ". With the
                // check off, the format string has only two %d, and String.format ignores the
                // third argument.
                String join = String.format(" JOIN vpp_invitation_usage vppi%d " + "ON "
                        + "vppi%d.user_id=den.user_object_id "
                        + (needValidCheck ? "AND vppi%d.valid=1" : "") + " "
                        + "AND ", builder.getIndex(), builder.getIndex(), builder.getIndex());

                String phrase = "";
                
                // For two actions A and B this builds " ( vppi2.last_action_enum = 'A' OR
                // vppi2.last_action_enum = 'B')", which completes the trailing AND of the join.
                if (!actions.isEmpty()) {
                    phrase = " (";
                    boolean first = true;
                    for (VPPInvitationLastAction vila : actions) {
                        if (!first) {
                            phrase += " OR ";
                        }
                        phrase += String.format(" vppi%d.last_action_enum = '"+vila.getValue()+"'", builder.getIndex());
                        first = false;
                    }
                    phrase += ")";
                }

                // Prefixing " INNER " turns the fragment into an INNER JOIN, so only users with a
                // matching invitation row remain.
                String query = " INNER " + join + phrase;

                // OR criteria go to the union side of the builder, and anything else (normally
                // AND) is joined in.
                if (rf.getAndOr().equalsIgnoreCase("OR")) {
                    builder.appendUnion(query);
                } else {
                    builder.appendJoin(query);
                }

            /* Do NOT */
            } else {

                // The negated case is an anti-join. A derived table lists users who do match, and
                // the later IS NULL test keeps only users absent from it. The optional valid=1 AND
                // is placed so that the action phrase follows it inside the subquery.
                String join = String.format(" LEFT JOIN (SELECT DISTINCT user_id FROM vpp_invitation_usage vppi%d WHERE "
                        + (needValidCheck ? "vppi%d.valid=1 AND " : ""), builder.getIndex(), builder.getIndex());
                String second = String.format(") AS tmp%d ON tmp%d.user_id=den.user_object_id "
                        + "WHERE tmp%d.user_id IS NULL", builder.getIndex(), builder.getIndex(), builder.getIndex());

                String phrase = "";

                if (!actions.isEmpty()) {
                    phrase = " (";
                    boolean first = true;
                    for (VPPInvitationLastAction vila : actions) {
                        if (!first) {
                            phrase += " OR ";
                        }
                        phrase += String.format(" vppi%d.last_action_enum = '"+vila.getValue()+"'", builder.getIndex());
                        first = false;
                    }
                    phrase += ")";
                }
                
                // The order is fixed: the subquery start, then the action conditions, then the
                // closing parenthesis with the tmp alias and the IS NULL filter.
                String query = join + phrase + second;

                if (rf.getAndOr().equalsIgnoreCase("OR")) {
                    builder.appendUnion(query);
                } else {
                    builder.appendJoin(query);
                }
                
            }

        } else if (rf.getName().equals("VPP Account")) {

            // "is" joins each user's VPP accounts to their admin accounts and matches the admin
            // account name against the escaped criteria text.
            if ("is".equalsIgnoreCase(rf.getSearchType())) {

                String join = String.format(" JOIN vpp_user_accounts vppua%d ON vppua%d.user_object_id=den.user_object_id ", builder.getIndex(), builder.getIndex());
                join += String.format(" INNER JOIN vpp_admin_accounts vppaa%d ON vppaa%d.vpp_admin_account_id=vppua%d.vpp_admin_account_id AND ", builder.getIndex(),builder.getIndex(),builder.getIndex());

                String phrase = String.format(" vppaa%d.name = '%s'", builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));

                String query = " INNER " + join + phrase;

                if (rf.getAndOr().equalsIgnoreCase("OR")) {
                    builder.appendUnion(query);
                } else {
                    builder.appendJoin(query);
                }

            } else {
                
                // Alias placeholders are filled by the format call below. The criteria text is
                // passed to the format call as an argument after being escaped.
                String join = " LEFT JOIN (SELECT DISTINCT user_object_id FROM vpp_user_accounts vppua%d INNER JOIN vpp_admin_accounts vppaa%d "
                        + "ON vppaa%d.vpp_admin_account_id=vppua%d.vpp_admin_account_id AND vppaa%d.name = '%s')"
                        + "AS tmp%d ON tmp%d.user_object_id=den.user_object_id ";
                // The template holds five %d, then '%s', then two %d. Arguments one to five fill
                // the aliases, the sixth is the escaped name, the seventh and eighth fill tmp, and
                // the ninth is ignored.
                join = String.format(join, builder.getIndex(), builder.getIndex(), builder.getIndex(), builder.getIndex(), builder.getIndex(), escapeSqlLiteral(rf.getCriteria()), builder.getIndex(), builder.getIndex(), builder.getIndex());

                if (rf.getAndOr().equalsIgnoreCase("OR")) {
                    builder.appendUnion(join);
                } else {
                    builder.appendJoin(join);
                }
                
                // Unlike the invitation branch, the IS NULL filter is added as a separate builder
                // WHERE rather than embedded in the join text.
                String where = String.format("tmp%d.user_object_id IS NULL", builder.getIndex());
                
                builder.addWhere(where);
            }

        } else if (rf.getName().equals("Content Name")) {
            
            // Joins the user's VPP accounts. The content match itself is a WHERE ... IN subquery
            // over licenses whose app has this name, excluding licenses with user account id -1.
            String join = String.format(" JOIN vpp_user_accounts vppua%d ON vppua%d.user_object_id=den.user_object_id ", builder.getIndex(), builder.getIndex());
            String query = " INNER " + join;
            
            if (rf.getAndOr().equalsIgnoreCase("OR")) {
                builder.appendUnion(query);
            } else {
                builder.appendJoin(query);
            }
            
            String whereJoin = String.format(" (SELECT vppl%d.vpp_user_account_id FROM vpp_licenses vppl%d ", builder.getIndex(), builder.getIndex());
            whereJoin += String.format(" INNER JOIN vpp_mobile_device_app_license_app vppmdal%d ON vppmdal%d.adam_id = vppl%d.adam_id AND vppmdal%d.name = '%s' AND vpp_user_account_id <> -1",
                    builder.getIndex(), builder.getIndex(), builder.getIndex(), builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
            
            
            // Captured before a possible second pop, so a merged Content Type condition refers to
            // this subquery's vppmdal alias.
            int rfIndex = builder.getIndex();
            // A Content Type field that immediately follows and is combined with AND is consumed
            // here and folded into the same subquery. Any other next field is left for its own
            // call.
            if (builder.hasNext() && builder.peek().getName().equals("Content Type") && builder.peek().getAndOr().equalsIgnoreCase("AND")) {
                ReconField rfType = builder.pop();
                
                String phrase = "";
                // "is" accepts any kind mapped from the display name (OR of equalities). Otherwise
                // every mapped kind is excluded (AND of inequalities). When no entity matches the
                // display name, the raw criteria text is compared instead.
                if ("is".equalsIgnoreCase(rfType.getSearchType())) {
                    
                    List<StoreSearchEntity> types = StoreSearchEntity.getByDisplayName(rfType.getCriteria());
                    if (types != null && !types.isEmpty()) {
                        phrase = " (";
                        boolean first = true;
                        for (StoreSearchEntity et : types) {
                            if (!first) {
                                phrase += " OR ";
                            }
                            phrase += String.format(" vppmdal%d.product_type = '" + et.getKind() + "'", rfIndex);
                            first = false;
                        }
                        phrase += ")";
                    } else {
                        phrase += String.format(" vppmdal%d.product_type = '%s'", rfIndex, escapeSqlLiteral(rfType.getCriteria()));
                    }
                    
                } else {
                    
                    List<StoreSearchEntity> types = StoreSearchEntity.getByDisplayName(rfType.getCriteria());
                    if (types != null && !types.isEmpty()) {
                        phrase = " (";
                        boolean first = true;
                        for (StoreSearchEntity et : types) {
                            if (!first) {
                                phrase += " AND ";
                            }
                            phrase += String.format(" vppmdal%d.product_type <> '" + et.getKind() + "'", rfIndex);
                            first = false;
                        }
                        phrase += ")";
                    } else {
                        phrase += String.format(" vppmdal%d.product_type <> '%s'", rfIndex, escapeSqlLiteral(rfType.getCriteria()));
                    }
                    
                }
                
                // The type condition is attached to the license subquery before its closing
                // parenthesis.
                whereJoin += " AND " + phrase;
                
            }
            
            // Closes the subquery, whether or not a type condition was merged.
            whereJoin += ")";

            String where = "";
            // "is" keeps users whose account id appears among the licensed account ids, and any
            // other search type uses NOT IN.
            if ("is".equalsIgnoreCase(rf.getSearchType())) {
                where = String.format(" vppua%d.apple_generated_id IN", rfIndex) + whereJoin;
            } else {
                where = String.format(" vppua%d.apple_generated_id NOT IN", rfIndex) + whereJoin;
            }
            builder.addWhere(where);


        } else if (rf.getName().equals("Content Type")) {
            
            // Chains user account, license and app tables. The trailing AND is completed by the
            // product-type phrase built below.
            String join = String.format(" JOIN vpp_user_accounts vppua%d ON vppua%d.user_object_id=den.user_object_id ", builder.getIndex(), builder.getIndex());
            join += String.format(" INNER JOIN vpp_licenses vppl%d ON vppl%d.vpp_user_account_id=vppua%d.apple_generated_id ", builder.getIndex(), builder.getIndex(), builder.getIndex());
            join += String.format(" INNER JOIN vpp_mobile_device_app_license_app vppmdal%d ON vppmdal%d.adam_id=vppl%d.adam_id AND ", builder.getIndex(), builder.getIndex(), builder.getIndex());

            
            String phrase = "";
            // When the display name maps to no entity, the raw criteria text is compared to
            // product_type. Otherwise, as in the merged case, "is" ORs equalities and the negation
            // ANDs inequalities.
            if ("is".equalsIgnoreCase(rf.getSearchType())) {
                
                List<StoreSearchEntity> types = StoreSearchEntity.getByDisplayName(rf.getCriteria());
                if (types == null || types.isEmpty()) {
                    phrase += String.format(" vppmdal%d.product_type = '%s'", builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
                } else {
                    phrase += " (";
                    boolean first = true;
                    for (StoreSearchEntity et : types) {
                        if (!first) {
                            phrase += " OR ";
                        }
                        phrase += String.format(" vppmdal%d.product_type = '"+et.getKind()+"'", builder.getIndex());
                        first = false;
                    }
                    phrase += ")";
                }
                
            } else {
                
                List<StoreSearchEntity> types = StoreSearchEntity.getByDisplayName(rf.getCriteria());
                if (types == null || types.isEmpty()) {
                    phrase += String.format(" vppmdal%d.product_type <> '%s'", builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
                } else {
                    phrase += " (";
                    boolean first = true;
                    for (StoreSearchEntity et : types) {
                        if (!first) {
                            phrase += " AND ";
                        }
                        phrase += String.format(" vppmdal%d.product_type <> '"+et.getKind()+"'", builder.getIndex());
                        first = false;
                    }
                    phrase += ")";
                }
                
            }

            // Applied as an INNER JOIN, so even the negated type test requires the user to hold at
            // least one license.
            String query = " INNER " + join + phrase;

            if (rf.getAndOr().equalsIgnoreCase("OR")) {
                builder.appendUnion(query);
            } else {
                builder.appendJoin(query);
            }

        } else if (rf.getName().equals("Content ID")) {
            
            // Same shape as Content Name, but it matches the app id and never merges a following
            // field. The subquery's closing parenthesis is already part of the format string.
            String join = String.format(" JOIN vpp_user_accounts vppua%d ON vppua%d.user_object_id=den.user_object_id ", builder.getIndex(), builder.getIndex());
            String query = " INNER " + join;

            if (rf.getAndOr().equalsIgnoreCase("OR")) {
                builder.appendUnion(query);
            } else {
                builder.appendJoin(query);
            }
            
            String whereJoin = String.format(" (SELECT vppl%d.vpp_user_account_id FROM vpp_licenses vppl%d ", builder.getIndex(), builder.getIndex());
            whereJoin += String.format(" INNER JOIN vpp_mobile_device_app_license_app vppmdal%d ON vppmdal%d.adam_id = vppl%d.adam_id AND vppmdal%d.id = '%s' AND vpp_user_account_id <> -1)",
                    builder.getIndex(), builder.getIndex(), builder.getIndex(), builder.getIndex(), escapeSqlLiteral(rf.getCriteria()));
            
            String where = "";
            if ("is".equalsIgnoreCase(rf.getSearchType())) {
                where = String.format(" vppua%d.apple_generated_id IN", builder.getIndex()) + whereJoin;
            } else {
                where = String.format(" vppua%d.apple_generated_id NOT IN", builder.getIndex()) + whereJoin;
            }
            builder.addWhere(where);

        }

    }
    
    /**
     * Returns an empty string when no cycle is found, otherwise one message for the first
     * offending "User Group" criterion. For a new group A that uses smart group B, where B uses A,
     * the result ends with "A-->B-->A".
     */
    public String checkForCycles(String newName, List<ReconField> reconFieldList) {
        String s = "";

        for (ReconField rf : reconFieldList) {

            if (!"User Group".equalsIgnoreCase(rf.getName())) {
                continue;
            }

            // A direct reference to the group's own name is reported at once, without a lookup.
            String groupName = rf.getCriteria();
            if (newName.equals(groupName)) {
                s = "A user group cannot be defined in terms of itself";
                break;
            }
            UserGroup userGroup = UserGroupHelper.getUserGroupByName(groupName);
            // Only smart groups are followed, since only their criteria can name further groups.
            // Unknown or static groups end the search along that branch.
            if (userGroup != null && userGroup.isSmart()) {
                String check = checkForCycle(newName, userGroup);
                if (StringUtils.isNotBlank(check)) {
                    s = s + "A user group cannot be indirectly defined in terms of itself: " + newName + "-->" + check;
                    break;
                }
            }
        } // end for rf

        return s;
    }

    /**
     * Depth-first search through the "User Group" criteria of an existing group. It returns the
     * path from this group down to newName, or an empty string.
     */
    private String checkForCycle(String newName, UserGroup userGroup) {
        String s = "";

        List<ReconField> criteria = userGroup.getCriteria();

        for (ReconField rf : criteria) {
            jamfLog.debug("rf:" + rf);

            if (!"User Group".equalsIgnoreCase(rf.getName())) {
                continue;
            }

            String groupName = rf.getCriteria();
            jamfLog.debug("Checking " + newName + "--" + groupName);
            // Matching here ignores case. On a match the path starts as this group's name followed
            // by newName, for example "B-->A".
            if (groupName.equalsIgnoreCase(newName)) {
                s = userGroup.getName() + "-->" + newName;
                break;
            }
            UserGroup nextGroup = UserGroupHelper.getUserGroupByName(groupName);
            if (nextGroup != null && nextGroup.isSmart()) {
                // Each level that finds a deeper match puts its own name in front of the returned
                // path and stops scanning, so the first path found wins.
                String check = checkForCycle(newName, nextGroup);
                if (StringUtils.isNotBlank(check)) {
                    s = userGroup.getName() + "-->" + check;
                    break;
                }
            }

        } // end for rf
        return s;
    }

}
