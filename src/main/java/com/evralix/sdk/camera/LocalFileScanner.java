/*
 * Lists files in one directory whose names end in the image or video extensions,
 * case-insensitively, sorted by path.
 */
package com.evralix.sdk.camera;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * 列出本地缓存目录里的图片或视频文件（按文件名排序）
 */
class LocalFileScanner {
    private static final String[] IMAGES = {".jpg", ".jpeg", ".png", ".dng"};
    private static final String[] VIDEOS = {".mp4", ".mov"};

    File[] scanImages(File dir) {
        return scan(dir, IMAGES);
    }

    File[] scanVideos(File dir) {
        return scan(dir, VIDEOS);
    }

    private File[] scan(File dir, String[] extensions) {
        // Only regular files are listed, so a folder named "a.jpg" is left out.
        File[] files = dir.listFiles(f -> f.isFile() && hasExtension(f.getName(), extensions));
        // File sorts by comparing path strings, so "IMG_10.jpg" comes before "IMG_9.jpg".
        Arrays.sort(files);
        return files;
    }

    private static boolean hasExtension(String name, String[] extensions) {
        // Lowercasing lets ".JPG" match. Locale.ROOT keeps this from depending on the device
        // language.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
