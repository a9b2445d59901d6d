<%-- The cloud distribution point (objects/clouddistributionpoint/CloudDistributionPointHTMLResponse,
     cloudDistributionPoint.html?id=0): the service, its account and, for Amazon S3, signed URLs with a private key
     (uploaded, .pem). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.clouddistributionpoint.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% CloudDistributionPoint o = (CloudDistributionPoint) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Content Delivery Network <select name="FIELD_TYPE"><%= options(CloudDistributionPointHTMLResponse.getTypeOptions(), o.getType() == null ? 0 : o.getType().getCode()) %></select></label>
<label><input type="checkbox" name="FIELD_MASTER"<%= checked(o.isMaster()) %>> Master distribution point</label>
<label>Content to Replicate <select name="FIELD_REPLICATION_TYPE"><%= options(CloudDistributionPointHTMLResponse.getReplicationTypeOptions(), o.getReplicationType() == null ? 0 : o.getReplicationType().getValue()) %></select></label>
<label>Username <input type="text" name="FIELD_USERNAME" value="<%= enc(o.getUsername()) %>"></label>
<label>Password (blank keeps the current one) <input type="password" name="FIELD_PASSWORD"></label>
<label>Directory / Container <input type="text" name="FIELD_DIRECTORY" value="<%= enc(o.getDirectory()) %>"></label>
<h2>Akamai</h2>
<label>Upload URL <input type="text" name="FIELD_UPLOAD_URL" value="<%= enc(o.getUploadUrl()) %>"></label>
<label>Download URL <input type="text" name="FIELD_DOWNLOAD_URL" value="<%= enc(o.getDownloadUrl()) %>"></label>
<label><input type="checkbox" name="FIELD_SECONDARY_AUTH"<%= checked(o.isSecondaryAuthRequired()) %>> Require secondary authentication</label>
<label>Status Code <input type="number" name="FIELD_SECONDARY_AUTH_STATUS_CODE" value="<%= o.getSecondaryAuthStatusCode() %>"></label>
<label>Time to Live (seconds) <input type="number" name="FIELD_SECONDARY_AUTH_TTL" value="<%= o.getSecondaryAuthTtl() %>"></label>
<h2>Amazon S3</h2>
<label><input type="checkbox" name="FIELD_SIGN_URLS"<%= checked(o.isSignUrls()) %>> Sign URLs</label>
<label>Key Pair ID <input type="text" name="FIELD_KEY_PAIR_ID" value="<%= enc(o.getKeyPairId()) %>"></label>
<label>Expiration (seconds) <input type="number" name="FIELD_EXPIRATION" value="<%= o.getExpiration() %>"></label>
<p>Private Key: <%= o.getPrivateKey() == null ? "none" : "uploaded" %></p>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="FIELD_PRIVATE_KEY"/><jsp:param name="label" value="Private Key (.pem)"/></jsp:include>
<p><a href="cloudDistributionPointTest.html?id=0&amp;o=r">Test</a></p>
