/*
 * Replacement for the part of the nohttp library this SDK calls (the library is not served by any registry): download
 * requests and a queue that runs them. It downloads for real with HttpURLConnection.
 */
package com.yolanda.nohttp;

import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

public class NoHttp {

    /**
     * @param isRange     resume a partly downloaded file (not supported: the file is always fetched whole)
     * @param isDeleteOld delete a file of the same name before downloading
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName,
                                                        boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, fileName, isDeleteOld);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }
}
