/*
 * Downloadable-file failure that wraps a cause under a fixed title about reading a file from the
 * database.
 */
package com.pelreren.jss.exceptions.downloadablefiles;

public class DatabaseReadException extends DownloadableFileException {

    private static final long serialVersionUID = 1L;

    public DatabaseReadException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getLocalizedTitle() {
        return "Unable to read file from the database";
    }

}
