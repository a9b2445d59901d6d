/*
 * Groups upload file types into image and certificate categories; PLIST belongs to neither.
 */
package com.pelreren.jss.fileupload;

public enum FileTypeCategory {

    Image(FileType.ICO, FileType.PNG, FileType.JPG, FileType.JPEG, FileType.TIFF),
    Certificate(FileType.CER, FileType.DER, FileType.P12, FileType.PFX);

    /**
     * The constructor's varargs array, stored as passed.
     */
    private final FileType[] types;

    private FileTypeCategory(FileType... types) {
        this.types = types;
    }

}
