/* Stand-in for the native video trimmer (net.video.trimmer.natives.VideoTrimmer); its native library is not in this build. */
package net.video.trimmer.natives;

/**
 * Cuts a video file to a time span. Without the native trimmer nothing is written and every trim
 * fails.
 */
public class VideoTrimmer {
    /** Trimming failed. */
    private static final int FAILED = -1;

    /** Returns 0 when the part of inPath from start, at most length long, was written to outPath. */
    public int trim_(String inPath, String outPath, int start, int length) {
        // None of the arguments is read, so every call gets -1.
        return FAILED;
    }
}
