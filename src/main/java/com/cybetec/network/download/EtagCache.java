/*
 * Keeps a key-to-ETag map persisted with Java serialization. The constructor loads the map from
 * the file if it exists, and every put rewrites the whole file so the stored copy follows memory.
 */
package com.cybetec.network.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class EtagCache {

    private Map<String, String> mItems = new LinkedHashMap<String, String>();
    private File mSerFile;

    public EtagCache(File p_serFile) {
        mSerFile = p_serFile;
        // If the file is missing or can't be read or cast, the map stays empty and the error is
        // only printed.
        if (mSerFile.exists()) {
            try {
                FileInputStream fin = new FileInputStream(mSerFile);
                ObjectInputStream ois = new ObjectInputStream(fin);
                mItems = (Map<String, String>) ois.readObject();
                ois.close();
                fin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getEtagInfo(String key) {
        return mItems.get(key);
    }

    /**
     * The entry stays in memory even when writing the file fails.
     */
    public void putEtagInfo(String key, String value) {
        mItems.put(key, value);
        try {
            if (!mSerFile.exists()) {
                mSerFile.getParentFile().mkdirs();
                mSerFile.createNewFile();
            }
            FileOutputStream fout = new FileOutputStream(mSerFile);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(mItems);
            oos.close();
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return mItems.toString();
    }

}
