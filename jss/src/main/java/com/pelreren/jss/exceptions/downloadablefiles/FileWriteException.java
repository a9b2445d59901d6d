/*
 * Wraps the cause of a failed file write under a fixed title, leaving the extended message empty.
 */
package com.pelreren.jss.exceptions.downloadablefiles;

public class FileWriteException extends DownloadableFileException {

    private static final long serialVersionUID = 1L;

    public FileWriteException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getLocalizedTitle() {
        return "Unable to write data to file";
    }

}
