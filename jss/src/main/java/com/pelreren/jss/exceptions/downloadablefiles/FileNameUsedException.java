/*
 * Relies on the implicit no-arg superclass constructor, so the name appears only in the title, not
 * in the message or the status.
 */
package com.pelreren.jss.exceptions.downloadablefiles;

public class FileNameUsedException extends DownloadableFileException {

    private static final long serialVersionUID = 1L;

    private String name;

    public FileNameUsedException(String name) {
        this.name = name;
    }

    @Override
    public String getLocalizedTitle() {
        return "A file with the name " + name + " already exists.";
    }

}
