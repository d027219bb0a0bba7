/*
 * Callback reporting whether a take-picture command succeeded, or failed with an error code.
 */
package com.evralix.api.listener;

public interface OnTakePictureCmdListener {

    void onTakePictureCmdSucceed();

    void onTakePictureFailed(int errorCode);
}
