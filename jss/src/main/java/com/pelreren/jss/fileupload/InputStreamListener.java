/*
 * Callbacks for input stream progress: start, bytes read, error and completion.
 */
package com.pelreren.jss.fileupload;

public interface InputStreamListener {

    public void start();

    public void bytesRead(int read);

    public void error(String message);

    public void done();

}
