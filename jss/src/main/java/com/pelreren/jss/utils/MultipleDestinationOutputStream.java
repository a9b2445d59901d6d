/*
 * Fans each write, flush and close out to a list of OutputStreams, in the order they were added.
 * Each operation is tried on every stream even when one fails. Only the last IOException seen is
 * rethrown after the loop, so earlier failures are lost. Streams can be passed to the constructor
 * or added later with add.
 */
package com.pelreren.jss.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultipleDestinationOutputStream extends OutputStream
    {

    private List<OutputStream> outputStreams = new ArrayList<OutputStream>();

    public MultipleDestinationOutputStream()
        {

        }

    public MultipleDestinationOutputStream(OutputStream ... os)
        {
        this();
        Collections.addAll(this.outputStreams, os);
        }

    public void add(OutputStream os)
        {
        this.outputStreams.add(os);
        }

    /**
     * Every stream is tried before throwing, so one failing destination does not keep the byte
     * from the rest. With no streams added, the write does nothing.
     */
    public void write(int b) throws IOException
        {
        IOException e = null;
        for(OutputStream os : this.outputStreams)
            {
            try
                {
                os.write(b);
                }
            catch(IOException ex)
                {
                e = ex;
                }
            }

        if(e != null)
            throw e;
        }

    /**
     * Closing continues past failures so that every destination gets a close attempt.
     */
    public void close() throws IOException
        {
        IOException e = null;
        for(OutputStream os : this.outputStreams)
            {
            try
                {
                os.close();
                }
            catch(IOException ex)
                {
                e = ex;
                }
            }

        if(e != null)
            throw e;
        }

    public void flush() throws IOException
        {
        IOException e = null;
        for(OutputStream os : this.outputStreams)
            {
            try
                {
                os.flush();
                }
            catch(IOException ex)
                {
                e = ex;
                }
            }

        if(e != null)
            throw e;
        }
    }
