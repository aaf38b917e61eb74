/*
 * Callback for photo upload start and finish; the server passes one listener to every session.
 */
package com.melsadex.ftp.ftp;

public interface FtpUploadListener {
    void onPhotoUploaded(String fileName);

    void onPhotoUploadStarted(String fileName);
}
