/*
 * Creates media items on a remote service and uploads their bytes. Each add method reads local
 * facts about the content (bounds or duration, MIME type, byte size) from a Uri or a bitmap and
 * asks NomMediaApi to register the item. On success it streams the bytes through
 * NomRemoteMediaStore with the returned upload signature, then makes a second NomMediaApi call
 * that either confirms the upload or attaches a thumbnail to its parent. Results reach the caller
 * only through OnCreateListener or OnStreamingListener. The two task fields are shared by every
 * add method and are read by isUploading and cancelUpload. The adapter classes fold the failure
 * callbacks into one method, and the OnUi classes repost each callback through runOnUiThread.
 */
package com.telsatia.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomMediaApi;
import com.telsatia.service.NomMediaType;
import com.telsatia.service.NomRemoteMediaStore;
import com.telsatia.util.ContentBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaUploadViewModel extends LocalViewModel {
    /**
     * JSON key under which setTitle stores the title in the inherited object and getTitle reads it
     * back.
     */
    private static final String TITLE =  "title";
    /**
     * Handle of the running main image or video upload. It is set only when
     * NomRemoteMediaStore.uploadStream starts, from inside a server response, and is set back to
     * null only by that upload's onUploaded or onFailed callback. There is one slot, so a second
     * add call made while one is running replaces the handle.
     */
    private NomRemoteMediaStore.UploadTask uploadTask;
    /**
     * Counterpart of uploadTask for thumbnail uploads. A video and the thumbnail taken from its
     * frame can therefore be in flight together and are tracked in separate slots.
     */
    private NomRemoteMediaStore.UploadTask uploadThumbnailTask;

    public MediaUploadViewModel() {
    }

    /**
     * Stores the title through updateObject. addImage and addVideo each read it once, at the start
     * of the call, so a later change has no effect on an upload already begun. The thumbnail
     * methods never send it.
     */
    public void setTitle(String title) {
        updateObject(TITLE, title);
    }

    /**
     * Returns null rather than an empty string when no title was set, so an untitled image or
     * video is registered with a null title.
     */
    public String getTitle() {
        if (object.has(TITLE)) {
            return object.optString(TITLE);
        }
        return null;
    }

    /**
     * True while either handle is set. The handles are assigned only after the server answers a
     * registration, so this is false between an add call and that answer. cancelUpload does not
     * clear them, so after a cancel this stays true until an upload callback runs.
     */
    public boolean isUploading() {
        return uploadTask != null || uploadThumbnailTask != null;
    }

    /**
     * Returns the byte length of the content behind the Uri, using its own stream and closing it
     * afterwards. A FileInputStream is measured through its channel without reading. Any other
     * stream, or a channel that fails, is read to the end, which consumes it, so callers reopen
     * the Uri for the real upload. A result of zero or less becomes an IOException, so empty
     * content is rejected.
     */
    public long computeInputStreamSize(Context context, Uri file) throws IOException {
        // -1 means "not measured yet", which lets the fallback below tell it apart from a real
        // length.
        long size = -1;
        InputStream is = ContentBitmapFactory.openInputStream(context, file);
        if (is == null) {
            throw new FileNotFoundException("Unable to open input stream: " + file);
        }

        // The channel reports the whole file's length, e.g. 3145728 for a 3 MB file, without
        // reading any bytes from the stream.
        if (is instanceof FileInputStream) {
            FileChannel channel = ((FileInputStream)is).getChannel();
            if (channel != null) {
                try {
                    size = channel.size();
                } catch (IOException ignored) {
                }
            }
        }

        // Fall back to counting the bytes that can be read
        if (size < 0) {
            byte[] buf = new byte[4096];
            // Counting restarts from 0 here. Example: 10000 bytes arrive as reads of 4096, 4096
            // and 1808, and the sum is 10000.
            size = 0;
            try {
                // Read to the end: available() may be 0 long before it.
                int read;
                while ((read = is.read(buf)) != -1) {
                    size += read;
                }
            } catch (IOException ignored) {
                // A read error part-way through discards the partial count, so the check below
                // fails instead of reporting a size that is too small.
                size = -1;
            }
        }
        is.close();
        // A channel that reports 0 also ends here, because the fallback runs only for negative
        // sizes.
        if (size <= 0) {
            throw new IOException("unable to determine content size: " + file);
        }
        return size;
    }

    /**
     * Asks each existing task to cancel. Returns true only when at least one task exists and every
     * existing task accepts the cancel; with no task it returns false. The fields are left set, so
     * isUploading reflects the cancel only after the upload callbacks clear them.
     */
    public boolean cancelUpload() {
        boolean cancelled = false;

        if (uploadTask != null || uploadThumbnailTask != null) {
            // Both flags start true so that a missing task does not veto the other one. For
            // example, a lone main task that cancels gives true && true, which is true.
            boolean uploadCanceled = true;
            boolean uploadThumbnailCanceled = true;

            if (uploadTask != null) {
                uploadCanceled = uploadTask.cancel(true);
            }
            if (uploadThumbnailTask != null) {
                uploadThumbnailCanceled = uploadThumbnailTask.cancel(true);
            }
            cancelled = uploadCanceled && uploadThumbnailCanceled;
        }
        return cancelled;
    }

    /**
     * Registers an image and uploads it. Returns the byte size once the registration request has
     * been issued. It returns 0 when the Uri cannot be opened, read for bounds or measured; in
     * that case onFileNotFound has already been called and no request is made. Everything after
     * the return happens in the response callbacks, which can still call onFileNotFound if the Uri
     * cannot be reopened there.
     */
    public long addImage(final Context context, final Uri file, String mimeTypeHint, final OnCreateListener createListener) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int width = 0;
        int height = 0;
        try {
            InputStream is = ContentBitmapFactory.openInputStream(context, file);
            if (is == null) {
                if (createListener != null) {
                    createListener.onFileNotFound();
                }
                return 0;
            }
            // A bounds-only decode reads the header for width, height and type without allocating
            // pixels. It still uses up the stream, which is why the Uri is opened again to measure
            // the size and again for the upload.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (SecurityException se) {
            se.printStackTrace();
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        }

        // BitmapFactory sets both values to -1 when it cannot read the header, and they are sent
        // to the server unchanged.
        width = options.outWidth;
        height = options.outHeight;

        // The MIME type comes from the decoder first, then the caller's hint, then image/jpeg.
        // Example: a null decoder type with the hint "image/png" gives image/png; a null or empty
        // type with no hint gives image/jpeg.
        String mimeType = options.outMimeType;
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = mimeTypeHint;
        }
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = "image/jpeg";
        }
        // Copied into a final local so the anonymous callbacks below can capture it.
        final String finalMimeType = mimeType;

        final String title = getTitle();
        // A new NomMediaApi for each call. The same instance is reused for the follow-up
        // confirmation request inside the upload callback.
        final NomMediaApi mediaApi = new NomMediaApi();
        final long size;
        try {
            // The size is measured before registering because it is sent with the registration and
            // passed to uploadStream later.
            size = computeInputStreamSize(context, file);
        } catch (IOException e) {
            e.printStackTrace();
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        }
        // The server's reply decides the rest. On success it supplies the mediaId used in every
        // later callback and the uploadSignature handed to uploadStream; a failed reply or a
        // transport error ends in onAddFailed.
        mediaApi.addImage(finalMimeType,
                title, width, height, size,
                new NomMediaApi.AddMediaResponse() {
                    @Override
                    public void onResponse(boolean success, final int mediaId,
                                           String uploadSignature,
                                           JSONObject mediaItem, JSONObject response) {
                        try {
                            if (success) {
                                // The Uri is opened again because both earlier passes used up
                                // their streams.
                                InputStream is = ContentBitmapFactory.openInputStream(context, file);
                                // onAdded fires before the upload starts, so the caller learns the
                                // mediaId before any progress event.
                                if (createListener != null) {
                                    createListener.onAdded(mediaId, NomMediaType.image);
                                }
                                uploadTask = NomRemoteMediaStore.uploadStream(is, size,
                                        uploadSignature, finalMimeType,
                                        new NomRemoteMediaStore.OnUploadListener() {
                                            @Override
                                            public void onProgress(long uploaded, long expected) {
                                                if (createListener != null) {
                                                    createListener.onUploadProgress(mediaId,
                                                            uploaded, expected);
                                                }
                                            }

                                            @Override
                                            public void onUploaded(long uploaded) {
                                                // The handle is cleared before the listener is told,
                                                // so inside onUploaded isUploading is false unless a
                                                // thumbnail upload is still running.
                                                uploadTask = null;
                                                if (createListener != null) {
                                                    createListener.onUploaded(mediaId, uploaded);
                                                }

                                                // The second request sends the byte count that the
                                                // store reported. Success leads to onCompleted; a
                                                // reply without success or a transport error leads
                                                // to onCompleteFailed. Either way the uploaded bytes
                                                // are already stored.
                                                mediaApi.uploaded(mediaId, null, null,
                                                        0, 0, uploaded, 0, new NomMediaApi.MediaResponse() {
                                                            @Override
                                                            public void onResponse(boolean success, JSONObject mediaItem, JSONObject response) {
                                                                if (success) {
                                                                    if (createListener != null) {
                                                                        createListener.onCompleted(mediaId, NomMediaType.image);
                                                                    }
                                                                }
                                                                else {
                                                                    if (createListener != null) {
                                                                        createListener.onCompleteFailed(mediaId);
                                                                    }
                                                                }
                                                            }
                                                        }, new NomApi.NomErrorResponse() {
                                                            @Override
                                                            public void onErrorResponse(NomApiError error) {
                                                                if (createListener != null) {
                                                                    createListener.onCompleteFailed(mediaId);
                                                                }
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onFailed() {
                                                // Here the listener is called first and the handle
                                                // is cleared afterwards, the reverse of onUploaded,
                                                // so isUploading is still true inside
                                                // onUploadFailed.
                                                if (createListener != null) {
                                                    createListener.onUploadFailed(mediaId);
                                                }
                                                uploadTask = null;
                                            }
                                        });
                            }
                            else {
                                if (createListener != null) {
                                    createListener.onAddFailed();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            if (createListener != null) {
                                createListener.onFileNotFound();
                            }
                        }
                    }
                },
                new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        if (createListener != null) {
                            createListener.onAddFailed();
                        }
                    }
                });
        // A 0 return only ever comes from the local failures above, because a measured size is
        // always positive. A positive return says nothing about how the server answers.
        return size;
    }

    /**
     * Runs the same flow as addImage for a video, but reads its metadata with
     * MediaMetadataRetriever and also uploads a frame as the video's thumbnail. Duration, width
     * and height stay 0 when the retriever has no value for them. Returns the byte size, or 0
     * after onFileNotFound on any local failure.
     */
    public long addVideo(final Context context, final Uri file, String mimeTypeHint, final OnCreateListener createListener) {
        int duration = 0;
        int width = 0;
        int height = 0;
        String mimeType;
        final Bitmap thumbnail;
        try {
            MediaMetadataRetriever md = new MediaMetadataRetriever();
            md.setDataSource(context, file);
            // The retriever returns metadata as decimal strings, with the duration in
            // milliseconds. A value that is not a number throws NumberFormatException, which the
            // RuntimeException catch turns into onFileNotFound.
            String mdVal = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (mdVal != null) {
                duration = Integer.parseInt(mdVal);
            }
            mdVal = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (mdVal != null) {
                width = Integer.parseInt(mdVal);
            }
            mdVal = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (mdVal != null) {
                height = Integer.parseInt(mdVal);
            }
            // The MIME type comes from the retriever's container type first, then the caller's
            // hint, then video/mp4.
            mimeType = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = mimeTypeHint;
            }
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = "video/mp4";
            }

            // With no time given, the retriever picks a representative frame. It can return
            // null, and in that case no thumbnail is attempted.
            thumbnail = md.getFrameAtTime();
            // The retriever holds the file and a decoder until it is released.
            md.release();
        } catch (RuntimeException | IOException e) {
            // A file that can't be read as a video throws a runtime exception.
            e.printStackTrace();
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        }
        final long size;
        try {
            // The retriever did not expose a stream, so the size is measured with a separate pass
            // over the Uri.
            size = computeInputStreamSize(context, file);
        } catch (IOException e) {
            e.printStackTrace();
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        }

        final String title = getTitle();
        final NomMediaApi mediaApi = new NomMediaApi();
        final String finalMimeType = mimeType;
        mediaApi.addVideo(finalMimeType,
                title, width, height, size, duration,
                new NomMediaApi.AddMediaResponse() {
                    @Override
                    public void onResponse(boolean success, final int mediaId,
                                           String uploadSignature,
                                           JSONObject mediaItem, JSONObject response) {
                        try {
                            if (success) {
                                // The thumbnail upload starts before the video's own upload and
                                // runs in uploadThumbnailTask, so both can be active at once. Its
                                // events go to a private adapter rather than straight to
                                // createListener.
                                if (thumbnail != null) {
                                    // Through the adapter, every thumbnail failure (compression,
                                    // rejected registration, failed upload or failed attach)
                                    // becomes onThumbnailCreateFailed, which carries the video's
                                    // mediaId. The adapter drops the thumbnail's onAdded, progress
                                    // and onUploaded events.
                                    addThumbnail(context, thumbnail, mediaId, new OnCreateAdapter() {
                                        @Override
                                        public void onCreateFailed() {
                                            if (createListener != null) {
                                                createListener.onThumbnailCreateFailed(mediaId);
                                            }
                                        }

                                        @Override
                                        public void onCompleted(int mediaId, NomMediaType mediaType) {
                                            if (createListener != null) {
                                                createListener.onThumbnailAvailable(mediaId);
                                            }
                                        }
                                    });
                                }

                                // Opened again because measuring the size used up the previous
                                // stream.
                                InputStream is = ContentBitmapFactory.openInputStream(context, file);
                                if (createListener != null) {
                                    createListener.onAdded(mediaId, NomMediaType.video);
                                }
                                // From here on the video follows the same order of events as
                                // addImage and reports NomMediaType.video.
                                uploadTask = NomRemoteMediaStore.uploadStream(is, size,
                                        uploadSignature, finalMimeType,
                                        new NomRemoteMediaStore.OnUploadListener() {
                                            @Override
                                            public void onProgress(long uploaded, long expected) {
                                                if (createListener != null) {
                                                    createListener.onUploadProgress(mediaId,
                                                            uploaded, expected);
                                                }
                                            }

                                            @Override
                                            public void onUploaded(long uploaded) {
                                                // The handle is cleared before notifying, as in
                                                // addImage.
                                                uploadTask = null;
                                                if (createListener != null) {
                                                    createListener.onUploaded(mediaId, uploaded);
                                                }

                                                // Confirms the upload with the reported byte count;
                                                // the other arguments are null or 0, exactly as in
                                                // addImage.
                                                mediaApi.uploaded(mediaId, null, null,
                                                        0, 0, uploaded, 0, new NomMediaApi.MediaResponse() {
                                                            @Override
                                                            public void onResponse(boolean success, JSONObject mediaItem, JSONObject response) {
                                                                if (success) {
                                                                    if (createListener != null) {
                                                                        createListener.onCompleted(mediaId, NomMediaType.video);
                                                                    }
                                                                }
                                                                else {
                                                                    if (createListener != null) {
                                                                        createListener.onCompleteFailed(mediaId);
                                                                    }
                                                                }
                                                            }
                                                        }, new NomApi.NomErrorResponse() {
                                                            @Override
                                                            public void onErrorResponse(NomApiError error) {
                                                                if (createListener != null) {
                                                                    createListener.onCompleteFailed(mediaId);
                                                                }
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onFailed() {
                                                if (createListener != null) {
                                                    createListener.onUploadFailed(mediaId);
                                                }
                                                // The handle is cleared after the listener call, so
                                                // isUploading is still true inside onUploadFailed.
                                                uploadTask = null;
                                            }
                                        });
                            }
                            else {
                                if (createListener != null) {
                                    createListener.onAddFailed();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            if (createListener != null) {
                                createListener.onFileNotFound();
                            }
                        }
                    }
                },
                new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        if (createListener != null) {
                            createListener.onAddFailed();
                        }
                    }
                });
        // Returns once the registration request is issued; the thumbnail and the main upload
        // continue in the callbacks.
        return size;
    }

    /**
     * Registers an image file as the thumbnail of parentMediaId, uploads it, then attaches it to
     * the parent. It uses the same bounds decode, MIME fallback and size measurement as addImage,
     * sends no title and tracks the upload in uploadThumbnailTask. Returns the size, or 0 after
     * onFileNotFound.
     */
    public long addThumbnail(final Context context, final Uri file, String mimeTypeHint, final int parentMediaId, final OnCreateListener createListener) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int width = 0;
        int height = 0;
        try {
            InputStream is = ContentBitmapFactory.openInputStream(context, file);
            if (is == null) {
                if (createListener != null) {
                    createListener.onFileNotFound();
                }
                return 0;
            }
            // This is a header-only decode, as in addImage, so the stream must be reopened for
            // every later pass.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (SecurityException se) {
            se.printStackTrace();
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        }

        width = options.outWidth;
        height = options.outHeight;

        String mimeType = options.outMimeType;
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = mimeTypeHint;
        }
        // Falls back to image/jpeg only when neither the decoder nor the hint provides a type.
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = "image/jpeg";
        }
        final String finalMimeType = mimeType;
        final long size;
        try {
            // Measured before registering because the size is part of the thumbnail registration.
            size = computeInputStreamSize(context, file);
        } catch (IOException e) {
            e.printStackTrace();
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        }

        final NomMediaApi mediaApi = new NomMediaApi();
        mediaApi.addThumbnail(parentMediaId, finalMimeType, null,
                width, height, size,
                new NomMediaApi.AddMediaResponse() {
                    @Override
                    public void onResponse(boolean success, final int mediaId,
                                           String uploadSignature,
                                           JSONObject mediaItem, JSONObject response) {
                        try {
                            if (success) {
                                // Opened again because the bounds and size passes each used up a
                                // stream.
                                InputStream is = ContentBitmapFactory.openInputStream(context, file);
                                if (createListener != null) {
                                    createListener.onAdded(mediaId, NomMediaType.image);
                                }
                                uploadThumbnailTask = NomRemoteMediaStore.uploadStream(is, size,
                                        uploadSignature, finalMimeType,
                                        new NomRemoteMediaStore.OnUploadListener() {
                                            @Override
                                            public void onProgress(long uploaded, long expected) {
                                                if (createListener != null) {
                                                    createListener.onUploadProgress(mediaId,
                                                            uploaded, expected);
                                                }
                                            }

                                            @Override
                                            public void onUploaded(long uploaded) {
                                                // The handle is cleared before notifying, so
                                                // isUploading can be false inside onUploaded.
                                                uploadThumbnailTask = null;
                                                if (createListener != null) {
                                                    createListener.onUploaded(mediaId, uploaded);
                                                }

                                                // Instead of confirming the upload, the follow-up
                                                // request attaches the thumbnail to parentMediaId.
                                                // The attach is made against the parent's id, while
                                                // completion and failure are reported with the
                                                // thumbnail's own mediaId.
                                                mediaApi.attachThumbnail(parentMediaId, true, new NomMediaApi.MediaResponse() {
                                                            @Override
                                                            public void onResponse(boolean success, JSONObject mediaItem, JSONObject response) {
                                                                if (success) {
                                                                    if (createListener != null) {
                                                                        createListener.onCompleted(mediaId, NomMediaType.image);
                                                                    }
                                                                }
                                                                else {
                                                                    if (createListener != null) {
                                                                        createListener.onCompleteFailed(mediaId);
                                                                    }
                                                                }
                                                            }
                                                        }, new NomApi.NomErrorResponse() {
                                                            @Override
                                                            public void onErrorResponse(NomApiError error) {
                                                                if (createListener != null) {
                                                                    createListener.onCompleteFailed(mediaId);
                                                                }
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onFailed() {
                                                if (createListener != null) {
                                                    createListener.onUploadFailed(mediaId);
                                                }
                                                // The handle is cleared after the listener call,
                                                // matching the main upload's failure path.
                                                uploadThumbnailTask = null;
                                            }
                                        });
                            }
                            else {
                                if (createListener != null) {
                                    createListener.onAddFailed();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            if (createListener != null) {
                                createListener.onFileNotFound();
                            }
                        }
                    }
                },
                new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        if (createListener != null) {
                            createListener.onAddFailed();
                        }
                    }
                });
        return size;
    }

    /**
     * Variant for an in-memory frame. It compresses the bitmap to JPEG and uploads those bytes, so
     * the registered size is exact and no Uri is opened. Returns the compressed length, or 0 after
     * onFileNotFound when compression fails; addVideo's adapter turns that into
     * onThumbnailCreateFailed.
     */
    public long addThumbnail(final Context context, final Bitmap thumbnail, final int parentMediaId, final OnCreateListener createListener) {
        final int width = thumbnail.getWidth();
        final int height = thumbnail.getHeight();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 50 on the 0–100 JPEG scale. Compression keeps the bitmap's pixel dimensions, so
        // the width and height read above are the ones registered.
        boolean compressed = thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        long size = 0;
        if (!compressed) {
            if (createListener != null) {
                createListener.onFileNotFound();
            }
            return 0;
        }

        byte[] arr = baos.toByteArray();
        // The size is the exact compressed byte count, e.g. 48213 bytes for a 48213-byte JPEG,
        // with no separate measuring pass.
        size = arr.length;

        // The stream over the bytes is built now but handed to uploadStream only when the server
        // replies. Nothing here rewinds it, so it is used for a single upload.
        final InputStream is = new ByteArrayInputStream(arr);
        final NomMediaApi mediaApi = new NomMediaApi();
        final long finalSize = size;
        // The type is fixed to image/jpeg because the bytes always come from the JPEG compress
        // call above.
        mediaApi.addThumbnail(parentMediaId, "image/jpeg", null,
                width, height, size,
                new NomMediaApi.AddMediaResponse() {
                    @Override
                    public void onResponse(boolean success, final int mediaId,
                                           String uploadSignature,
                                           JSONObject mediaItem, JSONObject response) {

                        // No FileNotFoundException can occur here, because the bytes are already
                        // in memory.
                        if (success) {
                            if (createListener != null) {
                                createListener.onAdded(mediaId, NomMediaType.image);
                            }
                            uploadThumbnailTask = NomRemoteMediaStore.uploadStream(is, finalSize,
                                    uploadSignature, "image/jpeg",
                                    new NomRemoteMediaStore.OnUploadListener() {
                                        @Override
                                        public void onProgress(long uploaded, long expected) {
                                            if (createListener != null) {
                                                createListener.onUploadProgress(mediaId,
                                                        uploaded, expected);
                                            }
                                        }

                                        @Override
                                        public void onUploaded(long uploaded) {
                                            uploadThumbnailTask = null;
                                            if (createListener != null) {
                                                createListener.onUploaded(mediaId, uploaded);
                                            }

                                            // As in the Uri variant, the follow-up request
                                            // attaches the thumbnail to the parent item.
                                            mediaApi.attachThumbnail(parentMediaId, true, new NomMediaApi.MediaResponse() {
                                                        @Override
                                                        public void onResponse(boolean success, JSONObject mediaItem, JSONObject response) {
                                                            if (success) {
                                                                if (createListener != null) {
                                                                    createListener.onCompleted(mediaId, NomMediaType.image);
                                                                }
                                                            }
                                                            else {
                                                                if (createListener != null) {
                                                                    createListener.onCompleteFailed(mediaId);
                                                                }
                                                            }
                                                        }
                                                    }, new NomApi.NomErrorResponse() {
                                                        @Override
                                                        public void onErrorResponse(NomApiError error) {
                                                            if (createListener != null) {
                                                                createListener.onCompleteFailed(mediaId);
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onFailed() {
                                            if (createListener != null) {
                                                createListener.onUploadFailed(mediaId);
                                            }
                                            // The handle is cleared after the listener call, as in
                                            // every upload failure path.
                                            uploadThumbnailTask = null;
                                        }
                                    });
                        }
                        else {
                            if (createListener != null) {
                                createListener.onAddFailed();
                            }
                        }
                    }
                },
                new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        if (createListener != null) {
                            createListener.onAddFailed();
                        }
                    }
                });
        // This is the compressed length that was sent with the registration.
        return size;
    }

    /**
     * Registers a live video of the given size and hands back the ingest URL and key from the
     * server's reply. No task is stored, so isUploading and cancelUpload do not cover it, and this
     * class uploads nothing for it.
     */
    public void addStreamingVideo(Context context, final int width, final int height,
                                  final OnStreamingListener streamingListener) {
        final NomMediaApi mediaApi = new NomMediaApi();
        mediaApi.addStreamingVideo(width, height,
                new NomMediaApi.AddStreamingResponse() {
                    @Override
                    public void onResponse(boolean success, int mediaId,
                                           JSONObject mediaItem, JSONObject streamingItem,
                                           JSONObject response) {
                        if (success) {
                            try {
                                // Both keys must be present in the streaming item. A missing key
                                // throws JSONException, and the caller gets onStreamingFailed
                                // instead of a partial result.
                                String streamingUrl = streamingItem.getString("ingest_secret_url");
                                String streamingSecret = streamingItem.getString("ingest_secret_key");
                                if (streamingListener != null) {
                                    streamingListener.onStreaming(mediaId, streamingUrl, streamingSecret);
                                }
                            }
                            catch (JSONException e) {
                                if (streamingListener != null) {
                                    streamingListener.onStreamingFailed();
                                }
                            }
                        }
                        else {
                            if (streamingListener != null) {
                                streamingListener.onStreamingFailed();
                            }
                        }
                    }
                },
                new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        if (streamingListener != null) {
                            streamingListener.onStreamingFailed();
                        }
                    }
                });
    }

    /**
     * Callbacks for one add call. A successful item produces onAdded, zero or more
     * onUploadProgress calls, onUploaded, then onCompleted or onCompleteFailed. onFileNotFound and
     * onAddFailed carry no mediaId and end the sequence, as does onUploadFailed.
     */
    public interface OnCreateListener {
        void onFileNotFound();
        void onAdded(int mediaId, NomMediaType mediaType);
        void onAddFailed();
        /**
         * Both values come straight from NomRemoteMediaStore's onProgress for this item.
         */
        void onUploadProgress(int mediaId, long uploaded, long expected);
        /**
         * The byte count here is the one that the confirmation request then sends.
         */
        void onUploaded(int mediaId, long uploaded);
        void onUploadFailed(int mediaId);
        /**
         * Sent only by addVideo, for the thumbnail taken from one of its frames. A failure here does
         * not end the video's own cycle.
         */
        void onThumbnailAvailable(int mediaId);
        /**
         * Also sent only by addVideo, with the video's id, when any step of its thumbnail fails.
         */
        void onThumbnailCreateFailed(int mediaId);
        /**
         * For thumbnails this is sent after a successful attach to the parent, with the
         * thumbnail's id.
         */
        void onCompleted(int mediaId, NomMediaType mediaType);
        void onCompleteFailed(int mediaId);
    }

    /**
     * Result of addStreamingVideo: either the ingest URL and key read from the server's reply, or
     * a single failure.
     */
    public interface OnStreamingListener {
        void onStreaming(int mediaId, String ingestSecretUrl, String ingestSecretKey);
        void onStreamingFailed();
    }

    /**
     * Folds the four ending failures (file not found, add, upload and completion failures) into
     * onCreateFailed and ignores progress and thumbnail events. onCompleted is not implemented, so
     * a subclass must supply both onCreateFailed and onCompleted.
     */
    public static abstract class OnCreateAdapter implements OnCreateListener {
        public abstract void onCreateFailed();

        @Override
        public void onFileNotFound() {
            onCreateFailed();
        }

        @Override
        public void onAdded(int mediaId, NomMediaType mediaType) {
        }

        @Override
        public void onAddFailed() {
            onCreateFailed();
        }

        @Override
        public void onUploadProgress(int mediaId, long uploaded, long expected) {
        }

        @Override
        public void onUploaded(int mediaId, long uploaded) {
        }

        @Override
        public void onUploadFailed(int mediaId) {
            onCreateFailed();
        }

        @Override
        public void onThumbnailAvailable(int mediaId) {
        }

        /**
         * Thumbnail failures are deliberately not folded into onCreateFailed, because the item
         * itself can still complete.
         */
        @Override
        public void onThumbnailCreateFailed(int mediaId) {
        }

        /**
         * A failed confirmation counts as a failure even though the bytes were uploaded.
         */
        @Override
        public void onCompleteFailed(int mediaId) {
            onCreateFailed();
        }
    }

    /**
     * Implements every OnCreateListener callback by wrapping a call to the matching onUi method in
     * a Runnable and passing it to runOnUiThread from the base listener. Subclasses therefore only
     * write the onUi methods. The parameters are final so the Runnables can capture them.
     */
    public static abstract class OnUiCreateListener extends NomViewModel.OnUiListener implements OnCreateListener {
        /**
         * The Activity is passed unchanged to the base listener.
         */
        protected OnUiCreateListener(Activity activity) {
            super(activity);
        }

        public abstract void onUiFileNotFound();
        public abstract void onUiAdded(int mediaId, NomMediaType mediaType);
        public abstract void onUiAddFailed();
        public abstract void onUiUploadProgress(int mediaId, long uploaded, long expected);
        public abstract void onUiUploaded(int mediaId, long uploaded);
        public abstract void onUiUploadFailed(int mediaId);
        public abstract void onUiThumbnailAvailable(int mediaId);
        public abstract void onUiThumbnailCreateFailed(int mediaId);
        public abstract void onUiCompleted(int mediaId, NomMediaType mediaType);
        public abstract void onUiCompleteFailed(int mediaId);

        @Override
        public void onFileNotFound() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiFileNotFound();
                }
            });
        }

        @Override
        public void onAdded(final int mediaId, final NomMediaType mediaType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiAdded(mediaId, mediaType);
                }
            });
        }

        @Override
        public void onAddFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiAddFailed();
                }
            });
        }

        /**
         * Each progress event posts its own Runnable, so an upload delivered in many chunks causes
         * as many posts.
         */
        @Override
        public void onUploadProgress(final int mediaId, final long uploaded, final long expected) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiUploadProgress(mediaId, uploaded, expected);
                }
            });
        }

        @Override
        public void onUploaded(final int mediaId, final long uploaded) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiUploaded(mediaId, uploaded);
                }
            });
        }

        @Override
        public void onUploadFailed(final int mediaId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiUploadFailed(mediaId);
                }
            });
        }

        @Override
        public void onThumbnailAvailable(final int mediaId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiThumbnailAvailable(mediaId);
                }
            });
        }

        @Override
        public void onThumbnailCreateFailed(final int mediaId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiThumbnailCreateFailed(mediaId);
                }
            });
        }

        @Override
        public void onCompleted(final int mediaId, final NomMediaType mediaType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiCompleted(mediaId, mediaType);
                }
            });
        }

        @Override
        public void onCompleteFailed(final int mediaId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiCompleteFailed(mediaId);
                }
            });
        }
    }

    /**
     * Applies OnCreateAdapter's folding on the onUi side. The four failures go to
     * onUiCreateFailed, the other methods do nothing, and onUiCompleted is left for the subclass
     * along with onUiCreateFailed.
     */
    public static abstract class OnUiCreateAdapter extends OnUiCreateListener {
        protected OnUiCreateAdapter(Activity activity) {
            super(activity);
        }

        public abstract void onUiCreateFailed();

        @Override
        public void onUiFileNotFound() {
            onUiCreateFailed();
        }

        @Override
        public void onUiAdded(int mediaId, NomMediaType mediaType) {
        }

        @Override
        public void onUiAddFailed() {
            onUiCreateFailed();
        }

        @Override
        public void onUiUploadProgress(int mediaId, long uploaded, long expected) {
        }

        @Override
        public void onUiUploaded(int mediaId, long uploaded) {
        }

        @Override
        public void onUiUploadFailed(int mediaId) {
            onUiCreateFailed();
        }

        @Override
        public void onUiThumbnailAvailable(int mediaId) {
        }

        /**
         * As in OnCreateAdapter, a thumbnail failure does not count as a failure of the item.
         */
        @Override
        public void onUiThumbnailCreateFailed(int mediaId) {
        }

        @Override
        public void onUiCompleteFailed(int mediaId) {
            onUiCreateFailed();
        }
    }

    /**
     * Reposts both streaming results through runOnUiThread, capturing the id, URL and key as final
     * values for the Runnable.
     */
    public static abstract class OnUiStreamingListener extends NomViewModel.OnUiListener implements OnStreamingListener {
        protected OnUiStreamingListener(Activity activity) {
            super(activity);
        }

        public abstract void onUiStreaming(int mediaId, String ingestSecretUrl, String ingestSecretKey);
        public abstract void onUiStreamingFailed();

        @Override
        public void onStreaming(final int mediaId, final String ingestSecretUrl, final String ingestSecretKey) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiStreaming(mediaId, ingestSecretUrl, ingestSecretKey);
                }
            });
        }

        @Override
        public void onStreamingFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiStreamingFailed();
                }
            });
        }
    }
}
