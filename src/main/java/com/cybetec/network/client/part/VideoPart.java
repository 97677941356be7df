/*
 * Builds a multipart part from a video trimmed to maxDuration. create writes the trimmed clip to a
 * fixed temporary file, reads it into memory and keeps the file, so destroy can delete it once the
 * part is done.
 */
package com.cybetec.network.client.part;

import android.os.Environment;

import com.cybetec.util.LogSystem;

import java.io.File;

import net.video.trimmer.natives.VideoTrimmer;

import org.apache.commons.io.FileUtils;

public class VideoPart extends BytePart {

    public VideoPart(byte[] bytes, String name) {
        super(bytes, name);
    }

    @Override
    String getFileName() {
        return name + ".mp4";
    }

    @Override
    public void destroy() {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns null if the trimmer reports a nonzero result, or if any step throws or runs out of
     * memory.
     */
    public static VideoPart create(String path, String name, int maxDuration) {
        VideoPart part = null;
        try {
            File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/", "trim_video.mp4");
            // mkdirs also creates the leaf name as a directory; deleting it, or an older file,
            // right after lets createNewFile make a plain empty file.
            temp.mkdirs();
            if (temp.exists()) {
                temp.delete();
            }
            temp.createNewFile();

            // Only a zero return from trim_ counts as success.
            if (new VideoTrimmer().trim_(path, temp.toString(), 0, maxDuration) == 0) {
                byte[] bytes = FileUtils.readFileToByteArray(temp);
                part = new VideoPart(bytes, name);
                part.file = temp;
            }
        } catch (Exception e) {
            LogSystem.e("VideoPart: can't create video preview");
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            LogSystem.e("VideoPart: can't create video preview");
            e.printStackTrace();
        }
        return part;
    }

    @Override
    String getContentType() {
        return "video/*";
    }

    private File file;
}
