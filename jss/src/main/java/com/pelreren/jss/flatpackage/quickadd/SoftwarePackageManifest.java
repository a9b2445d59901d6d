/*
 * Describes a downloadable package as a plist manifest. The root holds an items array with one
 * item, and that item holds an assets array and a metadata dict. The assets are the package (URL,
 * hash, hash size), a display image and a full-size image. The DEPFlatPackage constructor fills
 * every field from the server's HTTPS URL and the package's ID, hash and size. The no-arg
 * constructor leaves the strings null and md5Size at 0 for the setters to fill. buildPlist reads
 * the fields when it is called, so setter changes made after construction show up in the next
 * build.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlist;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;
import com.pelreren.jss.plist.parsing.jaxbadapters.PlistWrapper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;

public class SoftwarePackageManifest extends PlistWrapper {

    private String pkgUrl = null;
    private String md5 = null;
    /**
     * The one value is written twice, as md5-size on the package asset and as sizeInBytes in the
     * metadata.
     */
    private int md5Size;
    private String displayImageUrl = null;
    private String fullSizeImageURL = null;
    private String bundleId = null;
    private String bundleVersion = null;
    private String subtitle = null;
    private String title = null;

    public SoftwarePackageManifest(){
    }

    public SoftwarePackageManifest(DEPFlatPackage pkg){
        JSSServerURLHelper jssServerURLHelper = SpringBridge.beans().getJSSServerURLHelper();
        // For package ID 42, this gives the HTTPS base followed by "/depquickadd/42/quickadd.pkg".
        pkgUrl = jssServerURLHelper.getJSSServerURL().getHttps() + "/depquickadd/" + pkg.getPackageID() + "/quickadd.pkg";
        md5 = pkg.getMd5();
        md5Size = pkg.getMd5Size();
        // The display image and the full-size image point at the same SelfService.png URL.
        displayImageUrl = jssServerURLHelper.getJSSServerURL().getHttps() + "/ui/images/osxenrollment/SelfService.png";
        fullSizeImageURL = jssServerURLHelper.getJSSServerURL().getHttps() + "/ui/images/osxenrollment/SelfService.png";
        bundleId = "com.pelreren.enrollment.dep.quickadd";
        // The bundle version follows the server's own version, not anything taken from the
        // package.
        bundleVersion = Versions.getJssVersion();
        title = "DEP QuickAdd";
        subtitle = "DEP QuickAdd";
    }

    @Override
    public Plist buildPlist() {
        //                root = new Dict()
        //                items= new Array(Dict)
        //                assets = new Array(Dict)
        //                kind: 'software-package',
        //                url: software_package_url,
        //                md5s: [MD5_SUM],
        //                md5-size:MD5_SIZE
        //                kind: 'display-image',
        //                needs-shine: false,
        //                url: display_image_url,
        //                kind: 'full-size-image',
        //                needs-shine: false,
        //                url: full_size_image_url,
        //                metadata:
        //                bundle-identifier: BUNDLE_ID,
        //                bundle-version: BUNDLE_VERSION,
        //                kind: 'software'
        //                subtitle: SUBTITLE,
        //                title: TITLE,
        //                sizeInBytes: SIZE_IN_BYTES
        JAXBPlist plist = new JAXBPlist();
        Dict plistDict = new LinkedHashMapDict();
        // The root dict holds only the "items" key.
        plist.setDict(plistDict);

        ArrayListArray itemsArray = new ArrayListArray();
        // items always holds exactly one dict, innerDict, which carries "assets" and "metadata".
        plistDict.setArray("items", itemsArray);

        Dict innerDict = new LinkedHashMapDict();
        itemsArray.addDict(innerDict);

        ArrayListArray assetsArray = new ArrayListArray();
        // Assets are appended in a fixed order: software package, display image, full-size image.
        innerDict.put("assets", assetsArray);

        Dict ipaDict = new LinkedHashMapDict();
        assetsArray.addDict(ipaDict);
        ipaDict.put("kind", "software-package");
        ipaDict.put("url", pkgUrl);

        ArrayListArray md5Array = new ArrayListArray();
        // The array is attached first and filled after, and it holds the single hash. A null md5
        // is added as it is.
        ipaDict.put("md5s", md5Array);
        md5Array.addString(md5);

        // The size uses setInteger while the other entries go through put.
        ipaDict.setInteger("md5-size", md5Size);

        Dict displayImageDict = new LinkedHashMapDict();
        assetsArray.addDict(displayImageDict);
        displayImageDict.put("kind", "display-image");
        // needs-shine is false for both image assets.
        displayImageDict.put("needs-shine", false);
        displayImageDict.put("url", displayImageUrl);

        Dict fullSizeImageDict = new LinkedHashMapDict();
        assetsArray.addDict(fullSizeImageDict);
        fullSizeImageDict.put("kind", "full-size-image");
        fullSizeImageDict.put("needs-shine", false);
        fullSizeImageDict.put("url", fullSizeImageURL);

        Dict metadata = new LinkedHashMapDict();
        innerDict.put("metadata", metadata);
        metadata.put("bundle-identifier", bundleId);
        metadata.put("bundle-version", bundleVersion);
        metadata.put("kind", "software");
        metadata.put("subtitle", subtitle);
        metadata.put("title", title);
        // sizeInBytes reuses md5Size, so both size entries carry the same number.
        metadata.setInteger("sizeInBytes", md5Size);

        return plist;
    }

    @Override
    public void loadPlist(Plist plist) {

    }


    /**
     * The setters are the only way to fill fields after the no-arg constructor. Any field left
     * unset appears in the manifest as null, or as 0 for the size.
     */
    public void setPkgUrl(String pkgUrl) {
        this.pkgUrl = pkgUrl;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setMd5Size(int md5Size) {
        this.md5Size = md5Size;
    }

    public void setDisplayImageUrl(String displayImageUrl) {
        this.displayImageUrl = displayImageUrl;
    }

    public void setFullSizeImageURL(String fullSizeImageURL) {
        this.fullSizeImageURL = fullSizeImageURL;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
