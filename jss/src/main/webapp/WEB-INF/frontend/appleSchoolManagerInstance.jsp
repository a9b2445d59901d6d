<%-- An Apple School Manager instance (edu/settings/AppleSchoolManagerInstanceHTMLResponse): name, the DEP token it uses,
     how its roster users are matched with the server's users (left column, operation, right column: one an ASM column,
     the other a server column) and how often it syncs (interval, day, time of day in the user's time zone). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.edu.settings.*, com.pelreren.jss.objects.users.roster.RosterUserMatcher, com.pelreren.jss.objects.user.Account, com.pelreren.jss.utils.DateUtils, org.joda.time.DateTime" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% AppleSchoolManagerInstance o = (AppleSchoolManagerInstance) request.getAttribute("object");
   Account user = (Account) session.getAttribute("user");
   RosterUserMatcher matcher = o.getRosterUserMatcher();
   String rosterValue = matcher == null || matcher.getRosterColumn() == null ? "" : matcher.getRosterColumn().toString();
   String userValue = matcher == null ? "" : matcher.getUserColumnFormValue();
   boolean rosterRight = matcher != null && matcher.isRosterRight();
   ASMUpdateInterval interval = o.getUpdateInterval() != null ? o.getUpdateInterval() : new ASMUpdateInterval();
   DateTime updateTime = interval.getUpdateTime();
   int seconds = updateTime == null ? 0 : updateTime.withZone(DateUtils.getTimeZoneForUser(user)).getSecondOfDay();
   InputField.SelectOptions columns = (InputField.SelectOptions) request.getAttribute(AppleSchoolManagerInstanceHTMLResponse.USER_COLUMN_SELECT_OPTIONS);
   InputField.SelectOptions operations = (InputField.SelectOptions) request.getAttribute(AppleSchoolManagerInstanceHTMLResponse.MATCHER_OPERATION_SELECT_OPTIONS);
   if (request.getAttribute("ACTION_DELETE_WARNING") != null) { %><p class="notice"><%= enc(request.getAttribute("ACTION_DELETE_WARNING")) %></p><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="<%= AppleSchoolManagerInstanceHTMLResponse.FIELD_ASM_DISPLAY_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<label>DEP Token <select name="<%= AppleSchoolManagerInstanceHTMLResponse.FIELD_ASM_DEP_TOKEN %>"><%= options(AppleSchoolManagerInstanceHTMLResponse.getDEPInstanceSelectOptions(user), o.getDeviceEnrollmentProgramInstanceId()) %></select></label>
<h2>User Matching</h2>
<% if (columns != null && operations != null) { %>
<label><%= enc(request.getAttribute(AppleSchoolManagerInstanceHTMLResponse.TEXT_MATCHER_LEFT_COLUMN)) %> <select name="<%= AppleSchoolManagerInstanceHTMLResponse.FIELD_MATCHER_LEFT_COLUMN %>"><%= options(columns, rosterRight ? userValue : rosterValue) %></select></label>
<label><%= enc(request.getAttribute(AppleSchoolManagerInstanceHTMLResponse.TEXT_MATCHER_OPERATION)) %> <select name="<%= AppleSchoolManagerInstanceHTMLResponse.FIELD_MATCHER_OPERATION %>"><%= options(operations, matcher == null || matcher.getOperation() == null ? "" : matcher.getOperation().toString()) %></select></label>
<label><%= enc(request.getAttribute(AppleSchoolManagerInstanceHTMLResponse.TEXT_MATCHER_RIGHT_COLUMN)) %> <select name="<%= AppleSchoolManagerInstanceHTMLResponse.FIELD_MATCHER_RIGHT_COLUMN %>"><%= options(columns, rosterRight ? rosterValue : userValue) %></select></label>
<% } %>
<h2>Sync</h2>
<label>Interval <select name="<%= AppleSchoolManagerInstanceHTMLResponse.FIELD_ASM_INTERVAL_TYPE %>"><%= options(AppleSchoolManagerInstanceHTMLResponse.getIntervalTypeSelectOptions(), interval.getIntervalType() == null ? "" : interval.getIntervalType().toValue()) %></select></label>
<label>Day of the Week (weekly, every two weeks) <select name="<%= AppleSchoolManagerInstanceHTMLResponse.FIELD_ASM_INTERVAL_DAY_OF_WEEK %>"><%= options(AppleSchoolManagerInstanceHTMLResponse.getDaysInWeek(o, request), interval.getIntervalOffset()) %></select></label>
<label>Day of the Month (monthly) <select name="<%= AppleSchoolManagerInstanceHTMLResponse.FIELD_ASM_INTERVAL_DAY_OF_MONTH %>"><%= options(AppleSchoolManagerInstanceHTMLResponse.getDaysInAMonth(), interval.getIntervalOffset()) %></select></label>
<label>Time <%= timeOfDay(AppleSchoolManagerInstanceHTMLResponse.FIELD_ASM_SYNC_TIME, seconds) %></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
