/*
 * Abstract base for downloadable-file errors, offering no-arg, message and cause constructors that
 * pass straight to JSSException; each concrete subclass sets its own title.
 */
package com.pelreren.jss.exceptions.downloadablefiles;

import com.pelreren.jss.exceptions.JSSException;

public abstract class DownloadableFileException extends JSSException {

    private static final long serialVersionUID = 1L;

    public DownloadableFileException() {
        super();
    }

    public DownloadableFileException(String message) {
        super(message);
    }

    public DownloadableFileException(Throwable cause) {
        super(cause);
    }

}
