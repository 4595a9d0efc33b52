/*
 * Wraps a media record from the media store as JSON and exposes its thumbnail, its media type and
 * the nested image or video sub-objects. Constructing by id starts a server fetch when the store
 * has no copy yet. Thumbnail and image URLs become sized URLs through NomRemoteMediaStore, and
 * parse failures come back as null. The nested ImageMedia and VideoMedia wrappers keep only a weak
 * reference to this view model and look up their sub-object again on every call, so they see later
 * changes to the container's JSON.
 */
package com.telsatia.viewmodel;

import android.content.Context;
import android.net.Uri;

import com.telsatia.service.NomMediaApi;
import com.telsatia.service.NomMediaType;
import com.telsatia.service.NomRemoteMediaStore;
import com.telsatia.service.NomStore;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaViewModel extends JSONViewModel implements NomViewModel.OnDemandLoader {
    /**
     * Pixel bounds for the thumbnail returned by getDeviceThumbnailUrl.
     */
    private static final int defaultDeviceThumbnailWidth = 480;
    private static final int defaultDeviceThumbnailHeight = 480;

    /**
     * Sends a media request with no callbacks, so the caller gets nothing back from this call
     * itself.
     */
    static void loadMedia(int mediaId) {
        new NomMediaApi().media(mediaId, null, null);
    }

    public MediaViewModel(JSONObject jsonObject) {
        super(jsonObject, NomStore.media);
    }

    /**
     * Fetches from the server only when the store did not already hold this id.
     */
    public MediaViewModel(int mediaId) {
        super(mediaId, NomStore.media);
        if (!isLoaded()) {
            loadFromServer();
        }
    }

    @Override
    public void loadFromServer() {
        loadMedia(getId());
    }

    /**
     * Checks isNull first so that a missing key or a JSON null gives null here rather than a
     * string; any other value comes back through optString.
     */
    public String getThumbnailUrl() {
        return object.isNull("thumbnail_url") ? null : object.optString("thumbnail_url");
    }

    public void onThumbnailUrlChange(Object tag, NomViewModel.OnChangeListener listener) {
        onKeyChange(tag, "thumbnail_url", listener);
    }

    /**
     * Asks for an uncropped version within 480 by 480 that keeps the format of the source URL;
     * null when the record has no thumbnail.
     */
    public String getDeviceThumbnailUrl(Context context) {
        return resizeThumbnailUrl(context,
                NomRemoteMediaStore.ImageResizeMode.NoCrop,
                defaultDeviceThumbnailWidth, defaultDeviceThumbnailHeight,
                NomRemoteMediaStore.ImageFormat.derived_from_url);
    }

    public String getFullThumbnailUrl(Context context) {
        return resizeThumbnailUrl(context,
                NomRemoteMediaStore.ImageResizeMode.NoCrop,
                0,0,
                NomRemoteMediaStore.ImageFormat.derived_from_url);
    }

    public String resizeThumbnailUrl(Context context, int width, int height) {
        return resizeThumbnailUrl(context,
                NomRemoteMediaStore.ImageResizeMode.NoCrop,
                width,height,
                NomRemoteMediaStore.ImageFormat.derived_from_url);
    }

    public String resizeThumbnailUrl(Context context,
                                     NomRemoteMediaStore.ImageResizeMode resizeMode,
                                     int width, int height,
                                     NomRemoteMediaStore.ImageFormat format) {
        // Stays null when the record has no thumbnail or when the URL is malformed, because the
        // exception is swallowed.
        String resizedUrl = null;
        try {
            String thumbnailUrl = getThumbnailUrl();
            resizedUrl = thumbnailUrl == null ? null :
                    NomRemoteMediaStore.getResizedImageUrl(context, thumbnailUrl, resizeMode, width, height, format);
        }
        catch (MalformedURLException e) {
        }
        return resizedUrl;
    }

    public NomMediaType getMediaType() {
        // optString gives an empty string for a missing media_type, and that is the value
        // fromString receives.
        return NomMediaType.fromString(object.optString("media_type"));
    }

    public boolean isImage() {
        return getMediaType() == NomMediaType.image;
    }

    public ImageMedia getImage() {
        // Built lazily through cacheObject. The wrapper points back at this view model and its
        // "image" sub-object, and a JSONException during construction gives null.
        return cacheObject("image",
                JSONViewModel.CacheUpdate.Delete,
                "image",
                new JSONViewModel.CachedObjectCreator<ImageMedia>() {
                    @Override
                    public ImageMedia create() {
                        ImageMedia imageMedia = null;
                        try {
                            imageMedia = new ImageMedia(MediaViewModel.this, "image");
                        }
                        catch (JSONException e) {
                        }
                        return imageMedia;
                    }
                });
    }

    public boolean isVideo() {
        // Both plain and streaming media count as video; isStreamingVideo and isBasicVideo tell
        // them apart.
        return getMediaType() == NomMediaType.video || getMediaType() == NomMediaType.streaming;
    }

    public boolean isStreamingVideo() {
        return getMediaType() == NomMediaType.streaming;
    }

    public boolean isBasicVideo() {
        return getMediaType() == NomMediaType.video;
    }

    public VideoMedia getVideo() {
        // Same scheme as getImage, over the "video" sub-object.
        return cacheObject("video",
                JSONViewModel.CacheUpdate.Delete,
                "video",
                new JSONViewModel.CachedObjectCreator<VideoMedia>() {
                    @Override
                    public VideoMedia create() {
                        VideoMedia videoMedia = null;
                        try {
                            videoMedia = new VideoMedia(MediaViewModel.this, "video");
                        }
                        catch (JSONException e) {
                        }
                        return videoMedia;
                    }
                });
    }

    /**
     * Holds the container weakly, along with a key that names a sub-object of its JSON. Each
     * accessor looks that sub-object up again, so a collected container or a missing sub-object
     * gives null, the default value, or an exception in the case of getDouble.
     */
    class MimeTypedMedia {
        protected final WeakReference<JSONViewModel> weakContainer;
        protected final String objectKey;

        MimeTypedMedia(JSONViewModel container, String objectKey) throws JSONException {
            this.weakContainer = new WeakReference<>(container);
            this.objectKey = objectKey;
        }

        /**
         * Returns null when the container is gone or has no sub-object under objectKey. When the
         * sub-object exists but lacks this name, org.json's optString gives an empty string
         * instead.
         */
        public String optString(String name) {
            JSONViewModel container = this.weakContainer.get();
            JSONObject object = container == null ? null : container.object.optJSONObject(objectKey);

            if (object != null) {
                return object.optString(name);
            } else {
                return null;
            }
        }

        /**
         * Example: with the sub-object {"width":640}, optInt("width", -1) is 640 and
         * optInt("height", -1) is -1.
         */
        public int optInt(String name, int defaultValue) {
            JSONViewModel container = this.weakContainer.get();
            JSONObject object = container == null ? null : container.object.optJSONObject(objectKey);

            return object != null ? object.optInt(name, defaultValue) : defaultValue;
        }

        public double optDouble(String name, double defaultValue) {
            JSONViewModel container = this.weakContainer.get();
            JSONObject object = container == null ? null : container.object.optJSONObject(objectKey);

            return object != null ? object.optDouble(name, defaultValue) : defaultValue;
        }

        /**
         * Throws when the container has been collected or the sub-object is missing;
         * object.getDouble also throws when the key is missing or not numeric. Callers turn any of
         * these into -1.
         */
        public double getDouble(String key) throws JSONException {
            JSONViewModel container = this.weakContainer.get();
            JSONObject object = container == null ? null : container.object.optJSONObject(objectKey);

            if (object != null) {
                return object.getDouble(key);
            } else {
                throw new JSONException("container null");
            }
        }

        /**
         * Registers on the container for changes under objectKey and passes the nested key with
         * the listener; once the container has been collected, nothing is registered.
         */
        public void onKeyChange(Object owner, String key, NomViewModel.OnChangeListener listener) {
            JSONViewModel container = this.weakContainer.get();

            if (container != null) {
                container.onKeyChange(owner, objectKey, listener, true, key);
            }
        }

        public String getUrl() {
            return optString("url");
        }

        public String getMimeType() {
            return optString("mime_type");
        }
    }

    public class VideoMedia extends MimeTypedMedia {
        VideoMedia(JSONViewModel container, String objectKey) throws JSONException {
            super(container, objectKey);
        }

        /**
         * getUrl returns null when the sub-object is missing. Uri.parse then throws
         * NullPointerException, which is caught, so the result is null.
         */
        public Uri getVideoUri() {
            Uri uri = null;
            try {
                uri = Uri.parse(getUrl());
            }
            catch (NullPointerException e) {
            }

            return uri;
        }

        /**
         * Size, width and height each give -1 when the field or the sub-object is missing.
         */
        public int getSize() {
            return optInt("size", -1);
        }

        public int getWidth() {
            return optInt("width", -1);
        }

        public int getHeight() {
            return optInt("height", -1);
        }

        /**
         * The fractional part is dropped, so 1500.9 becomes 1500; the result is -1 when the value
         * cannot be read.
         */
        public long getDurationMillis() {
            long duration = -1;
            try {
                duration = Double.valueOf(getDouble("duration_msec")).longValue();
            } catch (JSONException e) {
            }
            return duration;
        }

        public long getTimeCompletedMillis() {
            long timeCompleted = -1;
            try {
                timeCompleted = Double.valueOf(getDouble("time_completed")).longValue();
            } catch (JSONException e) {
            }
            return timeCompleted;
        }

        // A stream without a completion time is still running.
        public boolean isLive() {
            // Any value up to zero counts as live, so a missing time_completed (read as -1) and an
            // explicit 0 both give true.
            return getTimeCompletedMillis() <= 0;
        }

        /**
         * isLive is derived from time_completed, so listening to that key covers changes in
         * liveness.
         */
        public void onLiveChange(Object owner, NomViewModel.OnChangeListener listener) {
            onKeyChange(owner, "time_completed", listener);
        }
    }

    public class ImageMedia extends MimeTypedMedia {
        ImageMedia(JSONViewModel container, String objectKey) throws JSONException {
            super(container, objectKey);
        }

        /**
         * Null when the stored string cannot be parsed as a URL.
         */
        public URL getImageURL() {
            URL url = null;
            try {
                url = new URL(this.getUrl());
            }
            catch (MalformedURLException e) {
            }
            return url;
        }

        /**
         * Pixel bounds for getDeviceImageUrl, larger than the 480 by 480 thumbnail default.
         */
        private static final int defaultDeviceWidth = 1000;
        private static final int defaultDeviceHeight = 1000;
        public String getDeviceImageUrl(Context context) {
            return resizeImageUrl(context,
                    NomRemoteMediaStore.ImageResizeMode.NoCrop,
                    defaultDeviceWidth, defaultDeviceHeight,
                    NomRemoteMediaStore.ImageFormat.derived_from_url);
        }

        public String getFullImageUrl(Context context) {
            return resizeThumbnailUrl(context,
                    NomRemoteMediaStore.ImageResizeMode.NoCrop,
                    0,0,
                    NomRemoteMediaStore.ImageFormat.derived_from_url);
        }

        public String resizeImageUrl(Context context, int width, int height) {
            return resizeImageUrl(context,
                    NomRemoteMediaStore.ImageResizeMode.NoCrop,
                    width,height,
                    NomRemoteMediaStore.ImageFormat.derived_from_url);
        }

        // Falls back to the thumbnail when the image has no URL of its own.
        public String resizeImageUrl(Context context,
                                         NomRemoteMediaStore.ImageResizeMode resizeMode,
                                         int width, int height,
                                         NomRemoteMediaStore.ImageFormat format) {
            // The thumbnail fallback happens only when getUrl returns null, that is, when the
            // container is gone or the image sub-object is missing. A sub-object without a url
            // field gives an empty string, which goes on to NomRemoteMediaStore. A
            // MalformedURLException from either path leaves the result null.
            String resizedUrl = null;
            try {
                String imageUrl = getUrl();
                resizedUrl = imageUrl == null ? resizeThumbnailUrl(context, resizeMode, width, height, format) :
                        NomRemoteMediaStore.getResizedImageUrl(context, imageUrl, resizeMode, width, height, format);
            }
            catch (MalformedURLException e) {
            }
            return resizedUrl;
        }

        public int getSize() {
            return optInt("size", -1);
        }

        public int getWidth() {
            return optInt("width", -1);
        }

        public int getHeight() {
            return optInt("height", -1);
        }
    }
}
