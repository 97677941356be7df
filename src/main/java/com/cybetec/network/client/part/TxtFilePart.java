package com.cybetec.network.client.part;

/**
 * Sends raw bytes as a ".txt" file with a text content type.
 */
public class TxtFilePart extends BytePart {
    public TxtFilePart(byte[] bytes, String name) {
        super(bytes, name);
    }

    @Override
    String getFileName() {
        return name + ".txt";
    }

    @Override
    String getContentType() {
        return "text/*";
    }
}
