/*
 * Read-only web page that shows the metrics payload at both collection levels side by side. The
 * list view redirects to the object view, which builds two requests from one metrics object and
 * stores them as request attributes for the JSP. Cloning, editing, deleting and history are all
 * switched off.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.communication.beans.JSSMetricsRequest;
import com.pelreren.jss.frontend.HTMLResponse;

public class JSSMetricsViewDataHTMLResponse extends HTMLResponse<JSSMetrics> {

  public static final String FIELD_TEST_LABEL = "FIELD_TEST_LABEL";
  public static final String FIELD_CLOUD_CONTAINER = "FIELD_CLOUD_CONTAINER";

  public static final String AJAX_ACTION_TEST_RACKSPACE = "AJAX_ACTION_TEST_RACKSPACE";
  public static final String AJAX_ACTION_TEST_AMAZON = "AJAX_ACTION_TEST_AMAZON";
  public static final String AJAX_ACTION_TEST_AKAMAI = "AJAX_ACTION_TEST_AKAMAI";

  JSSMetrics metrics;

  public JSSMetricsViewDataHTMLResponse() {
    respondToURI = "viewMetrics.html";
    redirectParentURI = "metrics.html?id=0&o=r";
    includePageListObjects = "";
    includePageCRUDForObject = "viewMetrics.jsp";
    targetObject = new JSSMetrics();
    parentTabURI = "view/settings/all";
    // Overrides the value assigned above, so the parent redirect goes to the plain metrics page.
    redirectParentURI = "metrics.html";
    primaryResponderForCrudObject = false;
  }

  @Override
  protected void castObject() {
    // Must run before prepareObjectView, which reads the metrics field set here.
    metrics = (JSSMetrics) targetObject;
  }

  @Override
  protected int prepareListView() {
    // There is no list for this object, so list requests are sent to the read view instead.
    redirectRequestToRead();
    return REDIRECT_ALREADY_SENT;
  }

  @Override
  protected int prepareObjectView() {

    //Minimal XML Payload
    metrics.setMetricsCollectionLevel(JSSMetrics.CollectionLevel.Minimal);
    JSSMetricsRequest jssr = JSSMetricsHelper.buildMetricsRequest(metrics);
    request.setAttribute("minimal", jssr);

    //Full XML Payload
    metrics.setMetricsCollectionLevel(JSSMetrics.CollectionLevel.Full);
    jssr = JSSMetricsHelper.buildMetricsRequest(metrics);
    request.setAttribute("full", jssr);

    return INCLUDE_PAGE_CRUD_FOR_OBJECT;
  }

  @Override
  public boolean isHistoryEnabled() {
    return false;
  }

  @Override
  protected boolean readObjectChangesFromRequest() {
    // Reports success without reading any request fields, because the page has nothing editable.
    return true;
  }

  @Override
  public boolean isCloneable() {
    return false;
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public boolean isDeleteable() {
    return false;
  }
}
