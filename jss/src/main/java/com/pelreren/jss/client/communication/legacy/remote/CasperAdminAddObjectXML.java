/*
 * Creates one admin object from request parameters and reports its new ID in a jamfServlet XML
 * document. process first authenticates the caller and requires admin save privileges; otherwise
 * it sends an XMLError reply and returns false. The type parameter picks which object to build.
 * Each branch copies named parameters into setters, saves the object with the user and records the
 * saved ID. Any failure while building or saving is reported through XMLError and logged, after
 * which the XML document is still built, carrying new_id and the session's lastError.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.client.communication.legacy.exception.LegacyCommunicationPersistenceException;
import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.client.imaging.Configuration;
import com.pelreren.jss.objects.dockitem.DockItem;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.OutputStream;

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

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CasperAdminAddObjectXML extends Action {

   /**
    * DOM state shared with getValue; xmldoc must be created before getValue is called.
    */
   Element section, subsection, subsection2, subsection3, value;
   Document xmldoc = null;
   Node textNode = null;
   private static final Logger jamfLog = Logger.getLogger(CasperAdminAddObjectXML.class);

   @Override
   public boolean process(HttpServletRequest request, HttpServletResponse response) {
      Account user = null;
      try {
         // A login-parameter failure is only logged, leaving user null so the request falls
         // through to the bad-credentials reply.
         user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
      } catch (InvalidLoginParameters e1) {
         jamfLog.error("Error authenticating", e1);
      }

      if (user != null && PrivilegeHelper.hasAdminSavePrivileges(user)) {
         HttpSession session = request.getSession();
         // Nothing sets result after this, so the authenticated path returns false even when the
         // object was saved.
         boolean result = false;

         String type = request.getParameter("type"); // kind of object to create
         // Stays -1 when building or saving throws, and becomes 99999999 for an unrecognized type.
         int newID = -1; // ID of the new object

         try {
            // A missing type parameter makes this equals call throw, which lands in the catch
            // below with new_id left at -1.
            if (type.equals("package")) {
               // Create a package object and map the settings
               com.pelreren.jss.objects.packages.Package pkg = new com.pelreren.jss.objects.packages.Package();
               pkg.setFileName(request.getParameter("packageFileName"));
               pkg.setName(request.getParameter("packageName"));
               // adobeInstall and osInstall must be present: a missing one throws here and no
               // package is saved.
               pkg.setAdobeInstall(request.getParameter("adobeInstall").equals("true"));
               pkg.setOSInstall(request.getParameter("osInstall").equals("true"));
               pkg.setOSInstallerVersion(request.getParameter("osInstallerVersion"));
               if (request.getParameter("checksum") != null) pkg.setMD5(request.getParameter("checksum"));

               // reboot and packagePriority are optional and keep the package defaults when
               // absent; a non-numeric priority throws and aborts the save.
               if (request.getParameterValues("reboot") != null)
               pkg.setRebootRequired(request.getParameter("reboot").equals("true"));

               if (request.getParameterValues("packagePriority") != null) pkg.setPriority(Integer.parseInt(request.getParameter("packagePriority")));

               try {
                  // A missing or non-numeric parent ID is silently ignored, keeping whatever
                  // parent the new package starts with.
                  pkg.setParentPackageID(Integer.parseInt(request.getParameter("parentPackageID")));
               } catch (Exception e) {
               }

               // A false save result is turned into an exception so that it reaches the same error
               // reply as parse failures.
               if (!pkg.save(user)) {
                  throw new LegacyCommunicationPersistenceException("An error occurred while writing to the database", pkg);
               }

               newID = pkg.getID();
            } else if (type.equals("script")) {
               // Create a script object and map the settings
               Script script = new Script();
               // Scripts take only a file name and a display name from the request.
               script.setFileName(request.getParameter("scriptFileName"));
               script.setName(request.getParameter("scriptName"));

               if (!script.save(user)) {
                  throw new LegacyCommunicationPersistenceException("An error occurred while writing to the database", script);
               }

               newID = script.getID();
            } else if (type.equals("printer")) {
               // Create printer objects and map the settings
               Printer printer = new Printer();
               printer.setCupsName(request.getParameter("printerCupsName"));
               printer.setDeviceURI(request.getParameter("printerDeviceURI"));
               printer.setName(request.getParameter("printerDisplayName"));
               printer.setLocation(request.getParameter("printerLocation"));
               printer.setModel(request.getParameter("printerModel"));
               printer.setPPD(request.getParameter("printerPPD"));
               try {
                  // An invalid printerGroupID is ignored, leaving the printer's category as the
                  // new object sets it.
                  printer.setCategoryID(Integer.parseInt(request.getParameter("printerGroupID")));
               } catch (Exception e) {
               }
               printer.setNotes(request.getParameter("printerNotes"));
               printer.setInfo(request.getParameter("printerInfo"));
               printer.setOsRequirements(request.getParameter("printerRequirements"));
               // printerContents arrives base64-encoded and is decoded before being stored on the
               // printer.
               printer.setContents(EncodingUtils.base64Decode(request.getParameter("printerContents")));
               // printerDefault is required; a missing value makes this comparison throw, and the
               // printer is not saved.
               printer.setMakeDefault(request.getParameter("printerDefault").equals("true"));

               if (!printer.save(user)) {
                  throw new LegacyCommunicationPersistenceException("An error occurred while writing to the database", printer);
               }

               newID = printer.getID();
            } else if (type.equals("dockItem")) {
               // Create a Dock Item object and map the settings
               DockItem dockItem = new DockItem();
               dockItem.setContents(request.getParameter("dockItemContents"));
               dockItem.setName(request.getParameter("dockItemName"));
               dockItem.setPath(request.getParameter("dockItemPath"));
               dockItem.setType(request.getParameter("dockItemType"));

               if (!dockItem.save(user)) {
                  throw new LegacyCommunicationPersistenceException("An error occurred while writing to the database", dockItem);
               }

               newID = dockItem.getID();
            } else if (type.equals("configuration")) {
               // Create a Configuration object and map the settings
               Configuration configuration = new Configuration();
               configuration.setDescription(request.getParameter("configurationDescription"));
               configuration.setHomepage(request.getParameter("configurationHomepage"));
               configuration.setName(request.getParameter("configurationName"));
               try {
                  // As with packages, a missing or non-numeric parent configuration is skipped
                  // rather than failing the save.
                  configuration.setParentConfigID(Integer.parseInt(request.getParameter("configurationParentConfiguration")));
               } catch (Exception e) {
               }
               configuration.setSshPassword(request.getParameter("configurationSshPassword"));
               configuration.setSshUsername(request.getParameter("configurationSshUsername"));

               if (!configuration.save(user)) {
                  throw new LegacyCommunicationPersistenceException("An error occurred while writing to the database", configuration);
               }
               newID = configuration.getID();
            } else if (type.equals("group")) {
               // Create a Group object and map the settings
               Category category = new Category();
               category.setName(request.getParameter("groupName"));
               try {
                  category.setPriority(Integer.parseInt(request.getParameter("groupPriority")));
               } catch (Exception e) {
               }

               if (!category.save(user)) {
                  throw new LegacyCommunicationPersistenceException("An error occurred while writing to the database", category);
               }

               newID = category.getID();
            } else {
               // Unknown types save nothing and report this sentinel ID instead of an error.
               newID = 99999999;
            }
         } catch (Exception e) {
            XMLError error = new XMLError();
            // The error reply is written to the response here, and the XML document below is still
            // built and written after it.
            error.ShowError(request, response, e.getMessage());

            jamfLog.error("Error adding object from Admin", e);
         }

         // Finish up and write the output to the response stream
         try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            DOMImplementation impl = builder.getDOMImplementation();
            xmldoc = impl.createDocument(null, "jamfServlet", null);
            Element root = xmldoc.getDocumentElement();
            root.setAttribute("version", Versions.getJAMFBinaryVersion());
            root.setAttribute("server", Versions.getJssVersion());

            root.appendChild(getValue("epoch", "" + System.currentTimeMillis() / 1000));

            //create the new ID tag
            Element e = xmldoc.createElementNS(null, "new_id");
            // This local textNode shadows the field, so the field keeps the value left by
            // getValue.
            Node textNode = xmldoc.createTextNode(Integer.toString(newID));
            e.appendChild(textNode);
            root.appendChild(e);

            // Add the error messages...
            e = xmldoc.createElementNS(null, "lastError");
            // lastError is always included, even when empty; if the session lacks that attribute,
            // toString throws, the catch logs it and nothing from this document is written.
            textNode = xmldoc.createTextNode(session.getAttribute("lastError").toString());
            e.appendChild(textNode);
            root.appendChild(e);

            //"Normalize" the document to make sure textNodes are normalized.
            xmldoc.normalize();

            // Use a Transformer for output
            DOMSource domSource = new DOMSource(xmldoc);
            StreamResult streamResult = new StreamResult(response.getOutputStream());

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer serializer = tf.newTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Unlike the Adobe package reply, output here is always indented.
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.transform(domSource, streamResult);
         } catch (Exception e) {
            jamfLog.error("Error writing response for add object from Admin", e);
         }

         return result;

      } else {

         XMLError error = new XMLError();
         error.ShowError(request, response, "Bad username or password");

         return false;
      }
   }

   private Element getValue(String lab, int i) {
      return getValue(lab, Integer.toString(i));
   }

   private Element getValue(String lab, String val) {
      // Unlike the Adobe package version, the value is used as given, with no re-encoding or
      // control-character stripping.
      value = xmldoc.createElementNS(null, lab);
      textNode = xmldoc.createTextNode(val);
      value.appendChild(textNode);
      return value;
   }

   @Override
   public boolean success(HttpServletRequest request, OutputStream out) {
      // Nothing is written here because process already streams its reply.
      return true;
   }

   @Override
   public boolean failWhale(HttpServletRequest request, OutputStream out) {
      return true;
   }
}
