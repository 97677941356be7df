/*
 * Writes one text field of a multipart body: the boundary line, headers naming the field and its
 * charset, a blank line, then the value, all through the writer.
 */
package com.cybetec.network.client.part;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A plain form field of the multipart body: a name and its text value.
 */
public class FormPart extends Part {

    private final String mName;
    private final String mValue;

    public FormPart(String name, String value) {
        mName = name;
        mValue = value;
    }

    /**
     * Each part opens with CRLF and the boundary line, so the closing "CRLF--boundary--" that
     * HttpClient writes ends the last part's content exactly.
     */
    @Override
    public void write(OutputStream os, PrintWriter wr) {
        wr.append(crlf).append(twoHyphens).append(boundary).append(crlf);
        wr.append("Content-Disposition: form-data; name=\"").append(mName).append("\"").append(crlf);
        wr.append("Content-Type: text/plain; charset=").append(charset).append(crlf);
        wr.append(crlf).append(mValue);
        // The flush writes the part out before the next part or the closing boundary follows.
        wr.flush();
    }
}
