/*
 * Keeps the missing id only for the title, so id 7 gives "File for id 7 not found"; the message
 * stays unset.
 */
package com.pelreren.jss.exceptions.downloadablefiles;

public class InvalidFileID extends DownloadableFileException {

    private static final long serialVersionUID = 1L;

    private int id;

    public InvalidFileID(int id) {
        this.id = id;
    }

    @Override
    public String getLocalizedTitle() {
        return "File for id " + id + " not found";
    }

}
