/*
 * Callbacks for output stream progress, with the same four events as InputStreamListener.
 */
package com.pelreren.jss.fileupload;

public interface OutputStreamListener {

    public void start();

    public void bytesRead(int bytes);

    public void error(String message);

    public void done();

}
