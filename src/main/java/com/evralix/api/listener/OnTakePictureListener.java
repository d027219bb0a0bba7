/*
 * Photo result callback: the picture's name on success, or an int code on failure.
 */
package com.evralix.api.listener;

/**
 * 拍照结果监听器
 */
public interface OnTakePictureListener {

    void onTakePictureSucceed(String pictureName);

    void onTakePictureFailed(int errorCode);
}
