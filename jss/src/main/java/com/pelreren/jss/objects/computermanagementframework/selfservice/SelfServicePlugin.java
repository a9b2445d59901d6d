/*
 * Represents one Self Service plug-in: either a URL link or an uploaded zip bundle, with a name,
 * description, priority, version and icon. An instance is filled from a `self_service_plugin` row,
 * or through setters and `uploadFile`, and `create`/`read`/`update`/`delete` hand it to
 * `SelfServicePluginHelper`. The icon is loaded lazily by `iconID` through `IconHelper` and cached
 * in `icon`, which an upload replaces. `toXML` writes the fields and a resized icon into a
 * property-list dict. Equality and hashing use only the name.
 */
package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.computermanagementframework.ComputerManagementFrameworkIncrementer;
import com.pelreren.jss.objects.jamf.JAMFImage;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PListFormatUtility;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SelfServicePlugin extends CRUDObject implements Cloneable, ComputerManagementFrameworkIncrementer
{
    private static Logger jamfLog = Logger.getLogger(SelfServicePlugin.class);

    /**
     * Text values for the `type` field; the row constructor chooses one of them.
     */
    public static final String BUNDLE = "bundle";
    public static final String URL = "url";
    /**
     * Integer type codes; the row constructor treats stored code 1 as `BUNDLE` and every other
     * code as `URL`.
     */
    public static final int PluginTypeURL = 0;
    public static final int PluginTypeBundle = 1;

    /**
     * -1 until an ID is read or set.
     */
    private int id = -1;
    private String name = "";
    private String description = "";
    private int priority = 5;
    /**
     * Null for a plug-in built with the no-argument constructor until `setType` is called.
     */
    private String type;
    private int version = 0;
    private String url = "";
    private boolean openInBrowserAutomatically;
    /**
     * -1 until an icon ID is read or set; the lazy icon lookups use this value.
     */
    private int iconID = -1;
    /**
     * Cached icon: null until a lookup or an upload fills it.
     */
    private Icon icon;
    private byte[] bundleContents;
    private String bundleName = "";
    private int indexID = -1;

    @Override
    protected void init()
    {
        privilegeCreate = "Create Self Service Plug-ins";
        privilegeRead = "Read Self Service Plug-ins";
        privilegeUpdate = "Update Self Service Plug-ins";
        privilegeDelete = "Delete Self Service Plug-ins";
        humanReadableName = "Self Service Plug-in";
        humanReadableNamePlural = "Self Service Plug-ins";
    }

    public SelfServicePlugin()
    {
        init();
    }

    public SelfServicePlugin(ResultSet rs) throws SQLException
    {
        init();
        this.id = rs.getInt("self_service_plugin_id");
        this.name = rs.getString("display_name");
        this.description = rs.getString("description");
        // Stored code 1 becomes "bundle"; 0 or any other code becomes "url".
        this.type = rs.getInt("type") == 1?BUNDLE:URL;
        this.url = rs.getString("url");
        this.version = rs.getInt("version");
        this.iconID = rs.getInt("icon_attachment_id");
        this.priority = rs.getInt("priority");
        this.openInBrowserAutomatically = rs.getInt("open_in_browser_automatically") == 1;
        this.bundleName = rs.getString("bundle_name");
        // The bundle bytes are loaded with the row, whatever the plug-in's type.
        this.bundleContents = rs.getBytes("bundle_contents");
    }


    /**
     * Hashes the name only, to agree with `equals`; a null name gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * Two plug-ins of the same class with equal names, or both names null, are equal even when
     * their IDs differ.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SelfServicePlugin other = (SelfServicePlugin) obj;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        return true;
    }

    public boolean create(Account user)
    {
        return new SelfServicePluginHelper().create(this, user);
    }

    public CRUDObject read(Account user) {
        // Re-reads the stored plug-in by this object's current ID.
        return new SelfServicePluginHelper().read(this.getID(), user);
    }

    public boolean update(Account user)
    {
        return new SelfServicePluginHelper().update(this, user);
    }

    public boolean delete(Account user)
    {
        return new SelfServicePluginHelper().delete(this, user);
    }

    public int getID()
    {
        return id;
    }

    public int getObjectID()
    {
        return 0x53;
    }

    public String getName()
    {
        return name;
    }

    public void setID(int i)
    {
        this.id = i;
    }

    public void setName(String s)
    {
        this.name = s;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPriority() {
        return priority;
    }

    public String getType() {
        return type;
    }

    public String getTypeDisplay()
    {
        // Anything other than "url", including a null type, is shown as "Bundle".
        return URL.equals(type)?"URL":"Bundle";
    }

    public int getVersion()
    {
        return version;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * `toXML` emits the name under the title key.
     */
    public String getTitle()
    {
        return this.name;
    }

    /**
     * `toXML` emits the description under the subtitle key.
     */
    public String getSubtitle()
    {
        return this.description;
    }

    public boolean isOpenInBrowserAutomatically() {
        return openInBrowserAutomatically;
    }

    public int getIconID() {
        return iconID;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public boolean isIconChanged()
    {
        // True only when an icon object is loaded and its ID is -1; false when no icon is loaded.
        return icon != null?icon.getID() == -1:false;
    }

    public String getIconName()
    {
        // Lazy load: when the lookup returns null, `icon` stays null and the lookup runs again on
        // the next call.
        if(this.icon == null)
            this.icon = IconHelper.getIconByID(this.iconID);
        // An empty name is returned when no icon is available.
        String iconName = "";
        if(this.icon != null)
            iconName = this.icon.getName();
        return iconName;
    }

    public byte[] getIconContents()
    {
        if(this.icon == null)
            this.icon = IconHelper.getIconByID(this.iconID);
        // Null when no icon is available, in which case `toXML` leaves out the image.
        byte[] contents = null;
        if(this.icon != null)
            contents = this.icon.getContents();
        return contents;
    }

    public Icon getIcon() {
        return icon;
    }

    public byte[] getBundleContents() {
        return bundleContents;
    }

    public String getBundleName() {
        return bundleName;
    }

    public int getIndexID() {
        return indexID;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOpenInBrowserAutomatically(boolean openInBrowserAutomatically) {
        this.openInBrowserAutomatically = openInBrowserAutomatically;
    }

    public void setBundleContents(byte[] bundle) {
        this.bundleContents = bundle;
    }

    public void setBundleName(String bundleFileName) {
        this.bundleName = bundleFileName;
    }

    public void setIndexID(int indexID) {
        this.indexID = indexID;
    }

    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        return description.toString();
    }

    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        // Identifiers are matched exactly and case-sensitively against "Icon" and "Bundle".
        if(fileIdentifier.equals("Icon"))
        {
            jamfLog.debug("Received upload request for " + fileIdentifier + ":" + fileItem.getName());
            try
            {
                this.icon = new Icon(fileItem.getName(), fileItem.get());
            }
            catch(UnsupportedImageExtension e)
            {
                // On an unsupported image, the previous icon is kept and only the upload error
                // message is set.
                fileUploadInformation.setErrorMessage("File format not supported");
            }
        }
        else if(fileIdentifier.equals("Bundle"))
        {
            jamfLog.debug("Received upload request for " + fileIdentifier + ":" + fileItem.getName());

            // Only the file name is checked, and the check is case-sensitive: "plugin.zip" is
            // accepted, "plugin.ZIP" is rejected. The content itself is not inspected.
            if(fileItem.getName().endsWith(".zip"))
            {
                this.setBundleName(fileItem.getName());
                this.setBundleContents(fileItem.get());
            }
            else
            {
                fileUploadInformation.setErrorMessage("The file must use .zip format");
            }
        }
        else
        {
            // Nothing on the plug-in changes for an unrecognised identifier.
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }
    }

    public String toXML() {
        String output;
        try {

            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            // Builds a `<plist version="1.0">` element with a single `dict` child, which holds all
            // the keys.
            Element plist = doc.createElement("plist");
            plist.setAttribute("version", "1.0");

            doc.appendChild(plist);

            Element root = doc.createElement("dict");
            plist.appendChild(root);

            // `id` and `priority` are passed as text, `version` as an `Integer` and the flag as a
            // `Boolean`; each type goes to its own `appendValue` overload.
            PListFormatUtility.appendValue(Integer.toString(id), "id", doc, root, true);
            PListFormatUtility.appendValue(Integer.valueOf(version), "version", doc, root, true);
            PListFormatUtility.appendValue(url, "url", doc, root, true);
            PListFormatUtility.appendValue(getTitle(), "title", doc, root, true);
            PListFormatUtility.appendValue(Integer.toString(priority), "priority", doc, root, true);
            PListFormatUtility.appendValue(getSubtitle(), "subtitle", doc, root, true);
            PListFormatUtility.appendValue(Boolean.valueOf(openInBrowserAutomatically), "openInBrowserAutomatically", doc, root);

            // The first call may trigger the lazy icon load; the second reuses the cached icon.
            // The bytes are resized by `pluginIcon` before being embedded.
            if(this.getIconContents() != null) {
                JAMFImage jimage = new JAMFImage(this.getIconContents());
                byte[] resized = jimage.pluginIcon();

                PListFormatUtility.appendValue(resized, "image", doc, root, true);
            }

            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            // Output is UTF-8 with the XML declaration kept and the property-list public and
            // system doctype identifiers.
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Apple//DTD PLIST 1.0//EN");
            trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.apple.com/DTDs/PropertyList-1.0.dtd");

            // create string from xml tree
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // This indent-amount key is understood by the JDK's built-in transformer; other
            // transformers may ignore it.
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter sw = new StringWriter();

            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);

            trans.transform(source, result);

            output = sw.toString();

        } catch (Exception e) {
            jamfLog.error("Error writing to XML: " + e.toString(), e);
            // Any failure while building or serialising the document returns null instead of XML
            // text.
            return null;
        }
        return output;

    }

    public SelfServicePlugin getCopy()
    {
        SelfServicePlugin b = new SelfServicePlugin();
        try
        {
            // `Object.clone` makes a shallow copy, so the copy shares the `icon` object and the
            // bundle byte array. Because the class implements `Cloneable`, the catch only covers
            // the declared exception, and the fallback is the fresh instance.
            b = (SelfServicePlugin) clone();
        }
        catch (CloneNotSupportedException e) {
        	jamfLog.error("SelfServicePlugin makeCopy exception: " + e, e);
        }

        return b;
    }

    public SelfServicePlugin getApiCopy(int id)
    {
        // Shallow copy with only the ID replaced, e.g. `getApiCopy(7)` returns a copy with ID 7
        // and the same name.
        SelfServicePlugin q = getCopy();
        q.setID(id);
        return q;
    }

    /**
     * Accepts any input and changes nothing, always reporting success.
     */
    public boolean setNada(String s) {
        return true;
    }

    public boolean setValidName(String s)
    {
        boolean worked = true;
        // A non-blank name is trimmed before it is stored, e.g. "  Docs " becomes "Docs". A null
        // or blank name leaves the current name unchanged and returns false.
        if(StringUtils.isNotBlank(s))
        {
            s = s.trim();
            setName(s);
        }
        else
        {
            worked = false;
        }
        return worked;
    }

    public String getDownloadURL() {
        // Appends the plug-in ID to the server's HTTPS base URL; for example, ID 12 gives the base
        // followed by "/ssplugindownload/12".
        return SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/ssplugindownload/" + getID();
    }
}
