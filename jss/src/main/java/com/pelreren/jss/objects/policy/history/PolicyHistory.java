/*
 * Represents one policy_history row as a History entry of a Policy and renders it as one row of a
 * data table. The ResultSet constructor passes the row to History and takes the policy id from
 * policy_id. getDatatableResponse reads the status from the attached log, so a log must be set,
 * for example by PolicyHistoryHelper.getHistoryDetail, before a row is rendered. Computer and user
 * names pass through escapeHtml before they are placed in markup.
 */
package com.pelreren.jss.objects.policy.history;

import com.pelreren.jss.frontend.DatatableResponse;
import com.pelreren.jss.objects.history.History;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyHistory extends History<Policy> implements DatatableResponse
{
    /**
     * Records whether the stored log was cut short; PolicyHistoryHelper.read fills it from
     * log_truncated and update writes it back.
     */
    private boolean logTruncated = false;

    public PolicyHistory()
    {
    }

    public PolicyHistory(ResultSet rs) throws SQLException
    {
        super(rs);
        setSelfServiceObjectId(rs.getInt("policy_id"));
    }

    @Override
    public String getUID()
    {
        // Example: an entry with id 42 has UID 103_42.
        return "103_" + getID();
    }

    @Override
    public Policy getSelfServiceObjectById()
    {
        // Looks up the policy by the stored policy id on every call; nothing is cached here.
        return PolicyHelper.getPolicyById(getSelfServiceObjectId());
    }

    public boolean isLogTruncated()
    {
        return logTruncated;
    }

    public void setLogTruncated(boolean value)
    {
        logTruncated = value;
    }

    @Override
    public String getIdDescription()
    {
        return "Policy Id";
    }

    @Override
    public JSONObject getDatatableResponse(Account user, HttpServletRequest request) throws JSONException
    {
        // Comparing against the literal keeps a null status from throwing; a Pending entry gets
        // both of its buttons disabled.
        boolean isPending = "Pending".equals(getLog().getStatus());

        // The same suffix is added to the CSS class and as a bare disabled attribute.
        String disableButton = isPending ? " disabled" : "";
        String buttons = "";

        if (user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_FLUSH_POLICY_LOGS))
        {
            // Only users with the flush privilege get this button, and its element id is the log
            // id.
            buttons += "<input id=\"" + getLogId() + "\" name=\"flushSingle\" type=\"button\" class=\"insideTableButton" + disableButton + "\" value=\"Flush\" " + disableButton + ">&nbsp;";
        }
        // The Show button's id joins the history id and the log id; for example, history 42 with
        // log 9 gives 42_9.
        buttons += "<input id=\"" + getID() + "_" + getLogId() + "\" name=\"ShowLogDetails\" type=\"button\" value=\"Show\" class=\"insideTableButton" + disableButton + "\" " + disableButton + "/>";

        JSONObject obj = new JSONObject();
        // Cells are keyed "0" to "4" for the table's columns, and DT_RowId carries the history id.
        obj.put("0", "<a href=\"computers.html?id=" + getComputerId() + "\">" + escapeHtml(getComputerName()) + "</a>");
        obj.put("1", escapeHtml(getUsername()));
        obj.put("2", DateUtils.getDisplayDateTime(getDateCompleted(), request));
        obj.put("3", getLog().getStatus());
        obj.put("4", buttons);
        obj.put("DT_RowId", getID());
        return obj;
    }

    /**
     * Escapes the five HTML special characters, for example a<b becomes a&lt;b; null stays null.
     */
    private static String escapeHtml(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Sized to the input length; the builder grows when an entity lengthens the text, for
        // example Tom's becomes Tom&#39;s.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
