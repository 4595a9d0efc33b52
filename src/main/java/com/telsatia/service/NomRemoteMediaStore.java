/*
 * Uploads a stream to a pre-signed URL with an HTTP PUT on a background AsyncTask, and builds
 * resize URLs for stored images. uploadStream starts the task; onPreExecute settles the expected
 * size, doInBackground copies the bytes and reads the status code, and then onPostExecute or
 * onCancelled turns the result into onUploaded or onFailed on the UI thread. getResizedImageUrl
 * rewrites the storage host to the resize host and appends the query fragments produced by helper
 * types.
 */
package com.telsatia.service;

import android.content.Context;
import android.os.AsyncTask;

import com.telsatia.util.NomLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class NomRemoteMediaStore {
    /**
     * Host pair for convertBaseToImgixUrl: every occurrence of the first in a URL is replaced by
     * the second.
     */
    private static final String imgixSource = "upload-bucket.example";
    private static final String imgixCDN = "resize-cdn.example";

    public interface OnUploadListener {
        void onProgress(long transferred, long expected);
        void onUploaded(long transferred);
        void onFailed();
    }

    /**
     * Params are the URL and the content type, progress is the count of bytes written so far, and
     * the result is that count on success, the negated HTTP status on an error status, -1 on other
     * failures, or null if cancelled.
     */
    public static class UploadTask extends AsyncTask<String, Long, Long> {
        private InputStream inputStream = null;
        private long expected = 0;
        private OnUploadListener listener = null;

        UploadTask(InputStream stream, long size, OnUploadListener listener) {
            this.inputStream = stream;
            this.listener = listener;
            this.expected = size;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A size of zero or less is replaced by available(), which only estimates the
                // bytes readable without blocking; 0 then means the size is unknown.
                if (this.expected <= 0) {
                    this.expected = this.inputStream.available();
                }
                NomLog.d("NomRemoteMediaStore", "Uploading Starting: available - " + this.expected);
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the size stays unknown, which also turns off fixed-length streaming
                // in doInBackground.
                this.expected = 0;
            }

            if (listener != null) {
                // Progress starts at zero so the listener can show the total before any bytes
                // move.
                listener.onProgress(0, this.expected);
            }
        }

        protected Long doInBackground(String... args) {
            Long result = null;
            // If the task was cancelled before it started, null is returned and onCancelled
            // reports failure.
            if (isCancelled() == false) {
                try {
                    // A missing argument throws ArrayIndexOutOfBoundsException, which is caught
                    // below and gives -1.
                    String address = args[0];
                    String ct = args[1];

                    URL url = new URL(address);
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setDoOutput(true);
                    // With a known size the body is sent with that fixed length, so a stream that
                    // supplies a different number of bytes makes the connection fail with an
                    // IOException, which gives -1.
                    if (this.expected > 0) {
                        httpConn.setFixedLengthStreamingMode(this.expected);
                    }
                    httpConn.setRequestMethod("PUT");
                    // S3-style header asking for the stored object to be publicly readable.
                    httpConn.setRequestProperty("x-amz-acl", "public-read");
                    httpConn.setRequestProperty("Content-Type", ct);

                    OutputStream os = httpConn.getOutputStream();
                    byte[] buffer = new byte[4096];
                    long totalWritten = 0;

                    // write bytes to the output stream until read reports the end with -1; a
                    // stream's available() may be 0 long before its end.
                    int toCopy;
                    while (isCancelled() == false && (toCopy = this.inputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, toCopy);

                        totalWritten += toCopy;

                        // Progress is published once per buffer, so in steps of at most 4096
                        // bytes.
                        publishProgress(Long.valueOf(totalWritten));
                    }

                    // clean up
                    os.close();

                    int responseCode = 0;

                    // A cancelled upload skips reading the status and returns null.
                    if (isCancelled() == false) {
                        responseCode = httpConn.getResponseCode();
                        // Example: status 201 gives the byte count, 403 gives -403, and a value
                        // below 100, such as the -1 returned for a reply that is not valid HTTP,
                        // gives -1.
                        if (responseCode >= 200 && responseCode <= 299) {
                            // success
                            result = Long.valueOf(totalWritten);
                        } else if (responseCode >= 100) {
                            result = Long.valueOf(responseCode * -1);
                        } else {
                            result = Long.valueOf(-1);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e1) {
                    e1.printStackTrace();
                    result = Long.valueOf(-1);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    result = Long.valueOf(-1);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    result = Long.valueOf(-1);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = Long.valueOf(-1);
                }
            }
            return result;
        }

        protected void onProgressUpdate(Long... values) {
            if (listener != null) {
                listener.onProgress(values[0].longValue(), this.expected);
            }
        }

        protected void onPostExecute(Long result) {
            if (listener != null) {
                // Zero bytes counts as failure along with null and every negative code, so an
                // empty upload with a 2xx status still reports onFailed.
                if (result == null || result <= 0) {
                    listener.onFailed();
                } else {
                    listener.onUploaded(result);
                }
            }
        }

        /**
         * Progress and the partial result are discarded; the listener only learns that the upload
         * did not finish.
         */
        protected void onCancelled(Long result) {
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    /**
     * Starts the task at once and returns it so the caller can cancel it; the input stream is read
     * on the task's thread and is never closed by this class.
     */
    public static UploadTask uploadStream(InputStream dataStream, long length, String preSignedUrl, String contentType, OnUploadListener listener) {
        UploadTask task = new UploadTask(dataStream, length, listener);

        task.execute(preSignedUrl, contentType);

        return task;
    }



    public enum ImageResizeMode {
        NoCrop,
        AspectFit,
        ZoomFaces,
        Crop
    }

    public enum ImageFormat {
        gif, jpg, pjpg, png, webp, derived_from_url;

        /**
         * Query fragment such as "fm=png"; derived_from_url would give its own name, but
         * getResizedImageUrl replaces it with gif or jpg before it is used.
         */
        String urlValue() { return "fm=" + this.toString(); }
    }

    /**
     * Returns null for a null base and returns the base unchanged when it doesn't contain the
     * storage host, so only rewritten URLs get resize parameters.
     */
    public static String getResizedImageUrl(Context context, String baseUrl, ImageResizeMode imageResizeMode, int width, int height, ImageFormat imageFormat) throws MalformedURLException {
        if (baseUrl == null) {
            return null;
        }

        // Convert the base URL to the Imgix URL
        String imgixUrl = convertBaseToImgixUrl(baseUrl);

        if (imgixUrl.equals(baseUrl)) {
            return baseUrl;
        }

        // Check if we can append new query params
        boolean canAppend = imgixUrl.contains("?");
        // Matches ".gif" anywhere in the URL, query string included.
        boolean urlIsGif = imgixUrl.contains(".gif");

        // If the image type is derived from the url, check if it is a gif else use jpg
        if (imageFormat == ImageFormat.derived_from_url) {
            imageFormat = (urlIsGif == true) ? ImageFormat.gif : ImageFormat.jpg;
        }

        // Set defaults
        int jpgOutputQuality = 50;

        // Create the component parts of query params to pass to the URL
        ImgixResizeMode imgixResizeMode = new ImgixResizeMode(imageResizeMode, width, height);
        ImgixFormat imgixFormat = new ImgixFormat(imageFormat);
        ImgixOutputQuality imgixOutputQuality = new ImgixOutputQuality(jpgOutputQuality);
        ImgixDevicePixelRatio imgixDevicePixelRatio = new ImgixDevicePixelRatio(context);

        // Only the first fragment receives canAppend; the three after it always receive true,
        // since they follow it.
        String urlParams = imgixResizeMode.toQueryParam(canAppend) + imgixFormat.toQueryParam(true) + imgixOutputQuality.toQueryParam(true)  + imgixDevicePixelRatio.toQueryParam(true);

        String imgixResizedUrlString = imgixUrl + urlParams;

        return imgixResizedUrlString;
    }

    /**
     * Replaces every occurrence of the host string anywhere in the URL, not only in its host part.
     */
    static String convertBaseToImgixUrl(String baseUrl) {
        return baseUrl.replace(imgixSource, imgixCDN);
    }


}
