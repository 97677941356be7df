/*
 * Downloads one URL into a directory, either as a single file or by unpacking a ZIP stream entry
 * by entry, with ETag-conditional requests and progress callbacks. Callers set url, path and
 * optionally fileName, etag and a listener, then call a public download method. The private
 * download(boolean) connects, branches on the status code and fills a DownloadResult. Streams are
 * held in fields so download can close whatever the copy helpers left open.
 */
package com.cybetec.network.download;

import com.cybetec.model.FileUrl;
import com.cybetec.network.client.HttpClient;
import com.cybetec.network.request.RequestGet;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HttpDownloadClient extends HttpClient {

    private String url;
    private String fileName;
    private String etag;
    private int fullSize;
    private BufferedOutputStream bos;
    private FileOutputStream out;
    private InputStream is;
    private String path;
    private File currentFile;
    private DownloadProgressListener progressListener;
    private final byte[] buffer = new byte[8192];
    private boolean isCanceled;

    public HttpDownloadClient() {
    }

    public void setProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
    }

    /**
     * If you use ZIP file then it would be unzipped.
     * In other cases we will use this name of file.
     */
    public void setFileName(String name) {
        fileName = name;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrl(FileUrl url) {
        this.url = url.url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Archive mode follows the URL's extension: "a/book.epub" or "x.ZIP" give true, and any other
     * extension or none gives false.
     */
    public DownloadResult download() {
        boolean isArchive = false;
        int p = url.lastIndexOf(".");
        String ext = null;
        if (p > 0) {
            ext = url.substring(p + 1);
        }

        if ("zip".equalsIgnoreCase(ext) || "epub".equalsIgnoreCase(ext)) {
            isArchive = true;
        }

        return download(isArchive);
    }

    public DownloadResult downloadArchive() {
        return download(true);
    }

    public DownloadResult downloadFile() {
        return download(false);
    }

    private DownloadResult download(boolean isArchive) {
        LogSystem.d(LogSystem.Tag.DOWNLOAD, "Download " + url);

        DownloadResult result = new DownloadResult();
        currentFile = null;
        // 0 is reported at the start and 100 at the end whatever the outcome, unless the client
        // was destroyed.
        onProgressChanged(0);

        try {
            RequestGet request = new RequestGet(url);
            HttpURLConnection conn = execute(request);

            // If-None-Match must be set before connect. A 304 answer then becomes success with
            // changed false and no file.
            if (etag != null) {
                conn.setRequestProperty("If-None-Match", etag);
            }

            conn.connect();

            int responseCode = conn.getResponseCode();

            if (responseCode == 304) {
                // content not changed
                result.success = true;
                result.changed = false;
                LogSystem.d(LogSystem.Tag.DOWNLOAD, url + " is UP-TO-DATE");
            } else if (responseCode == 200) {
                fullSize = conn.getContentLength();
                result.fileSize = fullSize;

                InputStream is = conn.getInputStream();
                // The new ETag is returned so the caller can pass it to setEtag next time.
                result.etag = conn.getHeaderField("ETag");

                if (isArchive) {
                    ZipInputStream zipIs = new ZipInputStream(is);
                    result.file = downloadArchive(zipIs);
                } else {
                    result.file = downloadFile(is);
                }

                result.success = true;
                result.changed = true;
            } else {
                // Other statuses fail with the code in both fields, e.g. errorCode 404 and error
                // "404".
                result.success = false;
                result.errorCode = responseCode;
                result.error = String.valueOf(responseCode);
                if (result.file != null) {
                    LogSystem.e(LogSystem.Tag.DOWNLOAD, "Failed to download (" + responseCode + ") " + result.file.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions give errorCode -1 and the exception message, and the partly written
            // current file is deleted.
            result.success = false;
            result.error = e.getMessage();
            result.errorCode = -1;
            if (currentFile != null) {
                currentFile.delete();
                LogSystem.e(LogSystem.Tag.DOWNLOAD, "Failed to download " + currentFile.getName());
            }
        }

        // close stream
        Utils.closeStream(bos);
        Utils.closeStream(out);
        Utils.closeStream(is);

        onProgressChanged(100);

        return result;
    }

    /**
     * Returns the last regular file written, or null for an archive holding only directories.
     * Cancellation is checked only between entries.
     */
    private File downloadArchive(ZipInputStream is) throws Exception {
        File file = null;
        this.is = is;
        ZipEntry entry = null;
        long progress = 0;

        while ((!isCanceled) && ((entry = is.getNextEntry()) != null)) {
            String entryName = entry.getName();
            if (entry.isDirectory()) {
                // Each entry is checked before anything is created, so an entry resolving outside
                // path throws and the whole download fails.
                ensureInsideDirectory(path, entryName);
                createDirectory(path, entryName);
                continue;
            } else {
                // A trailing hyphen is dropped, so "page1.html-" is written as "page1.html".
                if (entryName.endsWith("-")) {
                    entryName = entryName.substring(0, entryName.length() - 1);
                }
                ensureInsideDirectory(path, entryName);
                file = createFile(path, entryName);
                currentFile = file;
                Utils.closeStream(bos);
                Utils.closeStream(out);
                out = new FileOutputStream(file);
                bos = new BufferedOutputStream(out, buffer.length);
            }

            long extraSize = entry.getExtra() == null ? 0 : entry.getExtra().length;
            long headerSize = 30 + extraSize + entry.getName().length() + 6;
            // Converts decompressed bytes to roughly compressed bytes, since fullSize is the
            // archive's own length. An entry of 1000 bytes compressed to 500 gives a ratio near
            // 0.5, so reading 200 bytes adds about 100.
            float ratio = (float) entry.getCompressedSize() / (entry.getSize() - headerSize);

            for (int c = 0; (c = is.read(buffer)) != -1;) {
                bos.write(buffer, 0, c);
                bos.flush();
                progress += (long) (((float) c) * ratio);
                int p = fullSize == 0 ? 0 : (int) (100 * progress / fullSize);
                onProgressChanged(p);
            }

            is.closeEntry();

            LogSystem.d(LogSystem.Tag.DOWNLOAD, "Archive " + entryName + " is downloaded");
        }

        return file;
    }

    /**
     * The output name is fileName plus the URL's lowercased extension when fileName is set,
     * otherwise the URL's last path segment.
     */
    private File downloadFile(InputStream is) throws Exception {
        File file = null;
        this.is = is;

        if (fileName != null) {
            int p = url.lastIndexOf('.');
            String ext = url.substring(p);
            int t = ext.indexOf('/');
            if(t != -1){
                ext = ext.substring(0, t);
            }
            
            file = createFile(path, fileName + ext.toLowerCase());
        } else {
            file = createFile(path, url.substring(url.lastIndexOf('/') + 1));
        }

        currentFile = file;
        out = new FileOutputStream(file);
        bos = new BufferedOutputStream(out, buffer.length);

        long progress = 0;
        for (int c = 0; (c = is.read(buffer)) != -1;) {
            bos.write(buffer, 0, c);
            bos.flush();
            progress += c;
            // With fullSize 20000, 5000 bytes read gives 25; a fullSize of 0 keeps it at 0.
            int p = fullSize == 0 ? 0 : (int) (100 * progress / fullSize);
            onProgressChanged(p);
        }

        LogSystem.d(LogSystem.Tag.DOWNLOAD, "File " + file.getName() + " is downloaded");

        return file;
    }

    /**
     * Sets the cancel flag after base cleanup, which ends the archive loop at the next entry and
     * mutes progress.
     */
    @Override
    public void destroy() {
        super.destroy();
        isCanceled = true;
    }

    private void onProgressChanged(int p) {
        if (!isCanceled && progressListener != null) {
            progressListener.onProgress(p);
        }
    }

    /**
     * mkdirs also creates the leaf as a directory; deleting it, or an older file, right away lets
     * createNewFile leave a fresh empty file.
     */
    private static File createFile(String filePath, String fileName) throws Exception {
        File file = new File(filePath, fileName);
        file.mkdirs();
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    /**
     * With path "/data/books", "ch1/a.html" passes, while "../other/a.html" resolves to
     * "/data/other/a.html", lacks the "/data/books/" prefix and throws.
     */
    private static void ensureInsideDirectory(String filePath, String entryName) throws IOException {
        String basePath = new File(filePath, ".").getCanonicalPath();
        String targetPath = new File(filePath, entryName).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/books2" from matching.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
    }

    private static File createDirectory(String filePath, String fileName) throws Exception {
        File file = new File(filePath, fileName);
        file.mkdirs();
        return file;
    }

}
