/*
 * Abstract base for multipart body parts, sharing the line ending, hyphen prefix and boundary text
 * that subclasses write.
 */
package com.cybetec.network.client.part;

import java.io.OutputStream;
import java.io.PrintWriter;

public abstract class Part {

    public static final String charset = "UTF-8";
    
    public static final String crlf = "\r\n";
    public static final String twoHyphens = "--";
    public static final String boundary = "*****";

    public abstract void write(OutputStream os, PrintWriter wr) throws Exception;

    /**
     * No-op by default; VideoPart overrides it to delete its temporary file.
     */
    public void destroy() {
    }
}
