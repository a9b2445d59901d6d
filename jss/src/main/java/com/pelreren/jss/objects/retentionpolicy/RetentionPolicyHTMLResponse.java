/*
 * Serves the retention policy settings page, which has no list view and shows one form with a
 * flush hour and a period dropdown for each policy. The static option builders produce the
 * dropdown values, readObjectChangesFromRequest parses those same formats back, and
 * getRetentionPeriodValue renders a stored policy in that format so its current choice can be
 * matched. During form parsing, policies are loaded and saved directly through
 * RetentionPolicyHelper. The hour is instead written onto the RetentionPolicySettings target
 * object.
 */
package com.pelreren.jss.objects.retentionpolicy;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicyManualSettings;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicySettings;
import com.pelreren.jss.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class RetentionPolicyHTMLResponse extends HTMLResponse<RetentionPolicySettings> {

    public static final String FIELD_RETENTION_POLICY = "FIELD_RETENTION_POLICY";
    public static final String FIELD_RETENTION_POLICY_PERIOD = "FIELD_RETENTION_POLICY_PERIOD";
    public static final String FIELD_RETENTION_POLICY_TIME_OF_DAY = "FIELD_RETENTION_POLICY_TIME_OF_DAY";

    RetentionPolicySettings settings;

    public RetentionPolicyHTMLResponse() {
        super();
        respondToURI = "retentionPolicies.html";
        redirectParentURI = "view/settings/system";
        includePageListObjects = "";
        includePageCRUDForObject = "retentionPolicies.jsp";
        targetObject = new RetentionPolicySettings();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        // settings is the typed view of targetObject; readObjectChangesFromRequest writes the hour
        // into it.
        settings = (RetentionPolicySettings) targetObject;
    }

    @Override
    protected int prepareListView() {
        // There is no list page, so a list request is sent on to the single settings form.
        redirectRequestToRead();
        return REDIRECT_ALREADY_SENT;
    }

    @Override
    protected int prepareObjectView() {
        // The manual flush button appears only for users who hold the update privilege of the
        // manual settings object, which is read from a fresh instance.
        if (user.isPrivileged(new RetentionPolicyManualSettings().getPrivilegeUpdate())) {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Flush Manually");
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean success = true;
        String timeOfDay = request.getParameter(FIELD_RETENTION_POLICY_TIME_OF_DAY);
        // Only digit strings are accepted: "7" sets hour 7, while "" or "7am" records a field
        // error. The policies below are processed either way.
        if (!StringUtils.isBlank(timeOfDay) && StringUtils.isNumeric(timeOfDay)) {
            settings.setHourOfDay(Integer.parseInt(timeOfDay));
        } else {
            success = false;
            addErrorToRequest(FIELD_RETENTION_POLICY_TIME_OF_DAY, "");
        }

        for (RetentionPolicy policy : RetentionPolicyHelper.getRetentionPolicies()) {
            // Each field name carries the policy ID, e.g. FIELD_RETENTION_POLICY_PERIOD_4 for
            // policy 4, so there is one dropdown per policy.
            String fieldName = FIELD_RETENTION_POLICY_PERIOD + "_" + policy.getID();
            String retentionPeriod = request.getParameter(fieldName);
            String[] retentionParts = retentionPeriod.split(" ");
            // "0" clears both the period and the unit, and "3 MONTH" splits into age 3 and unit
            // MONTH; any other shape becomes a field error. Each valid policy is saved
            // immediately, so earlier policies stay saved even if a later field or the hour fails.
            if(retentionParts.length == 1 && retentionParts[0].equals("0")) {
                policy.setAge(0);
                policy.setAgeUnit(null);
                success &= new RetentionPolicyHelper().update(policy);
            } else if (retentionParts.length == 2 && StringUtils.isNumeric(retentionParts[0])) {
                policy.setAge(Integer.parseInt(retentionParts[0]));
                policy.setAgeUnit(DateUtils.SQLInterval.valueOf(retentionParts[1]));
                success &= new RetentionPolicyHelper().update(policy);
            } else {
                success = false;
                addErrorToRequest(fieldName, "");
            }
        }
        return success;
    }

    @Override
    protected int respondToCustomAction() {
        try {
            // Any exception from the redirect is swallowed, and the redirect is still reported as
            // sent.
            response.sendRedirect("retentionPoliciesManual.html");
        } catch (Exception ignored) {
        }
        return REDIRECT_ALREADY_SENT;
    }

    /**
     * Values use the "0" and "count UNIT" forms that readObjectChangesFromRequest parses. The unit
     * part must be an SQLInterval constant name.
     */
    public static InputField.SelectOptions getRetentionPeriodOptions(boolean includeDoNotFlush) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if(includeDoNotFlush) {
            options.addOption("0", "Do Not Flush");
        }
        options.addOption("1 WEEK", "One Week");
        options.addOption("2 WEEK", "Two Weeks");
        options.addOption("1 MONTH", "One Month");
        options.addOption("3 MONTH", "Three Months");
        options.addOption("6 MONTH", "Six Months");
        options.addOption("1 YEAR", "One Year");
        return options;
    }

    public static InputField.SelectOptions getRetentionPolicyTimesOfDay() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // Values 0 to 23 match the range that getExecuteHourOfDay accepts from storage.
        options.addOption("0", "Midnight");
        options.addOption("1", "1 AM");
        options.addOption("2", "2 AM");
        options.addOption("3", "3 AM");
        options.addOption("4", "4 AM");
        options.addOption("5", "5 AM");
        options.addOption("6", "6 AM");
        options.addOption("7", "7 AM");
        options.addOption("8", "8 AM");
        options.addOption("9", "9 AM");
        options.addOption("10", "10 AM");
        options.addOption("11", "11 AM");
        options.addOption("12", "Noon");
        options.addOption("13", "1 PM");
        options.addOption("14", "2 PM");
        options.addOption("15", "3 PM");
        options.addOption("16", "4 PM");
        options.addOption("17", "5 PM");
        options.addOption("18", "6 PM");
        options.addOption("19", "7 PM");
        options.addOption("20", "8 PM");
        options.addOption("21", "9 PM");
        options.addOption("22", "10 PM");
        options.addOption("23", "11 PM");
        return options;
    }

    public static String getRetentionPeriodValue(RetentionPolicy policy) {
        if(policy.getAge() == 0) {
            return "0";
        } else {
            // Builds the same value the dropdown uses, e.g. age 2 with unit WEEK gives "2 WEEK",
            // so the stored policy selects its matching option.
            return policy.getAge() + " " + policy.getAgeUnit();
        }
    }
}
