/*
 * Answers the Self Service client's HTTP calls: GET and POST both run performAction, which turns
 * the request URI into an action with getAction and builds a byte body, then writes that body and
 * closes the stream. Depending on the action, the body is an XML listing of items grouped by
 * category, a small property list for one item, the session username, notification XML, or an
 * empty body. Failures come back as a short <error> XML built by getErrorMessageForError.
 * getAction passes a parsed item id to the single-item lookups through the SS_ITEM_ID request
 * attribute, so it must run before them.
 */
package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.selfservice.SelfServiceSessionIdentifier;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.PListFormatUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SelfService2Servlet extends HttpServlet
{
   public final static String SS_POLICIES = "SS_POLICIES";
   public final static String SS_CATEGORIES = "SS_CATEGORIES";
   public final static String SS_POLICIES_CATEGORY = "SS_POLICIES_CATEGORY";

   private static final long serialVersionUID = 8722423685658127268L;


   /**
    * Actions that getAction can resolve. getByName handles only the item-type segment of an
    * ".../<type>/id/<n>" URI; the other constants are chosen directly in getAction.
    */
   private enum SelfServiceAction
   {
      SSUsername, SSNotifications, SSDeleteNotification, SSReadNotification, SSPolicy, SSEBook, SSApp, SSConfigProfile, SSAllItems, SSCleanup, SSError;

      /**
       * Matching is exact and case-sensitive. getAction passes the raw segment, so "Policy" maps
       * to SSError even though the single-segment checks in getAction ignore case.
       */
      public static SelfServiceAction getByName(String name)
      {
         if ("policy".equals(name))
         {
            return SSPolicy;
         }
         else if ("ebook".equals(name))
         {
            return SSEBook;
         }
         else if ("configprofile".equals(name))
         {
            return SSConfigProfile;
         }
         else if ("app".equals(name))
         {
            return SSApp;
         }
         else
         {
            return SSError;
         }
      }

   }

   /*
    * Errors are returned to the client as XML only.
    */
   private enum SelfServiceErrorCodes
   {
      /**
       * Each code and message is written into the <code> and <message> elements of the error XML.
       */
      SSErrorUnknown(1000, "Self Service Has Encountered An Unknown Error"),
      SSErrorXMLCreation(1001, "Self Service Was Unable To Create An XML Response For Your Request"),
      SSErrorNoPolicy(1002, "Self Service Was Unable To Find A Policy With The ID Requested"),
      SSErrorNoSessionInfo(1003, "Self Service Was Unable To Find Items Necessary To Run In The Session"),
      SSErrorNoSessionInfoForEncryption(1004, "Self Service Was Unable To Find Items Necessary To Run In The Session"),
      SSErrorEndUsersMustAuthenticate(1005, "Self Service Requires End Users to Authenticate"),
      SSErrorNoCategories(1006, "Self Service Couldn't Find a Policy to Display");

      int errorCode;
      String errorMessage;
      /**
       * Enum constants are single instances shared by every request, so a value set here stays
       * attached to that constant and appears in later responses that use it until it is set
       * again.
       */
      Exception exception = null;

      SelfServiceErrorCodes(int c, String m)
      {
         errorCode = c;
         errorMessage = m;
      }

      public int getErrorCode()
      {
         return errorCode;
      }

      public String getErrorMessage()
      {
         return errorMessage;
      }

      public Exception getException()
      {
         return exception;
      }

      public void setException(Exception exception)
      {
         this.exception = exception;
      }

   }

   private static Logger jamfLog = Logger.getLogger(SelfService2Servlet.class);

   /**
    * GET and POST go through the same dispatch. The HTTP method does not change which action runs.
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException
   {
      performAction(request, response);
   }

   public void doPost(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException
   {
      performAction(request, response);
   }

   /**
    * Closes the output without writing anything, so a PUT gets an empty body with the container's
    * default status.
    */
   public void doPut(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException
   {
      response.getOutputStream().close();
   }

   public void doDelete(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException
   {
      response.getOutputStream().close();
   }

   @Override
   public void init() throws ServletException
   {
      super.init();
   }

   /**
    * The single dispatch point: it picks one branch per action and then writes whatever ends up in
    * output.
    */
   private void performAction(HttpServletRequest request, HttpServletResponse response)
           throws IOException, ServletException
   {
      // Starts from the unknown-error XML (code 1000). SSError, and the delete/read actions when
      // no notificationId is given, leave this default as the response.
      byte[] output = getErrorMessageForError(SelfServiceErrorCodes.SSErrorUnknown);
      SelfServiceAction ssa = getAction(request);
      jamfLog.debug("Performing Action: " + ssa);
      // Wraps the request for the lookups that need the target computer, local user and push
      // token.
      SelfServiceRequest ssr = new SelfServiceRequest(request);
      if (ssa == SelfServiceAction.SSAllItems)
      {
         Map<Category, List<? extends SelfServiceObject>> entities = LookupAvailableEntities.lookupCategoryEntities(ssr);
         output = generateAllXMLOutput(entities, ssr);
      }
      else if (ssa == SelfServiceAction.SSPolicy)
      {
         // SS_ITEM_ID is always set by getAction when it returns SSPolicy, SSEBook,
         // SSConfigProfile or SSApp, because those actions come only from the ".../id/<n>" form. A
         // missing item gives a null object, which the plist builder answers with error 1002.
         Policy policy = PolicyHelper.getPolicyById((Integer) request.getAttribute("SS_ITEM_ID"));
         output = generatePlistOutputForPolicy(policy);
      }
      else if (ssa == SelfServiceAction.SSEBook)
      {
         EBook ebook = EBookHelper.getEBookByID((Integer) request.getAttribute("SS_ITEM_ID"));
         // The same property-list builder serves ebooks, profiles and apps, because it reads only
         // the icon and name of the SelfServiceObject.
         output = generatePlistOutputForPolicy(ebook);
      }
      else if (ssa == SelfServiceAction.SSConfigProfile)
      {
         OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID((Integer) request.getAttribute("SS_ITEM_ID"));
         output = generatePlistOutputForPolicy(profile);
      }
      else if (ssa == SelfServiceAction.SSApp)
      {
         MacApp app = MacAppHelper.getMacAppByID((Integer) request.getAttribute("SS_ITEM_ID"));
         output = generatePlistOutputForPolicy(app);
      }
      else if (ssa == SelfServiceAction.SSUsername)
      {
         output = generateUsername(request);
      }
      else if (ssa == SelfServiceAction.SSNotifications)
      {
         // Looks up the entities in scope for this request and encodes them, then collects the
         // not-deleted notification instances for those entities on this target.
         List<? extends SelfServiceObject> ssos = LookupAvailableEntities.encodeEntities(LookupAvailableEntities.lookupInScopeEntities(ssr));
         List<NotificationInstance> notificationInstances = SelfServiceNotificationHelper.getNotDeletedNotificationInstances(ssos, ssr.getTarget());
         // When there are no notifications, a JSP is included as the response and the method
         // returns early. The write-and-close below is skipped for this case.
         if (notificationInstances.isEmpty())
         {
            request.getRequestDispatcher("/WEB-INF/frontend/osxselfservice/noNotifications.jsp").include(request, response);
            return;
         }

         // Instances are marked read before the XML is built, so they stay read even if XML
         // generation then fails with error 1001.
         SelfServiceNotificationHelper.updateNotificationInstancesToRead(notificationInstances, ssr.getTarget());
         output = generateNoficationsXml(notificationInstances, ssr);
      }
      else if (ssa == SelfServiceAction.SSDeleteNotification)
      {
         if (request.getParameter("notificationId") != null)
         {
            // A non-numeric notificationId makes parseInt throw NumberFormatException, which
            // leaves this method uncaught.
            Integer notificationId = java.lang.Integer.parseInt(request.getParameter("notificationId"));
            SelfServiceNotificationHelper.markNotificationsAsDeleted(ssr.getTarget(), notificationId);
            // An empty body signals success to the client.
            output = new byte[0];
         }
      }
      else if (ssa == SelfServiceAction.SSReadNotification)
      {
         if (request.getParameter("notificationId") != null)
         {
            Integer notificationId = java.lang.Integer.parseInt(request.getParameter("notificationId"));
            SelfServiceNotificationHelper.markNotificationsAsRead(ssr.getTarget(), notificationId);
            output = new byte[0];
         }
      }
      else if (ssa == SelfServiceAction.SSCleanup)
      {
         output = cleanup(request);
      }
      if (jamfLog.isTraceEnabled())
      {
         // Decodes the bytes with the platform default charset, for logging only.
         jamfLog.trace("self service response: [" + new String(output) + "]");
      }
      ServletOutputStream sos = response.getOutputStream();
      sos.write(output);
      sos.close();
   }

   /**
    * Invalidating the session drops its "username" attribute, so the next username request falls
    * back to the database lookup by uuid.
    */
   private byte[] cleanup(HttpServletRequest request)
   {
      jamfLog.debug("Cleaning up after Self Service session");
      request.getSession().invalidate();
      return new byte[0];
   }


   /**
    * Prefers the username stored in the HTTP session. Otherwise it looks the end user up by the
    * "uuid" request parameter. Both paths return raw username bytes, or error 1003.
    */
   private byte[] generateUsername(HttpServletRequest request)
   {
      HttpSession session = request.getSession();
      Object username = session.getAttribute("username");
      if (username != null)
      {
         try
         {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            return ((String) username).getBytes("UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            return getErrorMessageForError(SelfServiceErrorCodes.SSErrorNoSessionInfo);
         }
      }
      else
      {
         String udid = request.getParameter("uuid");

         //find the end user by udid and return the username
         SelfServiceSessionIdentifier sssi = new SelfServiceSessionIdentifier(udid, null);
         sssi.loadUsernameFromDb();

         String sUsername = sssi.getUsername();
         // A null, empty or whitespace-only name from the lookup gives error 1003 rather than an
         // empty body.
         if (StringUtils.isNotBlank(sUsername))
         {
            return sUsername.getBytes(EncodingUtils.DEFAULT_CHARSET);
         }
         else
         {
            return getErrorMessageForError(SelfServiceErrorCodes.SSErrorNoSessionInfo);
         }
      }
   }

   /**
    * Builds <plist><dict>…</dict></plist> holding the item's name and, when it has an icon, its
    * image. A null object returns error 1002 before any XML work starts.
    */
   private byte[] generatePlistOutputForPolicy(SelfServiceObject object)
   {

      if (object == null)
      {
         return getErrorMessageForError(SelfServiceErrorCodes.SSErrorNoPolicy);
      }

      try
      {
         DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
         DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
         Document doc = docBuilder.newDocument();
         Element root = doc.createElement("plist");
         doc.appendChild(root);
         Element policiesNode = doc.createElement("dict");
         root.appendChild(policiesNode);
         if (object != null)
         {
            Icon icon = object.getIcon();
            if (icon != null)
            {
               // The icon's raw bytes are Base64-encoded before being appended under the "image"
               // key, so binary data fits in the XML text.
               PListFormatUtility.appendValue(Base64.encode(icon.getContents()), "image", doc, policiesNode, false);
            }
            PListFormatUtility.appendValue(object.getName(), "name", doc, policiesNode, false);
         }

         // Output DOM tree.
         TransformerFactory transfac = TransformerFactory.newInstance();
         Transformer trans = transfac.newTransformer();
         // Keeps the XML declaration and sets the property-list DOCTYPE identifiers, so the body
         // is a complete property-list document. No encoding property is set here, unlike the two
         // list builders.
         trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
         trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Apple//DTD PLIST 1.0//EN");
         trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
         trans.setOutputProperty(OutputKeys.INDENT, "no");

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         StreamResult result = new StreamResult(baos);
         DOMSource source = new DOMSource(doc);
         trans.transform(source, result);
         return baos.toByteArray();
      }
      catch (Exception e)
      {
         // Any failure from building or transforming the document becomes error 1001, and the
         // exception's message is added to the error XML.
         SelfServiceErrorCodes s = SelfServiceErrorCodes.SSErrorXMLCreation;
         s.setException(e);
         return getErrorMessageForError(s);
      }
   }

   /**
    * Produces <selfservice><mdm/><categories> with one <category> per key, in priority order. Each
    * category holds a <policies> list of items plus total/featured count elements. An empty or
    * null map returns error 1006 instead.
    */
   private byte[] generateAllXMLOutput(Map<Category, List<? extends SelfServiceObject>> entities, SelfServiceRequest ssr)
   {
      try
      {
         jamfLog.debug("Generating All XML for Self Service 2");
         if (MapUtils.isEmpty(entities))
         {
            return getErrorMessageForError(SelfServiceErrorCodes.SSErrorNoCategories);
         }

         // header
         DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
         DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
         Document doc = docBuilder.newDocument();
         Element root = doc.createElement("selfservice");
         doc.appendChild(root);

         appendMdmEnabledInfo(ssr, doc, root);

         Element categories = doc.createElement("categories");
         root.appendChild(categories);


         // The map's keys are copied into a list so they can be sorted with the priority
         // comparator without changing the map.
         List<Category> entityCategories = new ArrayList<>(entities.keySet());
         Collections.sort(entityCategories, DisplayPoliciesByCategory.ComparePriority);


         // Installed profile IDs are fetched once for the target computer and local user, then
         // reused for every profile in every category.
         List<Integer> installedProfiles = OSXConfigurationProfileHelper.getProfilesInstalled(ssr.getTarget().getComputer().getID(), ssr.getLocalUser());
         for (Category category : entityCategories)
         {
            Element category_element = doc.createElement("category");
            categories.appendChild(category_element);
            // The category name is HTML-encoded for the web view. Item names are appended as they
            // are.
            SelfServiceXMLFormatUtility.appendValue(HTMLEncoding.encodeForWebView(category.getName()), "category_name", doc, category_element);
            SelfServiceXMLFormatUtility.appendValue(category.getID(), "category_id", doc, category_element);

            int totalPolicies = 0;
            int featuredPolicies = 0;


            Element policies = doc.createElement("policies");
            category_element.appendChild(policies);
            // A category whose list is null or empty still gets an empty <policies> element.
            if (!CollectionUtils.isEmpty(entities.get(category)))
            {
               for (SelfServiceObject sso : entities.get(category))
               {
                  // The element is appended to <policies> only at the end of the iteration, so
                  // each `continue` below drops the item completely, even though some children
                  // were already added to it.
                  Element policy_element = doc.createElement("policy");
                  SelfServiceXMLFormatUtility.appendValue(sso.getID(), "policy_id", doc, policy_element);
                  SelfServiceXMLFormatUtility.appendValue(sso.getName(), "policy_name", doc, policy_element);
                  SelfServiceXMLFormatUtility.appendValue(sso.isReconRequired(), "recon_required", doc, policy_element);

                  generateMdmRequiredElement(sso, doc, policy_element);

                  String installed = "false";
                  String button = sso.getInstallButtonText();
                  String vppAccount = "-1";

                  // Policies and apps are always reported as not installed. An ebook with no URL
                  // for the target computer is left out.
                  if (sso instanceof Policy)
                  {
                     installed = "false";
                  }
                  else if (sso instanceof EBook)
                  {
                     EBook eBook = (EBook) sso;
                     String url = EBookHelper.getUrl(eBook, ssr.getTarget().getComputer());
                     if (StringUtils.isEmpty(url))
                     {
                        continue;
                     }
                     installed = "false";
                  }
                  else if (sso instanceof OSXConfigurationProfile)
                  {
                     // An installed profile is hidden if the user cannot remove it; otherwise it
                     // shows as installed with a "remove" button. A profile that is not installed
                     // keeps its normal install button text.
                     if (installedProfiles.contains(sso.getID()))
                     {
                        if (!((OSXConfigurationProfile) sso).isUserRemovable())
                        {
                           continue;
                        }
                        installed = "true";
                        button = "remove";
                     }
                     else
                     {
                        installed = "false";
                        button = sso.getInstallButtonText();
                     }
                  }
                  else if (sso instanceof MacApp)
                  {
                     installed = "false";
                  }

                  SelfServiceXMLFormatUtility.appendValue(sso.getEntityType().getSelfServiceEntity(), "entity", doc, policy_element);
                  SelfServiceXMLFormatUtility.appendValue(installed, "installed", doc, policy_element);
                  SelfServiceXMLFormatUtility.appendValue(button, "button_text", doc, policy_element);
                  SelfServiceXMLFormatUtility.appendValue(vppAccount, "vpp", doc, policy_element);
                  // The default icon path is made relative with "../". It is replaced by the
                  // icon's own relative URL only when the icon exists, has an ID above -1 and has
                  // a download URL.
                  String uri = "../" + sso.getDefaultIconURI();
                  if (sso.getIcon() != null && sso.getIcon().getID() > -1 && sso.getIcon().getDownloadURL() != null)
                  {
                     uri = sso.getIcon().getRelativeDownloadURL();

                  }
                  if (sso.isForceUsersToViewDescription())
                  {
                     SelfServiceXMLFormatUtility.appendValue("true", "force_description", doc, policy_element);
                  }
                  else
                  {
                     SelfServiceXMLFormatUtility.appendValue("false", "force_description", doc, policy_element);
                  }
                  SelfServiceXMLFormatUtility.appendValue(uri, "policy_image_url", doc, policy_element);
                  SelfServiceXMLFormatUtility.appendValue(sso.getSelfServiceDescriptionMarkdown(), "policy_description", doc, policy_element);
                  // Every item listed under the featured category is flagged as featured. In other
                  // categories the flag comes from the item's own featured setting for that
                  // category.
                  SelfServiceXMLFormatUtility.appendValue(category.equals(Category.FEATURED_CATEGORY) || sso.isFeaturedInCategory(category), "policy_featured", doc, policy_element);
                  policies.appendChild(policy_element);
               }
            }


            SelfServiceXMLFormatUtility.appendValue(totalPolicies, "total_entities", doc, category_element);
            SelfServiceXMLFormatUtility.appendValue(featuredPolicies, "featured_entities", doc, category_element);

         }


         // Output DOM tree.
         TransformerFactory transfac = TransformerFactory.newInstance();
         Transformer trans = transfac.newTransformer();
         trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
         trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Apple//DTD PLIST 1.0//EN");
         trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
         // UTF-8 is set explicitly here, and the serialized bytes then go through the
         // control-character strip in EncodingUtils before being returned.
         trans.setOutputProperty("encoding", "UTF-8");
         trans.setOutputProperty(OutputKeys.INDENT, "no");
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         StreamResult result = new StreamResult(baos);
         DOMSource source = new DOMSource(doc);
         trans.transform(source, result);


         return EncodingUtils.stripControlCharactersFromUtf8Xml(baos.toByteArray());
      }
      catch (Exception e)
      {
         // The failure is logged with its stack trace, then returned to the client as error 1001.
         jamfLog.error("failure in processing request", e);
         SelfServiceErrorCodes s = SelfServiceErrorCodes.SSErrorXMLCreation;
         s.setException(e);
         return getErrorMessageForError(s);
      }
   }

   /**
    * Builds <selfservice><mdm/><notifications> with one <notification> per instance. Each entry
    * carries the item fields used in the category listing plus the notification's ID, subject,
    * message and formatted date.
    */
   private byte[] generateNoficationsXml(List<NotificationInstance> notifcationInstances, SelfServiceRequest ssr)
   {
      try
      {
         jamfLog.debug("Generating notification XML for Self Service 2");


         DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
         DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
         Document doc = docBuilder.newDocument();
         Element root = doc.createElement("selfservice");
         doc.appendChild(root);

         appendMdmEnabledInfo(ssr, doc, root);

         Element notificationsElement = doc.createElement("notifications");
         root.appendChild(notificationsElement);

         // Sorts the caller's list in place, in NotificationInstance's natural order.
         Collections.sort(notifcationInstances);

         // As in the category listing, installed profile IDs are fetched once for the target
         // computer and local user.
         List<Integer> installedProfiles = OSXConfigurationProfileHelper.getProfilesInstalled(ssr.getTarget().getComputer().getID(), ssr.getLocalUser());
         for (NotificationInstance notificationInstance : notifcationInstances)
         {
            Element notificationElement = doc.createElement("notification");

            SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().getID(), "policy_id", doc, notificationElement);
            SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().getName(), "policy_name", doc, notificationElement);
            SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().isReconRequired(), "recon_required", doc, notificationElement);

            generateMdmRequiredElement(notificationInstance.getSelfServiceObject(), doc, notificationElement);

            String entity = notificationInstance.getSelfServiceObject().getEntityType().getSelfServiceEntity();
            SelfServiceXMLFormatUtility.appendValue(entity, "entity", doc, notificationElement);

            // Only the four known item types get installed and button_text elements. Any other
            // type is sent without them.
            if (notificationInstance.getSelfServiceObject() instanceof Policy)
            {
               SelfServiceXMLFormatUtility.appendValue("false", "installed", doc, notificationElement);
               SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().getInstallButtonText(), "button_text", doc, notificationElement);

            }
            else if (notificationInstance.getSelfServiceObject() instanceof EBook)
            {
               SelfServiceXMLFormatUtility.appendValue("false", "installed", doc, notificationElement);
               SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().getInstallButtonText(), "button_text", doc, notificationElement);
            }
            else if (notificationInstance.getSelfServiceObject() instanceof OSXConfigurationProfile)
            {
               // An installed profile that is not user-removable is skipped by `continue` before
               // its element is appended, so it is not sent. This follows the same rule as the
               // category listing.
               if (installedProfiles.contains(notificationInstance.getSelfServiceObject().getID()))
               {
                  if (!((OSXConfigurationProfile) notificationInstance.getSelfServiceObject()).isUserRemovable())
                  {
                     continue;
                  }

                  SelfServiceXMLFormatUtility.appendValue("true", "installed", doc, notificationElement);
                  SelfServiceXMLFormatUtility.appendValue("remove", "button_text", doc, notificationElement);
               }
               else
               {
                  SelfServiceXMLFormatUtility.appendValue("false", "installed", doc, notificationElement);
                  SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().getInstallButtonText(), "button_text", doc, notificationElement);
               }
            }
            else if (notificationInstance.getSelfServiceObject() instanceof MacApp)
            {
               SelfServiceXMLFormatUtility.appendValue("false", "installed", doc, notificationElement);
               SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().getInstallButtonText(), "button_text", doc, notificationElement);
            }

            String uri = "../" + notificationInstance.getSelfServiceObject().getDefaultIconURI();

            if (notificationInstance.getSelfServiceObject().getIcon() != null && notificationInstance.getSelfServiceObject().getIcon().getID() > -1 && notificationInstance.getSelfServiceObject().getIcon().getDownloadURL() != null)
            {
               uri = notificationInstance.getSelfServiceObject().getIcon().getRelativeDownloadURL();
            }
            if (notificationInstance.getSelfServiceObject().isForceUsersToViewDescription())
            {
               SelfServiceXMLFormatUtility.appendValue("true", "force_description", doc, notificationElement);
            }
            else
            {
               SelfServiceXMLFormatUtility.appendValue("false", "force_description", doc, notificationElement);
            }
            SelfServiceXMLFormatUtility.appendValue(uri, "policy_image_url", doc, notificationElement);
            SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().getSelfServiceDescriptionMarkdown(), "policy_description", doc, notificationElement);
            // There is no category in this context, so the flag is true if the item is featured in
            // any category.
            SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceObject().isFeaturedInACategory(), "policy_featured", doc, notificationElement);
            SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceNotification().getID(), "notification_id", doc, notificationElement);
            SelfServiceXMLFormatUtility.appendValue(notificationInstance.getSelfServiceNotification().getSubject(), "notification_subject", doc, notificationElement);
            // Only the message is HTML-encoded for the web view. The subject is appended as it is.
            SelfServiceXMLFormatUtility.appendValue(HTMLEncoding.encodeForWebView(notificationInstance.getSelfServiceNotification().getMessage()), "notification_message", doc, notificationElement);

            GregorianCalendar gc = new GregorianCalendar();
            // The date is put into a GregorianCalendar because the DateUtils display formatter
            // takes a calendar.
            gc.setTime(notificationInstance.getNotificationDate());

            String notificationTiming = DateUtils.getDisplayDateTime(gc, DateUtils.DateFormats.DayMonthYear, true);
            SelfServiceXMLFormatUtility.appendValue(notificationTiming, "notification_timing", doc, notificationElement);

            notificationsElement.appendChild(notificationElement);
         }

         // Output DOM tree.
         TransformerFactory transfac = TransformerFactory.newInstance();
         Transformer trans = transfac.newTransformer();
         trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
         trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Apple//DTD PLIST 1.0//EN");
         trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
         trans.setOutputProperty("encoding", "UTF-8");
         trans.setOutputProperty(OutputKeys.INDENT, "no");
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         StreamResult result = new StreamResult(baos);
         DOMSource source = new DOMSource(doc);
         trans.transform(source, result);

         return EncodingUtils.stripControlCharactersFromUtf8Xml(baos.toByteArray());
      }
      catch (Exception e)
      {
         jamfLog.error("failure in processing request", e);
         SelfServiceErrorCodes s = SelfServiceErrorCodes.SSErrorXMLCreation;
         s.setException(e);
         return getErrorMessageForError(s);
      }
   }

   /**
    * mdm_enabled is true only when the request's push token ID is greater than 0. An ID of 0 or
    * below gives false.
    */
   private void appendMdmEnabledInfo(SelfServiceRequest ssr, Document doc, Element root)
   {
      Element mdm = doc.createElement("mdm");
      SelfServiceXMLFormatUtility.appendValue(ssr.getPushToken().getID() > 0, "mdm_enabled", doc, mdm);
      root.appendChild(mdm);
   }

   /**
    * Profiles need MDM only when their level equals "user" (case-sensitive). Apps always need it,
    * and every other type reports false.
    */
   private void generateMdmRequiredElement(SelfServiceObject sso, Document doc, Element parentElement)
   {
      boolean mdmRequired = false;

      if (sso instanceof OSXConfigurationProfile)
      {
         mdmRequired = ((OSXConfigurationProfile) sso).getLevel().equals("user");
      }
      else if (sso instanceof MacApp)
      {
         mdmRequired = true;
      }

      SelfServiceXMLFormatUtility.appendValue(mdmRequired, "mdm_required", doc, parentElement);
   }

   /**
    * Splits the path on "/" and reads the segments that follow the first "ssresource" (matched in
    * any case). Example: "/x/ssresource/policy/id/42" splits to ["", "x", "ssresource", "policy",
    * "id", "42"], so start is 3 and segment 4 is "id". The id becomes 42, the action SSPolicy, and
    * SS_ITEM_ID is set to 42.
    */
   private SelfServiceAction getAction(HttpServletRequest request)
   {
      String[] uri = request.getRequestURI().split("/");
      int start = 0;
      for (int i = 0; i < uri.length; i++)
      {
         if (uri[i].toLowerCase().equals("ssresource"))
         {
            // If "ssresource" is absent, start stays 0, so the leading empty segment of a path
            // like "/x" is tested and the result is SSError.
            start = i + 1;
            break;
         }
      }

      if (start >= uri.length)
      {
         return SelfServiceAction.SSError;
      }
      // Exactly one segment after "ssresource" picks a no-id action. String.split drops trailing
      // empty strings, so "/ssresource/notifications/" still matches.
      if (start + 1 >= uri.length)
      {
         if (uri[start].toLowerCase().equals("policy"))
         {
            return SelfServiceAction.SSAllItems;
         }
         if (uri[start].toLowerCase().equals("username"))
         {
            return SelfServiceAction.SSUsername;
         }
         if (uri[start].toLowerCase().equals("cleanup"))
         {
            return SelfServiceAction.SSCleanup;
         }
         if (uri[start].toLowerCase().equals("notifications"))
         {
            return SelfServiceAction.SSNotifications;
         }
         if (uri[start].toLowerCase().equals("deletenotification"))
         {
            return SelfServiceAction.SSDeleteNotification;
         }
         if (uri[start].toLowerCase().equals("readnotification"))
         {
            return SelfServiceAction.SSReadNotification;
         }
         return SelfServiceAction.SSError;
      }
      // Two segments after "ssresource" are never enough; the id form needs the type, "id" and a
      // number.
      if (start + 2 >= uri.length)
      {
         return SelfServiceAction.SSError;
      }
      if (!uri[start + 1].toLowerCase().equals("id"))
      {
         return SelfServiceAction.SSError;
      }

      // A non-numeric id makes parseInt throw NumberFormatException. The attribute is set even
      // when getByName returns SSError for an unknown type.
      int id = Integer.parseInt(uri[start + 2]);
      SelfServiceAction s = SelfServiceAction.getByName(uri[start]);
      request.setAttribute("SS_ITEM_ID", id);
      return s;
   }

   /**
    * Builds the error XML by string concatenation: code, message, an optional exception element,
    * then a fixed token element. The message and exception text are inserted without escaping.
    */
   private byte[] getErrorMessageForError(SelfServiceErrorCodes s)
   {
      try
      {
         String message = "<error><code>" + s.getErrorCode() + "</code>" + "<message>" + s.getErrorMessage() + "</message>";
         if (s.getException() != null)
         {
            message += "<exception>" + s.getException().getMessage() + "</exception>";
         }

         message += "<token>SELF_SERIVCE_ERROR_TOKEN</token></error>";
         return message.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // Same XML as above, encoded with the platform default charset.
         String message = "<error><code>" + s.getErrorCode() + "</code>" + "<message>" + s.getErrorMessage() + "</message>";
         if (s.getException() != null)
         {
            message += "<exception>" + s.getException().getMessage() + "</exception>";
         }
         message += "<token>SELF_SERIVCE_ERROR_TOKEN</token></error>";
         return message.getBytes();
      }
   }
}
