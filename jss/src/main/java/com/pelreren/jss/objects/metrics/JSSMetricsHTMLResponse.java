/*
 * Serves the settings page for the metrics record. List requests redirect to the read view, and
 * object views render metrics.jsp with an extra View Data button in read mode. On submit, the
 * collection level is taken from a single request parameter and stored on the record that
 * castObject exposes as metric. Pressing View Data redirects to viewMetrics.html for record 0.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.jss.frontend.HTMLResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JSSMetricsHTMLResponse extends HTMLResponse<JSSMetrics>
{
   private static final Logger logger = Logger.getLogger(JSSMetricsHTMLResponse.class);
   public static final String FIELD_ENABLE_FULL_SUBMISSION = "FIELD_ENABLE_FULL_SUBMISSION";
   public static final String FIELD_LAST_SUCCESSFUL_SUBMISSION = "FIELD_LAST_SUCCESSFUL_SUBMISSION";
   public static final String FIELD_USER_AGREEMENT_STATUS = "FIELD_USER_AGREEMENT_STATUS";
   public static final String FIELD_USER_AGREEMENT_VIEW = "FIELD_USER_AGREEMENT_VIEW";


   /**
    * Typed alias of targetObject, assigned by castObject.
    */
   JSSMetrics metric;

   public JSSMetricsHTMLResponse()
   {
      super();
      respondToURI = "metrics.html";
      parentTabURI = "view/settings/all";
      redirectParentURI = "view/settings/information";
      includePageListObjects = "";
      includePageCRUDForObject = "metrics.jsp";
      pageTitle = "Customer Experience Metrics";
      targetObject = new JSSMetrics();
   }

   @Override
   protected void castObject()
   {
      metric = (JSSMetrics) targetObject;
   }

   @Override
   protected int prepareListView()
   {
      // There is no list page, so every list request is redirected to the read view with status
      // 307.
      redirectRequestToRead();
      return HttpServletResponse.SC_TEMPORARY_REDIRECT;
   }

   @Override
   protected int prepareObjectView()
   {
      if (operation == 'r')
      {
         // The button label comes back as userAction, which respondToCustomAction matches against.
         request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "View Data");
      }
      return INCLUDE_PAGE_CRUD_FOR_OBJECT;
   }

   @Override
   protected boolean readObjectChangesFromRequest()
   {
      // Always reports success; no field is validated here.
      boolean ok = true;

      readMetricsCollectionLevel(request);

      return ok;
   }

   @Override
   protected int respondToCustomAction()
   {
      if (userAction.equals("View Data"))
      {
         try
         {
            response.sendRedirect("viewMetrics.html?id=0&o=r");
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
         }
         catch (Exception e)
         {
            // If sendRedirect throws, the user is sent to the parent URI instead.
            return REDIRECT_TO_PARENT_URI;
         }
      }
      return REDIRECT_TO_PARENT_URI;
   }

   private void readMetricsCollectionLevel(HttpServletRequest request)
   {
      // Creates a default record if castObject has not set metric yet.
      if (metric == null)
      {
         metric = new JSSMetrics();
      }

      // An absent parameter means Off; otherwise the value is parsed, so "2" gives Full, "5" gives
      // Minimal, and non-numeric text makes parseInt throw NumberFormatException.
      if (request.getParameter(FIELD_ENABLE_FULL_SUBMISSION) != null)
      {
         metric.setMetricsCollectionLevel(JSSMetrics.CollectionLevel.fromValue(Integer.parseInt(request
               .getParameter(FIELD_ENABLE_FULL_SUBMISSION))));
      }
      else
      {
         metric.setMetricsCollectionLevel(JSSMetrics.CollectionLevel.Off);
      }
   }

}
