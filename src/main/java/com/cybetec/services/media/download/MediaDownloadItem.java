/*
 * Holds one media download entry: the data record's id, the tag whose value gives the download
 * URL, the stored byte size and the local file once it is present. It turns itself into a
 * '~'-separated token for saving and can be rebuilt from that token.
 */
package com.cybetec.services.media.download;

import com.cybetec.cart.CacheDataItem;
import com.cybetec.model.data.Data;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.io.File;

public class MediaDownloadItem extends CacheDataItem {
    public int tagId;
    public int fileSize;
    public File file;

    /**
     * Reads a token written by toToken: id, tagId, fileSize, then an optional file path. It needs
     * at least three parts, and a number that can't be parsed becomes 0. If the saved file no
     * longer exists, file stays null, so the item counts as not downloaded and checkDatas will
     * fetch it again.
     */
    MediaDownloadItem(String str) {
        String[] parts = str.split("~");
        dataBaseId = parts[0];
        tagId = ParseUtils.parseInteger(parts[1], 0);
        fileSize = ParseUtils.parseInteger(parts[2], 0);
        if (parts.length > 3) {
            file = new File(parts[3]);
            if (!file.exists()) {
                file = null;
            }
        }
    }

    MediaDownloadItem(Data data, int tagId) {
        this.tagId = tagId;
        setData(data);
    }

    @Override
    public String toToken() {
        StringBuilder sb = new StringBuilder();
        sb.append(dataBaseId).append("~")
                .append(tagId).append("~")
                .append(fileSize);
        if (file != null) {
            sb.append("~").append(file.getPath());
        }
        return sb.toString();
    }

    @Override
    public String getId() {
        return dataId;
    }

    public boolean isDownloaded() {
        return file != null;
    }

    /**
     * Returns the data's value for tagId, or null when no data is attached.
     */
    public String getUrl() {
        if (data != null) {
            return data.getTagValue(tagId);
        }
        return null;
    }

    String formatFileSize() {
        return Utils.formatSizeInBytes(fileSize);
    }
}
