/*
 * Writes one file field of a multipart body: header lines go through the PrintWriter, then the raw
 * bytes go straight to the OutputStream beneath it. Subclasses give the file name and content
 * type; name is the form field the bytes belong to.
 */
package com.cybetec.network.client.part;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A file of the multipart body: raw bytes sent under a field name, with the file name and content
 * type that each subclass gives.
 */
public abstract class BytePart extends Part {

    protected final String name;
    private final byte[] mBytes;

    public BytePart(byte[] bytes, String name) {
        mBytes = bytes;
        this.name = name;
    }

    abstract String getFileName();

    abstract String getContentType();

    /**
     * Headers go through the writer, which is flushed before the bytes go straight to the stream.
     * Like FormPart, the part opens with CRLF and the boundary line.
     */
    @Override
    public void write(OutputStream os, PrintWriter wr) throws Exception {
        wr.append(crlf).append(twoHyphens).append(boundary).append(crlf);
        wr.append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"; filename=\"").append(getFileName()).append("\"").append(crlf);
        wr.append("Content-Type: ").append(getContentType()).append(crlf);
        wr.append("Content-Transfer-Encoding: binary").append(crlf);
        // The blank line ends the headers. Flushing before writing the bytes stops text still
        // buffered in the writer from arriving after them.
        wr.append(crlf).flush();
        os.write(mBytes);
        os.flush();
    }
}
