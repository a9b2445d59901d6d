/*
 * Holds the settings of one directory-binding payload and moves them between the web form, the
 * profile XML and an AJAX editor for domain admin groups. The constructor fills defaults.
 * readObjectChangesFromRequest then overwrites every scalar field from the form parameters
 * carrying this payload's index, and appendXML writes the parent's keys followed by each field
 * under its own key. The admin group list is never read from the form. It changes through the AJAX
 * edit and delete calls, through setDefaults, through setADDomainAdminGroupList from an XML array
 * node, or through callers of the getter, which returns the live list. Each form error is counted
 * on the payload and, when a response is given, shown on the page under the Directory Bindings
 * side tab.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Binds a computer to an Active Directory domain, with the mobile account and home folder settings
 * of the binding.
 */
public class Directory extends Payload
{
    /**
     * Payload type handed to the superclass constructor.
     */
    public static final String PayloadType = "com.apple.DirectoryService.managed";

    /**
     * Side tab that form errors from this payload are filed under.
     */
    public static final String SIDE_TAB = "Directory Bindings";
    /**
     * Base names of the form parameters; the name actually read is the base plus "_" and the
     * payload index.
     */
    public static final String FIELD_DIRECTORY_HOST_NAME = "FIELD_DIRECTORY_HOST_NAME";
    public static final String FIELD_DIRECTORY_USER_NAME = "FIELD_DIRECTORY_USER_NAME";
    public static final String FIELD_DIRECTORY_PASSWORD = "FIELD_DIRECTORY_PASSWORD";
    public static final String FIELD_DIRECTORY_CLIENT_ID = "FIELD_DIRECTORY_CLIENT_ID";
    public static final String FIELD_DIRECTORY_ADORGANIZATIONAL_UNIT = "FIELD_DIRECTORY_ADORGANIZATIONAL_UNIT";
    public static final String FIELD_DIRECTORY_ADMOUNT_STYLE = "FIELD_DIRECTORY_ADMOUNT_STYLE";
    public static final String FIELD_DIRECTORY_ADCREATE_MOBILE_ACCOUNT_AT_LOGIN = "FIELD_DIRECTORY_ADCREATE_MOBILE_ACCOUNT_AT_LOGIN";
    public static final String FIELD_DIRECTORY_ADWARN_USER_BEFORE_CREATING_MA = "FIELD_DIRECTORY_ADWARN_USER_BEFORE_CREATING_MA";
    public static final String FIELD_DIRECTORY_ADFORCE_HOME_LOCAL = "FIELD_DIRECTORY_ADFORCE_HOME_LOCAL";
    public static final String FIELD_DIRECTORY_ADUSE_WINDOWS_UNCPATH = "FIELD_DIRECTORY_ADUSE_WINDOWS_UNCPATH";
    public static final String FIELD_DIRECTORY_ADALLOW_MULTI_DOMAIN_AUTH = "FIELD_DIRECTORY_ADALLOW_MULTI_DOMAIN_AUTH";
    public static final String FIELD_DIRECTORY_ADDEFAULT_USER_SHELL = "FIELD_DIRECTORY_ADDEFAULT_USER_SHELL";
    public static final String FIELD_DIRECTORY_ADPREFERRED_DCSERVER = "FIELD_DIRECTORY_ADPREFERRED_DCSERVER";

    private String HostName;
    private String UserName;
    private String Password;
    private String ClientID;
    private String ADOrganizationalUnit;
    private String ADMountStyle;
    private boolean ADCreateMobileAccountAtLogin;
    private boolean ADWarnUserBeforeCreatingMA;
    private boolean ADForceHomeLocal;
    private boolean ADUseWindowsUNCPath;
    private boolean ADAllowMultiDomainAuth;
    private String ADDefaultUserShell;
    private String ADPreferredDCServer;
    /**
     * Entries added through ajaxEditAdminGroups are trimmed and unique, but
     * setADDomainAdminGroupList copies whatever the XML array holds without either check.
     */
    private List<String> ADDomainAdminGroupList;

    public Directory()
    {
        // The values set in setDefaults are the starting state of every new payload, before any
        // form or XML input.
        super(PayloadType, "Directory", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        // Runs before the explicit assignments below, so those three assignments win over anything
        // it sets on the same fields.
        PayloadTypes.initializeStrings(this);
        ADMountStyle = "smb";
        ADDefaultUserShell = "/bin/bash";
        // A fresh empty list, so calling setDefaults again drops every admin group added so far.
        ADDomainAdminGroupList = new ArrayList<String>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The parent's keys are written first, then this payload's keys in the fixed order below.
        super.appendXMLParent(doc, parent);
        // String values use the overload with the extra true argument; the booleans further down
        // use the one without it.
        XMLFormatUtility.appendValue(HostName, "HostName", doc, parent, true);
        XMLFormatUtility.appendValue(UserName, "UserName", doc, parent, true);
        XMLFormatUtility.appendValue(Password, "Password", doc, parent, true);
        XMLFormatUtility.appendValue(ClientID, "ClientID", doc, parent, true);
        XMLFormatUtility.appendValue(ADOrganizationalUnit, "ADOrganizationalUnit", doc, parent, true);
        XMLFormatUtility.appendValue(ADMountStyle, "ADMountStyle", doc, parent, true);
        XMLFormatUtility.appendValue(ADCreateMobileAccountAtLogin, "ADCreateMobileAccountAtLogin", doc, parent);
        XMLFormatUtility.appendValue(ADWarnUserBeforeCreatingMA, "ADWarnUserBeforeCreatingMA", doc, parent);
        XMLFormatUtility.appendValue(ADForceHomeLocal, "ADForceHomeLocal", doc, parent);
        XMLFormatUtility.appendValue(ADUseWindowsUNCPath, "ADUseWindowsUNCPath", doc, parent);
        XMLFormatUtility.appendValue(ADAllowMultiDomainAuth, "ADAllowMultiDomainAuth", doc, parent);
        XMLFormatUtility.appendValue(ADDefaultUserShell, "ADDefaultUserShell", doc, parent, true);
        XMLFormatUtility.appendValue(ADPreferredDCServer, "ADPreferredDCServer", doc, parent, true);
        // The whole list goes out as one value under a single key, even when it is empty.
        XMLFormatUtility.appendValue(ADDomainAdminGroupList, "ADDomainAdminGroupList", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        // All field filling from XML is done by the superclass routine, which is given this
        // object.
        super.fromXML(parent, this);
    }

    /**
     * Reads this payload's fields (suffixed with its index) from the form; an empty required
     * field counts as an error, reported on the page when there is one.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        // With index 3 the host name is read from "FIELD_DIRECTORY_HOST_NAME_3", which lets
        // several Directory payloads share one form.
        String suffix = "_" + getIndex();
        HostName = request.getParameter(FIELD_DIRECTORY_HOST_NAME + suffix);
        // A missing or empty value is still stored and reading goes on, so one submit reports
        // every failed field. A value of only spaces passes, because isEmpty does not trim.
        if (HostName == null || HostName.isEmpty())
        {
            reportError(FIELD_DIRECTORY_HOST_NAME + suffix, response);
        }
        UserName = request.getParameter(FIELD_DIRECTORY_USER_NAME + suffix);
        if (UserName == null || UserName.isEmpty())
        {
            reportError(FIELD_DIRECTORY_USER_NAME + suffix, response);
        }
        Password = request.getParameter(FIELD_DIRECTORY_PASSWORD + suffix);
        if (Password == null || Password.isEmpty())
        {
            reportError(FIELD_DIRECTORY_PASSWORD + suffix, response);
        }
        // Optional fields store null when their parameter is absent.
        ClientID = request.getParameter(FIELD_DIRECTORY_CLIENT_ID + suffix);
        ADOrganizationalUnit = request.getParameter(FIELD_DIRECTORY_ADORGANIZATIONAL_UNIT + suffix);
        // An absent parameter stores null here and replaces the "smb" default; the user shell
        // below behaves the same way with "/bin/bash".
        ADMountStyle = request.getParameter(FIELD_DIRECTORY_ADMOUNT_STYLE + suffix);
        // Checkbox semantics: any value, even an empty string, gives true, and only an absent
        // parameter gives false.
        ADCreateMobileAccountAtLogin = request.getParameter(FIELD_DIRECTORY_ADCREATE_MOBILE_ACCOUNT_AT_LOGIN + suffix) != null;
        ADWarnUserBeforeCreatingMA = request.getParameter(FIELD_DIRECTORY_ADWARN_USER_BEFORE_CREATING_MA + suffix) != null;
        ADForceHomeLocal = request.getParameter(FIELD_DIRECTORY_ADFORCE_HOME_LOCAL + suffix) != null;
        ADUseWindowsUNCPath = request.getParameter(FIELD_DIRECTORY_ADUSE_WINDOWS_UNCPATH + suffix) != null;
        ADAllowMultiDomainAuth = request.getParameter(FIELD_DIRECTORY_ADALLOW_MULTI_DOMAIN_AUTH + suffix) != null;
        ADDefaultUserShell = request.getParameter(FIELD_DIRECTORY_ADDEFAULT_USER_SHELL + suffix);
        ADPreferredDCServer = request.getParameter(FIELD_DIRECTORY_ADPREFERRED_DCSERVER + suffix);
    }

    /**
     * Always raises the error count; the page error is added only when a response exists, so form
     * reading can be run without one and still count errors.
     */
    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        incrementErrorCount();
        if (response != null)
        {
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB, null, null);
        }
    }

    /**
     * Replaces the entry named by oldKey (if any) with the one in "adminGroup", then lists them.
     */
    public void ajaxEditAdminGroups(Document xmldoc, Element root, HttpServletRequest request)
    {
        // The old entry is removed exactly as sent, untrimmed, and before the new value is
        // checked.
        String oldKey = request.getParameter("oldKey");
        if (oldKey != null)
        {
            ADDomainAdminGroupList.remove(oldKey);
        }
        String value = request.getParameter("adminGroup");
        // With list ["Admins","Staff"], oldKey "Admins" and adminGroup " IT ", the list becomes
        // ["Staff","IT"]. If the new value already exists, the old entry is still removed and
        // nothing is added, so editing "Admins" to "Staff" leaves ["Staff"].
        if (value != null && !value.trim().isEmpty() && !ADDomainAdminGroupList.contains(value.trim()))
        {
            ADDomainAdminGroupList.add(value.trim());
        }
        // The reply always carries the full list after the change.
        ajaxReadAdminGroups(xmldoc, root);
    }

    public void ajaxDeleteAdminGroups(Document xmldoc, Element root, HttpServletRequest request)
    {
        // Matches the parameter exactly, without the trimming the edit applies, and removes only
        // its first occurrence.
        ADDomainAdminGroupList.remove(request.getParameter("adminGroup"));
        ajaxReadAdminGroups(xmldoc, root);
    }

    public void ajaxReadAdminGroups(Document xmldoc, Element root)
    {
        // Adds one "adminGroup" element per entry, in list order; an empty list adds nothing to
        // root.
        for (String value : ADDomainAdminGroupList)
        {
            XMLUtils.addElementToDocument(xmldoc, root, "adminGroup", value);
        }
    }

    /**
     * The three action names that respondToAJAXRequest handles.
     */
    private static final java.util.Set<String> AJAX_ACTIONS = new java.util.HashSet<String>(java.util.Arrays.asList(
            "AJAX_DIRECTORY_EDIT_ADMIN_GROUP", "AJAX_DIRECTORY_DELETE_ADMIN_GROUP", "AJAX_DIRECTORY_READ_ADMIN_GROUPS"));

    /**
     * Static, so a caller can decide whether to route an action here before it has a payload
     * instance.
     */
    public static boolean isDirectoryAjaxRequest(String ajaxAction)
    {
        return AJAX_ACTIONS.contains(ajaxAction);
    }

    public void respondToAJAXRequest(String ajaxAction, Document xmldoc, Element root, HttpServletRequest request)
    {
        // The constant sits on the left of equals, so a null action does not throw and falls
        // through to the read branch.
        if ("AJAX_DIRECTORY_EDIT_ADMIN_GROUP".equals(ajaxAction))
        {
            ajaxEditAdminGroups(xmldoc, root, request);
        }
        else if ("AJAX_DIRECTORY_DELETE_ADMIN_GROUP".equals(ajaxAction))
        {
            ajaxDeleteAdminGroups(xmldoc, root, request);
        }
        else
        {
            // Covers the read action and any other name, including unknown ones.
            ajaxReadAdminGroups(xmldoc, root);
        }
    }

    public String getHostName()
    {
        return HostName;
    }

    public void setHostName(String hostName)
    {
        HostName = hostName;
    }

    public String getUserName()
    {
        return UserName;
    }

    public void setUserName(String userName)
    {
        UserName = userName;
    }

    public String getPassword()
    {
        return Password;
    }

    public void setPassword(String password)
    {
        Password = password;
    }

    public String getClientID()
    {
        return ClientID;
    }

    public void setClientID(String clientID)
    {
        ClientID = clientID;
    }

    public String getADOrganizationalUnit()
    {
        return ADOrganizationalUnit;
    }

    public void setADOrganizationalUnit(String aDOrganizationalUnit)
    {
        ADOrganizationalUnit = aDOrganizationalUnit;
    }

    public String getADMountStyle()
    {
        return ADMountStyle;
    }

    public void setADMountStyle(String aDMountStyle)
    {
        ADMountStyle = aDMountStyle;
    }

    public boolean isADCreateMobileAccountAtLogin()
    {
        return ADCreateMobileAccountAtLogin;
    }

    public void setADCreateMobileAccountAtLogin(boolean aDCreateMobileAccountAtLogin)
    {
        ADCreateMobileAccountAtLogin = aDCreateMobileAccountAtLogin;
    }

    public boolean isADWarnUserBeforeCreatingMA()
    {
        return ADWarnUserBeforeCreatingMA;
    }

    public void setADWarnUserBeforeCreatingMA(boolean aDWarnUserBeforeCreatingMA)
    {
        ADWarnUserBeforeCreatingMA = aDWarnUserBeforeCreatingMA;
    }

    public boolean isADForceHomeLocal()
    {
        return ADForceHomeLocal;
    }

    public void setADForceHomeLocal(boolean aDForceHomeLocal)
    {
        ADForceHomeLocal = aDForceHomeLocal;
    }

    public boolean isADUseWindowsUNCPath()
    {
        return ADUseWindowsUNCPath;
    }

    public void setADUseWindowsUNCPath(boolean aDUseWindowsUNCPath)
    {
        ADUseWindowsUNCPath = aDUseWindowsUNCPath;
    }

    public boolean isADAllowMultiDomainAuth()
    {
        return ADAllowMultiDomainAuth;
    }

    public void setADAllowMultiDomainAuth(boolean aDAllowMultiDomainAuth)
    {
        ADAllowMultiDomainAuth = aDAllowMultiDomainAuth;
    }

    public String getADDefaultUserShell()
    {
        return ADDefaultUserShell;
    }

    public void setADDefaultUserShell(String aDDefaultUserShell)
    {
        ADDefaultUserShell = aDDefaultUserShell;
    }

    public String getADPreferredDCServer()
    {
        return ADPreferredDCServer;
    }

    public void setADPreferredDCServer(String aDPreferredDCServer)
    {
        ADPreferredDCServer = aDPreferredDCServer;
    }

    /**
     * Returns the field itself, so a caller's changes to the list change this payload.
     */
    public List<String> getADDomainAdminGroupList()
    {
        return ADDomainAdminGroupList;
    }

    /**
     * Takes an XML array node rather than a list and builds a new list from it. Each element is
     * turned to text with String.valueOf, so a null element would become the text "null"; entries
     * are neither trimmed nor deduplicated.
     */
    public void setADDomainAdminGroupList(Node array)
    {
        ADDomainAdminGroupList = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            ADDomainAdminGroupList.add(String.valueOf(o));
        }
    }
}
