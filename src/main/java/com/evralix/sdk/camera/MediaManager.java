/*
 * Talks to a camera over two TCP connections to list its stored photos and videos and to download
 * one file or thumbnail. JSON requests go out on the control socket, and its replies are routed by
 * one-shot flags and the current DownloadFileType. The raw file bytes arrive on the data socket
 * and are appended to a DownloadBuffer. Listing runs in a chain: the socket opens, a session
 * starts, the photo list is fetched and then the video list, and the completion callback fires
 * after the video list is merged. Downloading runs in a chain too: the data socket opens, a
 * connect request is sent, the file is requested, and the transfer completes once the size reply
 * and enough data bytes have both arrived.
 */
package com.evralix.sdk.camera;

import android.os.Handler;
import android.os.Message;

import com.evralix.camera.SettingsDefinitions;
import com.evralix.common.error.GDUError;
import com.evralix.config.GduConfig;
import com.evralix.gdusocket.TCPManager;
import com.evralix.gdusocketmodel.MediaTCPBean;
import com.evralix.media.MediaFile;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.util.logs.RonLog;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaManager
{
    private TCPManager controlSocket;
    private TCPManager dataSocket;
    /**
     * Holds one control-socket reply. A new reply replaces it, and list chunks are appended to it
     * until the JSON is whole.
     */
    private StringBuilder responseBuffer;
    private DownloadFileType currentFileType;
    /**
     * Not UNKNOWN while a control reply is still being assembled, so the next chunk is appended
     * instead of starting a new buffer.
     */
    private DownloadFileType pendingFileType;
    private MediaFile currentFile;
    private DownloadBuffer downloadBuffer;
    private CommonCallbacks.CompletionCallback completionCallback;
    private CommonCallbacks.CompletionCallback downloadCallback;
    private String fileDirectory;
    private String fileName;
    /**
     * Bytes received on the data socket for the current fetch, compared against totalSize. Both
     * are reset to 0 at the start of each fetch.
     */
    private long receivedSize;
    private long totalSize;
    /**
     * Set by the first data chunk and cleared on completion. While it is true, fetchSnapShot
     * answers FAILED and fetchFileData returns at once.
     */
    private boolean downloading;
    /**
     * One-shot flags: the next control reply is taken as the connect or session reply and the flag
     * is cleared.
     */
    private boolean connectRequested;
    private boolean sessionRequested;
    /**
     * Stay null until the matching list reply parses; allFiles is rebuilt from both lists after
     * the video list arrives.
     */
    private List<MediaFile> photoFiles;
    private List<MediaFile> videoFiles;
    private List<MediaFile> allFiles;
    private Handler messageHandler;
    private LocalFileScanner localFileScanner;

    /**
     * what codes for messageHandler; socket listeners post these so the follow-up steps run on the
     * handler's thread.
     */
    private final int messageSessionStarted = 0x01;
    private final int messageSessionFailed = 0x02;
    private final int messagePhotoListReady = 0x03;
    private final int messageVideoListReady = 0x04;
    private final int messageConnectReady = 5;
    private final int messageConnectFailed = 6;

    public MediaManager()
    {
        currentFileType = DownloadFileType.UNKNOWN;
        pendingFileType = DownloadFileType.UNKNOWN;

        initHandler();

        // Replies on this socket are JSON; the listener decides from flags and state which parser
        // gets them.
        controlSocket = new TCPManager(new TCPManager.OnTCPManagerListener()
        {
            @Override
            public void messageReceived(byte[] data, int length)
            {
                RonLog.LogD("test " + "messageReceived len " + new String(data, 0, length));

                // Session and connect flags are tested before the file type, so those replies are
                // never mistaken for a list or info reply.
                if (sessionRequested)
                {
                    responseBuffer = new StringBuilder();
                    responseBuffer.append(new String(data, 0, length));
                    sessionRequested = false;

                    handleSessionResponse();
                }
                else if (connectRequested)
                {
                    responseBuffer = new StringBuilder();
                    responseBuffer.append(new String(data, 0, length));
                    connectRequested = false;

                    handleConnectResponse();
                }
                else if (pendingFileType == DownloadFileType.UNKNOWN)
                {
                    responseBuffer = new StringBuilder();
                    responseBuffer.append(new String(data, 0, length));
                    pendingFileType = currentFileType;

                    processResponse();
                }
                else if (currentFileType == DownloadFileType.PHOTO_LIST || currentFileType == DownloadFileType.VIDEO_LIST)
                {
                    // File lists may arrive in several chunks; keep appending until complete
                    responseBuffer.append(new String(data, 0, length));
                    pendingFileType = currentFileType;

                    processResponse();
                }
            }
        });

        // Carries only the raw file bytes; nothing here is parsed.
        dataSocket = new TCPManager(new TCPManager.OnTCPManagerListener()
        {
            @Override
            public void messageReceived(byte[] data, int length)
            {
                downloading = true;
                downloadBuffer.append(data, 0, length);
                receivedSize += length;

                // Completion needs the size from the info reply. totalSize is reset to 0 before each
                // fetch, so no chunk completes before the size is known; the info parsers run the
                // same check, so the transfer completes whether the last chunk or the size comes
                // last. Until then downloading stays true and new fetches are refused.
                checkDownloadFinished();
                RonLog.LogD("test " + "messageReceived DataTCP len " + length + " AllLen " + totalSize + " CurrentLen " + receivedSize);
            }
        });
    }

    // Runs on the data thread after each chunk and on the control thread once the size is known.
    // Bytes past the size complete the transfer too, and the callback is told only once.
    private synchronized void checkDownloadFinished()
    {
        if (totalSize > 0 && receivedSize >= totalSize)
        {
            downloading = false;
            CommonCallbacks.CompletionCallback callback = downloadCallback;
            downloadCallback = null;
            if (callback != null)
            {
                callback.onResult(null);
            }
            RonLog.LogD("test " + "messageReceived Finished ");
        }
    }

    private void initHandler()
    {
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // constructor must run on a thread that has one, and every case below runs there.
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case messageSessionStarted:
                    {
                        onSessionStarted();
                    }
                    break;
                    case messagePhotoListReady:
                    {
                        // Chaining the video request from here keeps the two list requests in
                        // sequence on one control socket, so their replies cannot interleave.
                        sendVideoListRequest();
                    }
                    break;
                    case messageConnectReady:
                    {
                        dispatchSnapshotOrPhoto();
                    }
                    break;
                    case messageVideoListReady:
                    {
                    }
                    break;
                    case messageSessionFailed:
                    {
                        // A rejected session ends the listing and reports FAILED; no list request
                        // is sent.
                        if (completionCallback != null)
                        {
                            completionCallback.onResult(GDUError.FAILED);
                        }
                    }
                    break;
                    case messageConnectFailed:
                    {
                        if (downloadCallback != null)
                        {
                            downloadCallback.onResult(GDUError.FAILED);
                        }
                    }
                    break;
                }
            }
        };
    }

    private void onSessionStarted()
    {
        sendPhotoListRequest();
    }

    private void sendPhotoListRequest()
    {
        // Sends only while a listing is in progress; refreshFileListOfStorageLocation sets
        // PHOTO_LIST right after starting the session.
        if (currentFileType == DownloadFileType.PHOTO_LIST)
        {
            controlSocket.sendMessage("{ \"token\": 1, \"msg_id\": 1282, \"param\": \"/tmp/SD0/DCIM/Photo/ -D -S\" }");
        }
    }

    private void sendVideoListRequest()
    {
        // Set before sending so the reply is parsed as the video list, not the photo list.
        currentFileType = DownloadFileType.VIDEO_LIST;
        controlSocket.sendMessage("{ \"token\": 1, \"msg_id\": 1282, \"param\": \"/tmp/SD0/DCIM/Movie/ -D -S\" }");
    }

    private void handleConnectResponse()
    {
        String response = responseBuffer.toString();
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            // A reply without rval throws JSONException, which is only logged, so no handler
            // message is posted and no callback hears of it.
            int result = jsonObject.getInt("rval");
            if (result == 0)
            {
                messageHandler.sendEmptyMessage(messageConnectReady);
            }
            else
            {
                messageHandler.sendEmptyMessage(messageConnectFailed);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Chooses what to request now that the data socket is connected, from the type the fetch
     * method set: thumbnail types use requestThumbnail, full files use requestFileData.
     */
    private void dispatchSnapshotOrPhoto()
    {
        if (currentFileType == DownloadFileType.PHOTO_SNAPSHOT || currentFileType == DownloadFileType.VIDEO_SNAPSHOT)
        {
            requestThumbnail();
        }
        else if (currentFileType == DownloadFileType.PHOTO || currentFileType == DownloadFileType.VIDEO)
        {
            requestFileData();
        }
    }

    private void handleSessionResponse()
    {
        String response = responseBuffer.toString();
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            int result = jsonObject.getInt("rval");
            if (result == 0)
            {
                messageHandler.sendEmptyMessage(messageSessionStarted);
            }
            else
            {
                messageHandler.sendEmptyMessage(messageSessionFailed);
            }
            RonLog.LogD("test " + "StartSession ", response);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void processResponse()
    {
        // An incomplete reply leaves all state alone, and the next chunk extends the buffer;
        // example: a photo list split into two chunks is parsed only after the second.
        if (isResponseComplete())
        {
            if (currentFileType == DownloadFileType.PHOTO_LIST)
            {
                parsePhotoList();
            }
            else if (currentFileType == DownloadFileType.VIDEO_LIST)
            {
                parseVideoList();
            }
            else if (currentFileType == DownloadFileType.PHOTO_SNAPSHOT || currentFileType == DownloadFileType.VIDEO_SNAPSHOT)
            {
                parseSnapshotInfo();
            }
            else if (currentFileType == DownloadFileType.VIDEO)
            {
                parseVideoInfo();
            }
            else if (currentFileType == DownloadFileType.PHOTO)
            {
                parsePhotoInfo();
            }

            // Resetting both types after any complete reply means the next control chunk starts a
            // fresh buffer, and a stray reply is not parsed under the old type.
            currentFileType = DownloadFileType.UNKNOWN;
            pendingFileType = DownloadFileType.UNKNOWN;
        }
    }

    private void parseSnapshotInfo()
    {
        String response = responseBuffer.toString();
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            int result = jsonObject.getInt("rval");
            // An error reply carries no size, so the size is read only on success.
            if (result == 0)
            {
                // The data socket may already have delivered every byte before this reply, so the
                // check runs here as well as after each chunk.
                totalSize = jsonObject.getLong("size");
                checkDownloadFinished();
            }
            else if (downloadCallback != null)
            {
                downloadCallback.onResult(GDUError.FAILED);
            }
            RonLog.LogD("test " + "StartSession ", response);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void parseVideoInfo()
    {
        String response = responseBuffer.toString();
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            int result = jsonObject.getInt("rval");
            // An error reply carries no size, so the size is read only on success.
            if (result == 0)
            {
                totalSize = jsonObject.getLong("size");
                checkDownloadFinished();
            }
            else if (downloadCallback != null)
            {
                downloadCallback.onResult(GDUError.FAILED);
            }
            RonLog.LogD("test " + "StartSession ", response);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void parsePhotoInfo()
    {
        String response = responseBuffer.toString();
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            int result = jsonObject.getInt("rval");
            // An error reply carries no size, so the size is read only on success.
            if (result == 0)
            {
                totalSize = jsonObject.getLong("size");
                checkDownloadFinished();
            }
            else if (downloadCallback != null)
            {
                // The rval error reaches the download callback directly on the control listener's
                // thread, not through the handler.
                downloadCallback.onResult(GDUError.FAILED);
            }
            RonLog.LogD("test " + "StartSession ", response);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void parsePhotoList()
    {
        String response = responseBuffer.toString();
        Gson gson = new Gson();
        RonLog.LogD("test " + "message Photo Json " + response);
        MediaTCPBean tcpBean = gson.fromJson(response, MediaTCPBean.class);
        photoFiles = toMediaFiles(tcpBean);
        // Cleared before the handler chains the video request; processResponse also clears it
        // after this returns.
        pendingFileType = DownloadFileType.UNKNOWN;
        messageHandler.sendEmptyMessage(messagePhotoListReady);
    }

    /**
     * Turns a listing reply into MediaFile objects carrying only a size. Returns null when the
     * bean is null, rval is not 0 or there is no listing, and an empty list when the listing is
     * empty.
     */
    private List<MediaFile> toMediaFiles(MediaTCPBean tcpBean)
    {
        List<MediaFile> result = null;
        if (tcpBean != null && tcpBean.getRval() == 0)
        {
            List<Map<String, String>> listingItems = tcpBean.getListing();
            if (listingItems != null)
            {
                result = new ArrayList<MediaFile>();
                for (Map<String, String> item : listingItems)
                {
                    MediaFile file = new MediaFile();
                    // Each map becomes one MediaFile even if no entry yields a size. A later
                    // parsable entry overwrites an earlier size.
                    for (String key : item.keySet())
                    {
                        String value = item.get(key);
                        if (value == null)
                        {
                            continue;
                        }
                        // The pipe is escaped because split takes a regex. Example: "12345 x|y"
                        // gives sizePart "12345 x", the text before the space is "12345", and the
                        // size is 12345.
                        String[] parts = value.split("\\|");
                        if (parts.length < 2)
                        {
                            continue;
                        }
                        String sizePart = parts[0];
                        String typePart = parts[1];
                        int spaceIndex = sizePart.indexOf(" ");
                        // A value with no space in its first part is skipped, so its size is not
                        // read.
                        if (spaceIndex < 0)
                        {
                            continue;
                        }
                        sizePart = sizePart.substring(0, spaceIndex);
                        try
                        {
                            long size = Long.parseLong(sizePart.trim());
                            file.setFileSize(size);
                        }
                        catch (NumberFormatException e)
                        {
                            // An unparsable size is logged and skipped; the file keeps any size
                            // set by an earlier entry.
                            e.printStackTrace();
                        }
                    }
                    result.add(file);
                }
            }
        }
        return result;
    }

    private void parseVideoList()
    {
        String response = responseBuffer.toString();
        Gson gson = new Gson();
        MediaTCPBean tcpBean = gson.fromJson(response, MediaTCPBean.class);
        videoFiles = toMediaFiles(tcpBean);
        // Photos come first, then videos; a list that failed to parse (null) adds nothing.
        mergeFileLists();
        if (completionCallback != null)
        {
            // A null result means success to the caller; the merged list is then available from
            // getSDCardFileListSnapshot.
            completionCallback.onResult(null);
        }
        RonLog.LogD("test " + "message Video Json " + response);
    }

    private void mergeFileLists()
    {
        allFiles = new ArrayList<MediaFile>();
        if (photoFiles != null)
        {
            allFiles.addAll(photoFiles);
        }
        if (videoFiles != null)
        {
            allFiles.addAll(videoFiles);
        }
    }

    // A response is complete once the buffer ends with '}' and parses as JSON
    private boolean isResponseComplete()
    {
        // Example: the chunk "{\"rval\":0,\"listing\":[" fails the last-character test. Once a
        // chunk ending in "]}" is appended, the parse succeeds and the response counts as
        // complete.
        String partialResponse = responseBuffer.toString();
        if (partialResponse.isEmpty())
        {
            return false;
        }
        String lastChar = partialResponse.substring(partialResponse.length() - 1);
        if (!lastChar.equals("}"))
        {
            return false;
        }
        try
        {
            // The trailing-brace test alone is not enough, because a chunk can end with the close
            // of a nested object while the outer object is still open.
            new JSONObject(partialResponse);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void sendConnectRequest()
    {
        if (controlSocket != null)
        {
            // Set before sending so the reply goes to handleConnectResponse. If the socket is null
            // the flag stays false and nothing is sent.
            connectRequested = true;
            controlSocket.sendMessage("{ \"token\": 1, \"msg_id\": 261, \"type\": \"TCP\", \"param\": \"203.0.113.67\" }");
        }
    }

    private void requestThumbnail()
    {
        if (controlSocket != null)
        {
            // The buffer is created before the request so data-socket chunks have somewhere to go.
            // Each new request replaces the previous buffer.
            downloadBuffer = new DownloadBuffer(fileDirectory, fileName);
            // The path is always built under the Photo directory from fileName, whatever the
            // snapshot type.
            String command = "{ \"token\": 1, \"msg_id\": 1025, \"param\": \"/tmp/SD0/DCIM/" + "Photo" + "/" + fileName
                    + "\",  \"type\": \"" + "thumb" + "\"}";
            controlSocket.sendMessage(command);
        }
    }

    private void requestFileData()
    {
        // Unlike requestThumbnail this does not test controlSocket for null.
        downloadBuffer = new DownloadBuffer(fileDirectory, fileName);
        String command = "{ \"token\": 1, \"msg_id\": 1285, \"param\": \"/tmp/SD0/DCIM/" + "Photo" + "/" + fileName + "\"}";
        controlSocket.sendMessage(command);
    }

    /**
     * Always answers UNKNOWN; no state is tracked for the list.
     */
    public FileListState getSDCardFileListState()
    {
        return FileListState.UNKNOWN;
    }

    /**
     * null until a full listing has completed; after that it is the list last built by
     * mergeFileLists.
     */
    public List<MediaFile> getSDCardFileListSnapshot()
    {
        return allFiles;
    }

    public FileListState getInternalStorageFileListState()
    {
        return FileListState.UNKNOWN;
    }

    public List<MediaFile> getInternalStorageFileListSnapshot()
    {
        return null;
    }

    /**
     * Creates both cache directories if missing, then lists their files, images first and then
     * videos. Each MediaFile carries only the length of its file.
     */
    public List<MediaFile> getLocalStorageFileListSnapshot()
    {
        File imgPath = new File(GduConfig.BaseDirectory + "/" + GduConfig.ImageTempFileName);
        if (!imgPath.exists())
        {
            imgPath.mkdirs();
        }
        File videoPath = new File(GduConfig.BaseDirectory + "/" + GduConfig.VideoLocalCache);
        if (!videoPath.exists())
        {
            videoPath.mkdirs();
        }

        // The scanner is made on first use and reused for later calls.
        if (localFileScanner == null)
        {
            localFileScanner = new LocalFileScanner();
        }

        List<MediaFile> files = new ArrayList<MediaFile>();
        File imgDirectory = new File(GduConfig.BaseDirectory + "/" + GduConfig.ImageTempFileName);
        File[] tempImageFiles = localFileScanner.scanImages(imgDirectory);
        for (int i = 0; i < tempImageFiles.length; i++)
        {
            MediaFile media = new MediaFile();
            media.setFileSize(tempImageFiles[i].length());
            files.add(media);
        }

        File videoDirectory = new File(GduConfig.BaseDirectory + "/" + GduConfig.VideoLocalCache);
        File[] cachedVideoFiles = localFileScanner.scanVideos(videoDirectory);
        for (int i = 0; i < cachedVideoFiles.length; i++)
        {
            MediaFile media = new MediaFile();
            media.setFileSize(cachedVideoFiles[i].length());
            files.add(media);
        }
        return files;
    }

    public void startSession()
    {
        // Set before sending so the first control reply after this is routed to
        // handleSessionResponse.
        sessionRequested = true;
        if (controlSocket != null)
        {
            controlSocket.sendMessage("{ \"token\": 0, \"msg_id\": 257 }");
        }
    }

    public void refreshFileListOfStorageLocation(SettingsDefinitions.StorageLocation location, CommonCallbacks.CompletionCallback callback)
    {
        completionCallback = callback;
        // Only the SD card is listed; for other locations the callback is stored but never called.
        if (location == SettingsDefinitions.StorageLocation.SDCARD)
        {
            controlSocket.createSocket(GduConfig.DRONE_WIFI_IP, GduConfig.CAMERA_WIFI_PORT, new TCPManager.OnSocketListener()
            {
                @Override
                public void onSocketCreated()
                {
                    // The session request goes out before the type is set; the reply is handled
                    // through messageHandler, which sends the photo list request.
                    startSession();
                    currentFileType = DownloadFileType.PHOTO_LIST;
                }
            });
        }
    }

    public void fetchSnapShot(MediaFile snapshot, String directory, String name, CommonCallbacks.CompletionCallback callback)
    {
        RonLog.LogD("test " + "downloadSnapshot isDownloading " + downloading);
        // Only one transfer at a time: while bytes are still arriving, this fetch fails at once
        // and leaves the current transfer untouched.
        if (downloading)
        {
            callback.onResult(GDUError.FAILED);
            return;
        }

        downloadCallback = callback;
        currentFile = snapshot;
        fileDirectory = directory;
        fileName = name;
        receivedSize = 0;
        // Starting totalSize at 0 keeps checkDownloadFinished from completing until the size reply
        // for this fetch arrives.
        totalSize = 0;
        if (dataSocket != null)
        {
            // The data socket is opened first; the connect request goes out on the control socket
            // only once it is up, and the file request follows a successful connect reply.
            dataSocket.createSocket(GduConfig.DRONE_WIFI_IP, GduConfig.DRONE_WIFI_PORT, new TCPManager.OnSocketListener()
            {
                @Override
                public void onSocketCreated()
                {
                    currentFileType = DownloadFileType.PHOTO_SNAPSHOT;
                    sendConnectRequest();
                }
            });
        }
    }

    public void fetchFileData(MediaFile snapshot, String directory, String name)
    {
        // Unlike fetchSnapShot, a refused call reports nothing.
        if (downloading)
        {
            return;
        }
        // No callback here, so an earlier fetchSnapShot's callback is not told of this transfer.
        downloadCallback = null;
        currentFile = snapshot;
        fileDirectory = directory;
        fileName = name;
        receivedSize = 0;
        totalSize = 0;
        if (dataSocket != null)
        {
            dataSocket.createSocket(GduConfig.DRONE_WIFI_IP, GduConfig.DRONE_WIFI_PORT, new TCPManager.OnSocketListener()
            {
                @Override
                public void onSocketCreated()
                {
                    // PHOTO makes dispatchSnapshotOrPhoto call requestFileData and makes
                    // processResponse read the reply with parsePhotoInfo.
                    currentFileType = DownloadFileType.PHOTO;
                    sendConnectRequest();
                }
            });
        }
    }

    /**
     * Only UNKNOWN is returned by the state getters in this class.
     */
    public enum FileListState
    {
        UP_TO_DATE,
        INCOMPLETE,
        RESET,
        DELETING,
        RENAMING,
        SYNCING,
        UNKNOWN;
    }

    /**
     * Steers both the request chosen after a connect and the parser chosen for a complete control
     * reply; UNKNOWN means no request is in progress.
     */
    public enum DownloadFileType
    {
        PHOTO_LIST,
        VIDEO_LIST,
        PHOTO_SNAPSHOT,
        VIDEO_SNAPSHOT,
        PHOTO,
        VIDEO,
        UNKNOWN;
    }
}
