/*
 * Serves the user migration page and its AJAX calls, each gated by the same administrator check.
 * Opening the form, submitting it and the XML AJAX handler all hand an action to
 * UserMigrationHelper. The handler then re-reads the migration record and reports its percent,
 * action, description and whether migration has occurred. A separate internal AJAX response
 * streams user conflicts as JSON table rows, expanding each conflict into one row per source
 * device.
 */
package com.pelreren.jss.objects.users.migration;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountGroup;
import com.pelreren.jss.objects.user.AccountGroupHelper;
import com.pelreren.jss.objects.users.migration.UserInformation.ObjectIdentifier;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper.UserMigrationStatus;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper.UserMigrationStatus.UserMigrationStatusAction;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserMigrationHTMLResponse extends HTMLResponse<UserMigration>
{
	public final static String FIELD_FILTER_OPTIONS 	=	"FIELD_FILTER_OPTIONS";
	
	// AJAX Actions
	public final static String AJAX_ACTION_LOAD_CONFLICTS =	"AJAX_ACTION_LOAD_CONFLICTS ";
	public final static String AJAX_ACTION_LOAD_PERCENT   =	"AJAX_ACTION_LOAD_PERCENT";
	public final static String AJAX_ACTION_MIGRATE_STATUS =	"AJAX_ACTION_MIGRATE_STATUS";
	
	public final static String SESSION_USER_CONFLICTS =	"SESSION_USER_CONFLICTS ";

	UserMigration migration;
	
	/**
	 * Both the form and the landing page answer at userMigration.html under the users tab;
	 * castObject later exposes targetObject as migration.
	 */
	public UserMigrationHTMLResponse()
	{
		super();
		respondToURI = "userMigration.html";
		redirectParentURI = "userMigration.html";
		includePageCRUDForObject = "userMigration.jsp";
		includePageObjectLandingPage = "userMigrationLanding.jsp";
		parentTabURI = "users.html";
		targetObject = new UserMigration();
	}

	@Override
	protected void castObject()
	{
		migration = (UserMigration) targetObject;
	}
	
	@Override
	protected int prepareObjectView()
	{
		if(!isPrivileged())
			return ACCESS_DENIED_OUT_OF_SCOPE;
		
		// Viewing the form hands the NONE action to the helper before the form is shown.
		UserMigrationHelper.startAction(UserMigrationStatusAction.NONE);
		request.setAttribute("saveButtonLabel", "Migrate");
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}
	
	/**
	 * Users in groups pass if any of their groups has Administrator privilege and their own
	 * account has full access; users in no group are judged on their own privilege level. A failed
	 * check nulls the request's object attribute.
	 */
	public boolean isPrivileged()
	{
		boolean isPriv = false;
		
		if (user.getGroupMembershipIDs().size() > 0) {
			for (int groupId : user.getGroupMembershipIDs())
			{
				AccountGroup group = AccountGroupHelper.getUserGroupByID(groupId);
			
				// Reassigned for each group, but the loop breaks on the first group that grants
				// access, so later groups cannot undo it.
				isPriv = group.getPrivilegeLevel() == AccountGroup.PrivilegeLevelType.Administrator && user.getAccessLevel() == Account.AccessLevelType.FullAccess;
				
				if (isPriv) {
					break;
				}
			}
		} else {		
			isPriv = (user.getPrivilegeLevel() == Account.PrivilegeLevelType.Administrator && user.getAccessLevel() == Account.AccessLevelType.FullAccess);
		}

		if (!isPriv) {
			request.setAttribute("object", null);
		}
		
		return isPriv;
	}
	
	@Override
	protected int prepareListView()
	{
		if(!isPrivileged())
			return ACCESS_DENIED_OUT_OF_SCOPE;
		
		return INCLUDE_PAGE_OBJECT_LANDING_PAGE;
	}
	
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		// AJAX CHECKS
		if(!isPrivileged())
			return BAD_REQUEST;
		
		UserMigrationStatusAction action = UserMigrationStatusAction.get(ajaxAction);
		
		// Only a non-NONE action is started, so a plain status poll changes nothing.
		if (action != UserMigrationStatusAction.NONE)
		{
			UserMigrationHelper.startAction(action);
		}
		
		
		// read returns a fresh object, so the field is replaced to report the status after any
		// action just started.
		migration = (UserMigration) migration.read(null);
		UserMigrationStatus status = migration.getStatus();
		
		XMLUtils.addElementToDocument(xmldoc, root, "percent", status.percent);
		XMLUtils.addElementToDocument(xmldoc, root, "action", status.action.toString());
		XMLUtils.addElementToDocument(xmldoc, root, "description", status.action.getDescription());
		XMLUtils.addElementToDocument(xmldoc, root, "migrated", String.valueOf(UserMigrationHelper.hasUserMigrationOccurred()));
		
		return 0;
	}
	
	public class UserLocationAJAXResponse implements InternalAJAXResponse
	{
		@Override
		public int process() throws IOException
		{
			// Each inner list holds the user records for one entry; more than one record marks a
			// conflict.
			List<List<UserInformation>> locations = UserMigrationHelper.getConflicts();
			
			Vector<JSONArray> users = new Vector<JSONArray>();

			
			try {
			for (List<UserInformation> location : locations)
			{
				JSONArray user = new JSONArray();
				// Every row has seven cells: username, real name, email, phone, position, a Y or N
				// conflict flag and a nested array. A conflict row keeps only the first username,
				// with No Name for an empty one, and blanks the other details.
				if (location.size() > 1)
				{
					user.put(location.get(0).getUsername().isEmpty() ? "No Name" : location.get(0).getUsername());
					user.put("");
					user.put("");
					user.put("");
					user.put("");
					user.put("Y");
					Vector<JSONArray> dups = new Vector<JSONArray>();
					
					
					for (UserInformation ui : location)
					{
						
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTimeInMillis(ui.getLastUpdatedEpoch());
						
						// One nested row per source object, so a record tied to two devices yields
						// two rows repeating its details with each device's name and model and its
						// last update time.
						for (ObjectIdentifier oi : ui.getSourceObjects())
						{
							JSONArray dupUser = new JSONArray();
							dupUser.put(ui.getUsername().isEmpty() ? "No Name" : ui.getUsername());
							dupUser.put(ui.getRealname());
							dupUser.put(ui.getEmail());
							dupUser.put(ui.getPhone());
							dupUser.put(ui.getPosition());
							dupUser.put(oi.getDeviceName());
							dupUser.put(oi.getDeviceModel());
							dupUser.put(DateUtils.getDisplayDateTime(cal,request));
							dups.add(dupUser);
						}
						
					}
					user.put(dups);
					
				}
				else
				{
					user.put(location.get(0).getUsername());
					user.put(location.get(0).getRealname());
					user.put(location.get(0).getEmail());
					user.put(location.get(0).getPhone());
					user.put(location.get(0).getPosition());
					user.put("N");
					// An empty nested array keeps single rows the same shape as conflict rows.
					user.put(new JSONArray());
				}
				users.add(user);
			}

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("aaData", users);

				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
						response.getOutputStream(), EncodingUtils.DEFAULT_CHARSET));
				bw.append(jsonObject.toString());
				bw.close();
			} catch (JSONException e)
			{
				// Ignore
			}
			
			// Reached after writing or after a swallowed JSON error, telling the caller the
			// response is already handled.
			return REDIRECT_ALREADY_SENT;
		}
	}
	
	public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter)
	{
		// Unprivileged callers get the parent's handling instead of the conflict list.
		if(!isPrivileged())
			return super.generateInternalAJAXResponse(requestParameter);
		
		if ("AJAX_ACTION_LOAD_CONFLICTS".equals(requestParameter))
			return new UserLocationAJAXResponse();
		else
			return super.generateInternalAJAXResponse(requestParameter);
	}
	
	@Override
	protected boolean readObjectChangesFromRequest()
	{
		if(!isPrivileged())
			return false;
		
		// Saving only starts the MIGRATE action; the method returns false whether or not the
		// caller is privileged.
		UserMigrationHelper.startAction(UserMigrationStatusAction.MIGRATE);
		return false;
	}
	
	public static InputField.SelectOptions getFilterOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(0, "All Usernames");
		options.addOption(1, "Conflicts Only");
		
		return options;
	}
}
