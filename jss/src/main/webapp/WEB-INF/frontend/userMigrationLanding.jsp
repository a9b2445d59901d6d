<%-- User migration (objects/users/migration/UserMigrationHTMLResponse, landing page): users are made from the
     user information of computers and mobile devices before the users pages can be used. --%>
<%@ page pageEncoding="UTF-8" %>
<p>Before users can be managed, the user information of computers and mobile devices must be migrated to users.
Conflicting information (one username with different details) is resolved first.</p>
<p><a href="userMigration.html?id=-1&amp;o=u">Migrate Users</a></p>
