/*
 * Replacement for nohttp's download request (the library is not served by any registry): where to fetch a file from
 * and where to save it.
 */
package com.yolanda.nohttp.download;

import java.io.File;

public class DownloadRequest {
    final String url;
    final File file;
    final boolean isDeleteOld;
    volatile boolean canceled;

    public DownloadRequest(String url, String fileFolder, String fileName, boolean isDeleteOld) {
        this.url = url;
        this.file = new File(fileFolder, fileName);
        this.isDeleteOld = isDeleteOld;
    }

    /** Stops the download; the listener then gets onCancel. */
    public void cancel() {
        canceled = true;
    }
}
