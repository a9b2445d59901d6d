/*
 * Holds one stored image: its ID, its file name, its bytes and the set of file extensions this
 * instance accepts. The ID is -1 until a database row exists. The create, read, update and delete
 * methods each hand the object to a new IconHelper. The bytes are held in a data cache whose
 * loader calls IconHelper.getIconContents with the icon's current ID. Equality and hashing use
 * only the name. The download URLs address the icon by ID once it is saved, and by name before
 * that.
 */
package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCache;
import com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCacheManager;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.ObjectUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class Icon extends CRUDObject implements Cloneable
{
    /**
     * File-name suffixes, each stored with its leading dot. The constructor and isSupported
     * compare them, ignoring case, against the end of a name.
     */
    public static enum Extension
    {
        ICON (".ico"),
        JPG (".jpg"),
        JPEG(".jpeg"),
        PNG (".png"),
        GIF (".gif");

        private final String extension;

        Extension(String extension)
        {
            this.extension = extension;
        }

        public String getExtension()
        {
            return extension;
        }

        /**
         * A ready-made unsupported list for wallpaper use, for the varargs constructor or
         * IconHelper.getIcons. It excludes .ico and .gif.
         */
        public static final Extension[] UNSUPPORTED_FOR_WALLPAPER = {ICON,GIF};
    }

    /**
     * -1 marks an icon with no database row. isNewObject, IconHelper.insertIcon and both
     * download-URL builders test for it.
     */
    private int id = -1;
    private String name = "";
    /**
     * Extensions this instance accepts. init adds every Extension value, and the varargs
     * constructor then removes the unsupported ones.
     */
    private ArrayList<Extension> extensions = new ArrayList<Extension>();
    /**
     * The loader reads bytes by getID() at the time it runs, not at the time the cache is built.
     * setContents stores bytes in the cache directly.
     */
    private DeployableObjectDataCache<byte[]> contents =
            DeployableObjectDataCacheManager.newCache(new ObjectUtils.ResultCallback<byte[]>()
            {
                public byte[] callback() throws Exception
                {
                    return IconHelper.getIconContents(getID());
                }
            });

    /**
     * Runs first in every constructor, so the extension list is full before the varargs
     * constructor trims it.
     */
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Icon";
        humanReadableNamePlural = "Icons";
        extensions.addAll(Arrays.asList(Extension.values()));
    }

    public Icon()
    {
        init();
    }

    /**
     * Expects a row with icon_id and filename columns. The contents column is not read here.
     */
    public Icon(ResultSet rs) throws SQLException
    {
        init();
        this.id = rs.getInt("icon_id");
        this.name = rs.getString("filename");
    }

    /**
     * Constructor to create an Icon
     *
     * @param filename    Name of the icon (must include extension)
     * @param contents    Bytes of the file
     * @param unsupported A list of unsupported extensions
     * @throws UnsupportedImageExtension if the file name has no supported extension
     */
    public Icon(String filename, byte[] contents, Extension... unsupported) throws UnsupportedImageExtension
    {
        init();
        // Unsupported extensions must be removed before the check below, because isSupported reads
        // the trimmed list. For example, passing UNSUPPORTED_FOR_WALLPAPER makes "bg.gif" throw.
        if (unsupported != null)
            for (Extension ext : unsupported)
                extensions.remove(ext);
        // A null filename skips the check and leaves the icon with an empty name and no bytes set.
        if (filename != null)
        {
            if (isSupported(filename))
            {
                setName(filename);
                if (contents != null)
                    setContents(contents);
            }
            else
            {
                throw new UnsupportedImageExtension();
            }
        }
    }

    /**
     * ORs a case-insensitive suffix test over the accepted extensions. "Logo.PNG" passes,
     * "logo.png.txt" fails, and a null name returns false.
     */
    public boolean isSupported(String filename)
    {
        boolean result = false;
        if (filename != null)
            for (Extension ext : extensions)
                result = result || StringUtils.endsWithIgnoreCase(filename, ext.getExtension());
        return result;
    }

    /**
     * Depends on the name alone, matching equals. Two icons with the same name but different IDs
     * or bytes are therefore equal and share a hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Icon other = (Icon) obj;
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
        return new IconHelper().create(this, user);
    }

    public CRUDObject read(Account user)
    {
        return new IconHelper().read(getID(), user);
    }

    public boolean update(Account user)
    {
        return new IconHelper().update(this, user);
    }

    public boolean delete(Account user)
    {
        return new IconHelper().delete(this, user);
    }

    public int getID()
    {
        return id;
    }

    /**
     * An icon not stored yet has ID -1.
     */
    public boolean isNewObject()
    {
        return id == -1;
    }

    public int getObjectID()
    {
        return ObjectConstants.TYPE_ICON;
    }

    public String getName()
    {
        return name;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public byte[] getContents()
    {
        return contents.get();
    }

    public void setContents(byte[] contents)
    {
        this.contents.set(contents);
    }

    /**
     * Maps the text after the last dot, ignoring case, to a content type. A name with no dot, or
     * an unlisted suffix, yields "". For example, "Logo.JPEG" gives the suffix "JPEG" and the type
     * "image/jpg". getName must not be null here.
     */
    public String getMimeType()
    {
        String mimeType = "";
        int pos = getName().lastIndexOf('.');
        if (pos == -1)
            return mimeType;

        String suffix = getName().substring(pos + 1);

        if ("gif".equalsIgnoreCase(suffix))
            mimeType = "image/gif";
        else if ("tif".equalsIgnoreCase(suffix) || "tiff".equalsIgnoreCase(suffix))
            mimeType = "image/tif";
        else if ("jpg".equalsIgnoreCase(suffix) || "jpeg".equalsIgnoreCase(suffix)
                || "jpe".equalsIgnoreCase(suffix))
            mimeType = "image/jpg";
        else if ("png".equalsIgnoreCase(suffix))
            mimeType = "image/png";
        else if ("icns".equalsIgnoreCase(suffix) || "ico".equalsIgnoreCase(suffix))
            mimeType = "image/x-icns";
        else if ("pdf".equalsIgnoreCase(suffix))
            mimeType = "application/pdf";
        else if ("der".equalsIgnoreCase(suffix) || "pem".equalsIgnoreCase(suffix) || "eng".equalsIgnoreCase(suffix))
            mimeType = "application/x-x509-ca-cert"; //All types of certificates
        else if ("ppt".equalsIgnoreCase(suffix))
            mimeType = "application/powerpoint";
        else if ("ppt".equalsIgnoreCase(suffix))
            mimeType = "application/powerpoint";
        else if ("doc".equalsIgnoreCase(suffix))
            mimeType = "application/msword";
        else if ("zip".equalsIgnoreCase(suffix))
            mimeType = "application/zip";
        else if ("txt".equalsIgnoreCase(suffix))
            mimeType = "text/plain";
        else if ("mobileconfig".equalsIgnoreCase(suffix))
            mimeType = "application/x-apple-aspen-config";
        else if ("cer".equalsIgnoreCase(suffix))
            mimeType = "application/x-x509-ca-cert";
        else if ("ipa".equalsIgnoreCase(suffix))
            mimeType = "application/octet-stream";

        return mimeType;
    }

    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", this.name, false);
        return description.toString();
    }

    /**
     * A relative download URL
     */
    public String getRelativeDownloadURL()
    {
        // Returns null when getContents has no bytes. An unsaved icon (ID -1) is addressed by name
        // and a saved one by ID, so ID 7 gives "../iconservlet/?id=7".
        if (getContents() != null)
            if (getID() == -1)
                return "../iconservlet/?name=" + getName();
            else
                return "../iconservlet/?id=" + getID();
        return null;
    }

    public String getDownloadURL()
    {
        // Makes the same choices as the relative form, but prefixes the HTTPS server URL taken
        // from the Spring bean.
        JSSServerURLHelper jssServerURLHelper = SpringBridge.beans().getJSSServerURLHelper();

        if (getContents() != null)
            if (getID() == -1)
                return jssServerURLHelper.getJSSServerURL().getHttps() + "/iconservlet/?name=" + getName();
            else
                return jssServerURLHelper.getJSSServerURL().getHttps() + "/iconservlet/?id=" + getID();
        return null;
    }

    /**
     * Convenience method that builds the download URL from an icon ID without loading the icon
     *
     * @param id ID of the icon
     * @return Absolute download URL
     */
    public static String getDownloadURL(int id)
    {
        // Unlike the instance method, this checks neither that the ID exists nor that it has
        // contents.
        return SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/iconservlet/?id=" + id;
    }
}
