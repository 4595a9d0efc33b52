package com.telsatia.nom;

import android.net.Uri;

import com.telsatia.viewmodel.MediaViewModel;

/**
 * Interface to provide photo or video media to callers.
 */
public interface MediaProvider {
    /**
     * Callbacks for one media request; the selection and the upload progress are reported through
     * the same listener.
     */
    interface OnMediaRequestListener {
        /**
         * The user did not select any media.
         */
        void onMediaCancelled();
        /**
         * A media file was selected, but could not be created.
         */
        void onMediaCreateFailed();

        /**
         * The user selected an item from their local media library.
         *
         * @param uri of the content provider.
         */
        void onLocalMediaSelected(boolean isVideo, Uri uri);
        /**
         * The user selected media.
         *
         * @param media the selected media.
         */
        void onMediaSelected(MediaViewModel media);
        /**
         * Notification of how many bytes have been uploaded.
         * @param completedBytes total number of bytes uploaded thus far.
         * @param totalBytes total number of bytes to be uploaded.
         */
        void onMediaUploadProgress(long completedBytes, long totalBytes);
    }

    /**
     * Abort the current upload process.
     */
    void cancelUpload();

    /**
     * Handles a request to obtain or create a media file.
     * @param listener the object to deliver results back to.
     */
    void requestMedia(boolean includeVideo, OnMediaRequestListener listener);
}
