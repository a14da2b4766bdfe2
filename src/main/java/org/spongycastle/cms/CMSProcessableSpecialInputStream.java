/*
 * Wraps a shared stream as CMS content that can be read more than once: each access opens a new
 * stream over the whole data (start 0, end -1 meaning to the end), so one read never uses up
 * another's position.
 */
package org.spongycastle.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.SharedInputStream;

import org.spongycastle.util.io.Streams;

/**
 * a holding class for a shared input stream of data to be processed.
 */
public class CMSProcessableSpecialInputStream
    implements CMSProcessable, CMSReadable
{
    private SharedInputStream    input;

    public CMSProcessableSpecialInputStream(SharedInputStream input)
    {
    	this.input = input;
    }

    public InputStream getInputStream()
    {
    	return input.newStream(0, -1);
    }

    public void write(OutputStream zOut)
    	throws IOException, CMSException
    {
    	InputStream in = input.newStream(0, -1);
    	try {
    		// The stream is closed in finally, so a failed copy does not leave it open.
    		Streams.pipeAll(in, zOut);
    	} finally {
    		in.close();
    	}
    }


    public Object getContent()
    {
    	// Each call returns a new stream that the caller must close.
    	return getInputStream();
    }
}
