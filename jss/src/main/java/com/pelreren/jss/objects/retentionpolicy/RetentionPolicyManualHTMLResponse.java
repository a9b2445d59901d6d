/*
 * Handles the manual retention flush page: the read view shows an enabled form with a Flush
 * button, and the custom action applies one period from the form to each retention policy whose
 * checkbox was sent, runs it at once and records the outcome in the FLUSH_SUCCESSFUL request
 * attribute. Nothing is saved as object changes.
 */
package com.pelreren.jss.objects.retentionpolicy;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicyManualSettings;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicySettings;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicyThread;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RetentionPolicyManualHTMLResponse extends HTMLResponse<RetentionPolicyManualSettings> {

	private static final Logger jamfLog = Logger.getLogger(RetentionPolicyHTMLResponse.class);
	/**
	 * Request attribute name the page reads; it is true only when every selected policy ran
	 * without collecting an exception.
	 */
	public static final String FLUSH_SUCCESSFUL = "FLUSH_SUCCESSFUL";
	RetentionPolicySettings settings;

	public RetentionPolicyManualHTMLResponse() {
		respondToURI = "retentionPoliciesManual.html";
		redirectParentURI = "retentionPolicies.html";
		includePageListObjects = "";
		includePageCRUDForObject = "retentionPoliciesManual.jsp";
		targetObject = new RetentionPolicyManualSettings();
		this.parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject() {
		this.settings = (RetentionPolicySettings) targetObject;
	}

	@Override
	protected int prepareListView() {
		redirectRequestToRead();
		return REDIRECT_ALREADY_SENT;
	}

	@Override
	protected int prepareObjectView() {
		request.removeAttribute("editAllowed");
		request.setAttribute("formEnabled", true);
		request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Flush");
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected int respondToCustomAction() {
		try {
			List<Exception> exceptions = new ArrayList<Exception>();
			String periodFieldName = "FIELD_RETENTION_POLICY_PERIOD";
			String retentionPeriod = request.getParameter(periodFieldName);
			// The period is expected as a count and a unit separated by one space, such as "30 X"
			// with X naming a DateUtils.SQLInterval constant; a missing parameter throws here and
			// ends in the catch below as a failed flush.
			String[] retentionParts = retentionPeriod.split(" ");
			int age = 0;
			DateUtils.SQLInterval interval = null;
			// isNumeric rejects signs and empty text, so "-5 X" or " X" take the error branch;
			// digits too long for an int make parseInt throw, and an unknown unit makes valueOf
			// throw, both reported as a failed flush.
			if (retentionParts.length == 2 && StringUtils.isNumeric(retentionParts[0])) {
				age = Integer.parseInt(retentionParts[0]);
				interval = DateUtils.SQLInterval.valueOf(retentionParts[1]);
			} else {
				addErrorToRequest(periodFieldName, "");
				request.setAttribute(FLUSH_SUCCESSFUL, false);
				return prepareObjectView();
			}
			for (RetentionPolicy policy : RetentionPolicyHelper.getRetentionPolicies()) {
				String policyFieldName = "FIELD_RETENTION_POLICY_" + policy.getID();
				// Any value, even an empty one, selects the policy, since only the presence of the
				// parameter is checked.
				if (request.getParameter(policyFieldName) != null) {
					policy.setAge(age);
					policy.setAgeUnit(interval);
					RetentionPolicyThread.RetentionPolicyExecutor executor = new RetentionPolicyThread.RetentionPolicyExecutor(policy);
					executor.execute();
					exceptions.addAll(executor.getExceptions());
				}
			}
			request.setAttribute(FLUSH_SUCCESSFUL, exceptions.size() == 0);
		} catch (Exception e) {
			jamfLog.error(e, e);
			request.setAttribute(FLUSH_SUCCESSFUL, false);
		}
		return prepareObjectView();
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		return false;
	}

	@Override
	public boolean isHistoryEnabled() {
		return false;
	}

}
