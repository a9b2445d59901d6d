/*
 * Tracks the progress of a recalculation for one VPP admin account and mirrors it in UI
 * notifications. The plain setters only store values. setStatus stores the percentage, message and
 * done flag together, then either refreshes a notification keyed on the account or, once done,
 * clears recalculation errors for the account and for every assignment that belongs to it. When
 * the listener was built without an account, setStatus still stores the values but touches no
 * notifications.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;

public class VppAssignmentRecalcProgressListener {

	private boolean done;
	private int percentDone;
	private String statusMessage = "";
	private VPPAdminAccount vppAdminAccount = null;

	public VppAssignmentRecalcProgressListener(VPPAdminAccount vppAdminAccount) {
		this.vppAdminAccount = vppAdminAccount;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public int getPercentDone() {
		return percentDone;
	}

	public void setPercentDone(int percentDone) {
		this.percentDone = percentDone;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * The fields are set before the notification step because updateUiNotification reads
	 * statusMessage from the field, not from the argument.
	 */
	public void setStatus(int percentDone, String statusMessage, boolean done) {
		setPercentDone(percentDone);
		setStatusMessage(statusMessage);
		setDone(done);

		if (done) {
			clearUiNotifications();
		}
		else {
			updateUiNotification();
		}
	}

	/**
	 * Clears the account's own entry first, then scans all assignments and clears only those whose
	 * admin account id matches, so errors posted on individual assignments disappear together with
	 * the account's entry.
	 */
	private void clearUiNotifications() {
		if (vppAdminAccount == null) return;
		UINotificationHelper.clearErrors(UINotificationType.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC, vppAdminAccount.getObjectID(), vppAdminAccount.getID());
		for (VppAssignment va : VppAssignmentHelper.getAllVppAssignments()) {
			if(va.getVppAdminAccountId() == vppAdminAccount.getID()) {
				UINotificationHelper.clearErrors(UINotificationType.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC, va.getObjectID(), va.getID());
			}
		}
	}

	private void updateUiNotification() {
		if (vppAdminAccount == null) return;
		UINotification notification = new UINotification(UINotificationType.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC, statusMessage);
		UINotificationHelper.updateNotification(notification, vppAdminAccount.getObjectID(), vppAdminAccount.getID());
	}

}
