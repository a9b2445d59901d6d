<%-- Testing an LDAP server (objects/system/ldap/LDAPServerTestHTMLResponse): a user, group or membership search for a
     server used for users, a computer (MAC address), computer group or membership search for one used for computers.
     Each runs through the page's AJAX action (AJAX_ACTION_TEST_...) and the elements of its answer are listed. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.system.ldap.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% LDAPServer o = (LDAPServer) request.getAttribute("object");
   boolean computers = LDAPServer.CONNECTION_IS_USED_FOR_COMPUTERS.equals(o.getConnectionIsUsedFor()); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<p>Server: <%= enc(o.getName()) %> (<%= enc(o.getHostname()) %>)</p>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<% if (!computers) { %>
<h2>User</h2>
<p><label>Username <input type="text" id="t1"></label> <button type="button" onclick="ldapTest({ajaxAction: '<%= LDAPServerTestHTMLResponse.AJAX_ACTION_TEST_USERNAME %>', <%= LDAPServerTestHTMLResponse.FIELD_TEST_USERNAME %>: v('t1')}, 'r1')">Test</button></p>
<pre id="r1"></pre>
<h2>User Group</h2>
<p><label>Group Name <input type="text" id="t2"></label> <button type="button" onclick="ldapTest({ajaxAction: '<%= LDAPServerTestHTMLResponse.AJAX_ACTION_TEST_GROUP_NAME %>', <%= LDAPServerTestHTMLResponse.FIELD_TEST_GROUP_NAME %>: v('t2')}, 'r2')">Test</button></p>
<pre id="r2"></pre>
<h2>User Group Membership</h2>
<p><label>Usernames (comma separated) <input type="text" id="t3"></label> <label>Group Name <input type="text" id="t4"></label>
<button type="button" onclick="ldapTest({ajaxAction: '<%= LDAPServerTestHTMLResponse.AJAX_ACTION_TEST_MEMBERSHIP %>', <%= LDAPServerTestHTMLResponse.FIELD_TEST_MEMBERSHIP_USERNAME %>: v('t3'), <%= LDAPServerTestHTMLResponse.FIELD_TEST_MEMBERSHIP_GROUP_NAME %>: v('t4')}, 'r3')">Test</button></p>
<pre id="r3"></pre>
<% } else { %>
<h2>Computer</h2>
<p><label>MAC Address <input type="text" id="t1"></label> <button type="button" onclick="ldapTest({ajaxAction: '<%= LDAPServerTestHTMLResponse.AJAX_ACTION_TEST_COMPUTER %>', <%= LDAPServerTestHTMLResponse.FIELD_TEST_MAC_ADDRESS %>: v('t1')}, 'r1')">Test</button></p>
<pre id="r1"></pre>
<h2>Computer Group</h2>
<p><label>Group Name <input type="text" id="t2"></label> <button type="button" onclick="ldapTest({ajaxAction: '<%= LDAPServerTestHTMLResponse.AJAX_ACTION_TEST_COMPUTER_GROUP %>', <%= LDAPServerTestHTMLResponse.FIELD_TEST_COMPUTER_GROUP_NAME %>: v('t2')}, 'r2')">Test</button></p>
<pre id="r2"></pre>
<h2>Computer Group Membership</h2>
<p><label>MAC Address <input type="text" id="t3"></label> <label>Group Name <input type="text" id="t4"></label>
<button type="button" onclick="ldapTest({ajaxAction: '<%= LDAPServerTestHTMLResponse.AJAX_ACTION_TEST_COMPUTER_MEMBERSHIP %>', <%= LDAPServerTestHTMLResponse.FIELD_TEST_MEMBERSHIP_MAC_ADDRESS %>: v('t3'), <%= LDAPServerTestHTMLResponse.FIELD_TEST_MEMBERSHIP_COMPUTER_GROUP_NAME %>: v('t4')}, 'r3')">Test</button></p>
<pre id="r3"></pre>
<% } %>
<script>
function v(id) { return document.getElementById(id).value; }
function ldapTest(params, target) {
    var out = document.getElementById(target);
    out.textContent = 'Searching...';
    pageAjax(params).then(function (text) {
        var root = new DOMParser().parseFromString(text, 'application/xml').documentElement;
        var lines = [];
        (function walk(node, depth) {
            Array.prototype.forEach.call(node.children, function (child) {
                if (child.children.length) { lines.push(new Array(depth + 1).join('  ') + child.tagName + ':'); walk(child, depth + 1); }
                else { lines.push(new Array(depth + 1).join('  ') + child.tagName + ': ' + child.textContent); }
            });
        })(root, 0);
        out.textContent = lines.length ? lines.join('\n') : 'Nothing found.';
    });
}
</script>
