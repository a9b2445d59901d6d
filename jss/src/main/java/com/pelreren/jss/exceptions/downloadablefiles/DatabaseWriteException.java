/*
 * Downloadable-file failure that wraps a cause under a fixed title about writing a file to the
 * database.
 */
package com.pelreren.jss.exceptions.downloadablefiles;

public class DatabaseWriteException extends DownloadableFileException {

    private static final long serialVersionUID = 1L;

    public DatabaseWriteException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getLocalizedTitle() {
        return "Unable to write file to the database";
    }

}
