/*
 * File kinds accepted for upload, grouped as images, certificates and plist.
 */
package com.pelreren.jss.fileupload;

public enum FileType {

    //Images
    ICO,
    PNG,
    JPG,
    JPEG,
    TIFF,

    //Certificates
    CER,
    DER,
    P12,
    PFX,

    //Other
    PLIST

}
