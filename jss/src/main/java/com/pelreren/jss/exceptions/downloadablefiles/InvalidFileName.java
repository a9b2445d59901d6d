/*
 * Keeps the name that was not found only for the title; a null name prints as "null" through
 * string concatenation.
 */
package com.pelreren.jss.exceptions.downloadablefiles;

public class InvalidFileName extends DownloadableFileException {

    private static final long serialVersionUID = 1L;

    private String name;

    public InvalidFileName(String name) {
        this.name = name;
    }

    @Override
    public String getLocalizedTitle() {
        return "A file with the name " + name + " could not be found.";
    }

}
