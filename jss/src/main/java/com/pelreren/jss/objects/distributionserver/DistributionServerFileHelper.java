/*
 * Wraps one package, script, mobile device app or ebook so that distribution server code can
 * handle them alike. A constructor finds the wrapped object directly, by file type and ID, or by
 * name, and no method changes it afterwards. The other methods read the ID, name and type from
 * that object, build a DistributionServerFile bean with the name and communication file type, and
 * give the raw MD5 bytes for packages.
 */
package com.pelreren.jss.objects.distributionserver;

import com.pelreren.communication.beans.DistributionServerFile;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.FileNotFoundException;
import java.security.InvalidParameterException;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

public class DistributionServerFileHelper
{
    private static Logger jamfLog = Logger.getLogger(DistributionServerFileHelper.class);
    
    private CRUDObject object=null;

    public DistributionServerFileHelper(CRUDObject o)
    {
        // Scripts are accepted here, but getFileType has no case for them and returns NONE, so
        // getDistributionServerFile on a script throws IllegalArgumentException.
        if (!(o instanceof Package) && !(o instanceof Script) && !(o instanceof MobileDeviceApp) && !(o instanceof EBook))
            throw new InvalidParameterException("Unable to create DistributionServerFile from object with a class of " + o.getClass().getSimpleName());
        
        object = o;
    }
    
    /**
     * Only PACKAGE, EBOOK and MOBILE_DEVICE_APP are looked up. SCRIPT and NONE throw
     * InvalidParameterException, and an ID with no match throws FileNotFoundException.
     */
    public DistributionServerFileHelper(DistributionServerFileType type, int id) throws FileNotFoundException
    {
        if (type == DistributionServerFileType.PACKAGE)
        {
            Package pkg = PackageHelper.getPackageByID(id);
            if (pkg == null)
                throw new FileNotFoundException("Unable to find package with ID " + id);
            
            object = pkg;
        }
        else if (type == DistributionServerFileType.EBOOK)
        {
            EBook ebook = EBookHelper.getEBookByID(id);
            if (ebook == null)
                throw new FileNotFoundException("Unable to find ebook with ID " + id);
            
            object = ebook;
        }
        else if (type == DistributionServerFileType.MOBILE_DEVICE_APP)
        {
            MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(id);
            if (app == null)
                throw new FileNotFoundException("Unable to find mobile deivce app with ID " + id);
            
            object = app;
        }
        else
        {
            throw new InvalidParameterException(type + " is unsupported");
        }
    }
    
    public DistributionServerFileHelper(String name) throws FileNotFoundException
    {
        // A name is tried as a package name, then as an app's IPA name, then as an ebook name, and
        // the first match wins, so a package and an ebook with the same name resolve to the
        // package.
        object = PackageHelper.getPackageByName(name);
        
        if (object == null)
            object = MobileDeviceAppHelper.getMobileDeviceAppByIpaName(name);
        
        if (object == null)
            object = EBookHelper.getEBookByName(name);
        
        if (object == null)
            throw new FileNotFoundException("Unable to find object for name " + name);
    }
    
    public DistributionServerFileHelper(DistributionServerFile file) throws FileNotFoundException
    {
        // Only the bean's name is used and its type is ignored, so the name order above decides
        // which object is found.
        this(file.getName());
    }
    
    public DistributionServerFileType getFileType()
    {
        if (object instanceof Package)
            return DistributionServerFileType.PACKAGE;
        else if (object instanceof EBook)
            return DistributionServerFileType.EBOOK;
        else if (object instanceof MobileDeviceApp)
            return DistributionServerFileType.MOBILE_DEVICE_APP;
        else
            return DistributionServerFileType.NONE;
    }
    
    public int getID()
    {
        return object.getID();
    }
    
    public CRUDObject getObject()
    {
        return object;
    }
    
    public String getName()
    {
        return object.getName();
    }
    
    public DistributionServerFile getDistributionServerFile()
    {
        DistributionServerFile file = new DistributionServerFile();
        file.setName(this.getName());
        // Throws IllegalArgumentException when getFileType gives NONE.
        file.setType(DistributionServerFileType.getFileTypeForDSType(this.getFileType()));
        return file;
    }
    
    public byte[] getMD5Hash()
    {
        // Packages store their MD5 as hex text, which is decoded to raw bytes, so "0a1b" becomes
        // {0x0a, 0x1b}. Text that is not valid hex is logged at debug level and gives null, and
        // every other object type also gives null.
        if (object instanceof Package)
        {
            try 
            {
                Package p = (Package)object;
                return EncodingUtils.hexDecode(p.getMD5());
            } 
            catch (DecoderException e) 
            {
                jamfLog.debug("Unable to find MD5 for package " + this.getName(), e);
                return null;
            }
        }
        
        return null;
    }
}
