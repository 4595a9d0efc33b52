/*
 * Downloads the body of a URL into a local file through the shared Volley request queue and
 * reports the file's Uri, or a failure, to a listener. UriRequest writes the raw response bytes to
 * the chosen path while Volley parses the response and returns Uri.fromFile. Any write error
 * becomes a ParseError, so both I/O and network failures reach onDownloadFailed.
 * OnUiDownloadListener adapts the listener so that subclasses receive each callback through
 * runOnUiThread.
 */
package com.telsatia.service;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsatia.viewmodel.NomViewModel;

import java.io.File;
import java.io.FileOutputStream;

public class NomDownloader {
    /**
     * Picks a new file in the app cache directory, named by the current time in milliseconds, such
     * as nom_download_12345, and then delegates.
     */
    public static void download(Context context, String url, NomDownloader.OnDownloadListener listener) {
        File baseDir = context.getCacheDir();
        String tempFile = baseDir.getAbsolutePath() + "/nom_download_" + System.currentTimeMillis();
        download(context, url, tempFile, listener);
    }

    /**
     * The listener is required because both paths call it without a null check; any existing file
     * at downloadFilename is overwritten.
     */
    public static void download(Context context, final String url, final String downloadFilename, final NomDownloader.OnDownloadListener listener) {
        UriRequest request = new UriRequest(url, downloadFilename, new Response.Listener<Uri>() {
            @Override
            public void onResponse(Uri response) {
                if (response != null) {
                    listener.onDownload(url, response);
                } else {
                    listener.onDownloadFailed(url);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onDownloadFailed(url);
            }
        });
        RequestQueue requestQueue = NomApi.getRequestQueue();
        requestQueue.add(request);
    }

    static class UriRequest extends Request<Uri> {
        private Response.Listener<Uri> mListener;
        private String mDownloadFilename;
        public UriRequest(String url, String downloadFilename, Response.Listener<Uri> responseListener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            mListener = responseListener;
            mDownloadFilename = downloadFilename;
        }

        @Override
        protected Response<Uri> parseNetworkResponse(NetworkResponse response) {
            Response returnResponse;
            try {
                // The whole body is already in memory in response.data and is written in one call;
                // try-with-resources closes the stream before the Uri is built.
                File file = new File(mDownloadFilename);
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(response.data);
                }
                returnResponse = Response.success(Uri.fromFile(file), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                returnResponse = Response.error(new ParseError(e));
            }
            return returnResponse;
        }

        @Override
        protected void deliverResponse(Uri response) {
            // Volley calls this only after parseNetworkResponse has returned a success result; a
            // null Uri is still sent to onDownloadFailed by the listener in download.
            this.mListener.onResponse(response);
        }
    }

    public abstract static class OnUiDownloadListener extends NomViewModel.OnUiListener implements NomDownloader.OnDownloadListener {
        protected OnUiDownloadListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onDownload(final String url, final Uri content) {
            // Each callback is reposted through the inherited runOnUiThread so that subclass code
            // runs there; url and content are final so the Runnable can capture them.
            runOnUiThread(new Runnable() {
                public void run() {
                    onUiDownload(url, content);
                }
            });
        }

        @Override
        public void onDownloadFailed(final String url) {
            runOnUiThread(new Runnable() {
                public void run() {
                    onUiDownloadFailed(url);
                }
            });
        }

        public abstract void onUiDownload(String url, Uri content);
        public abstract void onUiDownloadFailed(String url);
    }

    public interface OnDownloadListener {
        public void onDownload(String url, Uri content);
        public void onDownloadFailed(String url);
    }
}
