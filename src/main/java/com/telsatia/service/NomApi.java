/*
 * Shared HTTP plumbing: builds REST and web URLs for the configured host, owns the process-wide
 * Volley request queue, image loader and cookie manager, and sends JSON requests.
 * initApplicationContext must be called first, because the queue, the image loader and cookie
 * persistence all read appContext. The first getRequestQueue call loads the cookies saved in
 * SharedPreferences and installs the cookie manager as the default CookieHandler, and
 * persistCookieStore writes them back. fetch passes responses whose success flag is true to
 * NomDataStore before the caller's callback runs.
 */
package com.telsatia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telsatia.util.NomLog;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NomApi {

    private static final String COOKIE_STORE = "NomCookieStore";

    /**
     * Host, with an optional port, used for every URL built here. It can be changed through
     * setHostPort, and only URLs built after the change use the new value.
     */
    static String HOST_PORT = "api.example";
    private static final String PROTOCOL = "https";
    static final String REST_API_BASE = "/api/v2";


    private static HashMap<String, String> serverMap = null;

    /**
     * Lazily builds a fixed lookup from short environment names to host[:port] strings. Callers
     * get the shared map itself, so any edits they make persist.
     */
    public static synchronized HashMap<String, String> getServerMap() {
        if (serverMap == null) {
            serverMap = new HashMap<String, String>();
            serverMap.put("localhost", "localhost.dev-server.example:8443");
            serverMap.put("stage", "stage.dev-server.example");
            serverMap.put("developer", "developer.dev-server.example");
            serverMap.put("nom", "api.example");
        }
        return serverMap;
    }

    public static void setHostPort(String hostPort) {
        HOST_PORT = hostPort;
    }

    public static String getRestApiUrl(String url) {
        return PROTOCOL + "://" + HOST_PORT + REST_API_BASE + url;
    }

    public static String getWebUrl(String url) {
        return PROTOCOL + "://" + HOST_PORT + url;
    }

    /**
     * Adds each key with a non-null value as an encoded query parameter, in the JSONObject's key
     * order. Values go through toString, so a nested object is sent as its JSON text.
     */
    public static String appendQueryParameters(String dest, JSONObject query) {
        Uri.Builder builder = Uri.parse(dest).buildUpon();
        builder.encodedFragment(dest);
        Iterator<String> keys = query.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = query.opt(key);
            if (value != null) {
                String valueString = value.toString();
                builder.appendQueryParameter(key, valueString);
            }
        }
        return builder.toString();
    }

    protected static Context appContext = null;

    /**
     * Keeps the application context rather than the caller's context, so an Activity passed in is
     * not held on to.
     */
    public static synchronized void initApplicationContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Rebuilds the cookie store from SharedPreferences, where each key is a Base64 URI, a colon
     * and the cookie name, and each value is an encoded cookie. If the URI part fails to decode,
     * the cookie is added with a null URI. An entry that fails entirely, such as one with a
     * non-string value, is logged and skipped.
     */
    private static CookieManager loadNewCookieManager() {
        CookieManager manager = new CookieManager();

        CookieStore store = manager.getCookieStore();
        SharedPreferences preferences = appContext.getSharedPreferences(COOKIE_STORE, Context.MODE_PRIVATE);
        Map<String, ?> map = preferences.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            try {
                String key = entry.getKey();
                String value = (String)entry.getValue();

                URI keyUri = null;
                try {
                    String[] uriCookie = TextUtils.split(key, ":");
                    if (uriCookie.length > 0) {
                        // The Base64 alphabet has no colon, so the first piece is always the whole
                        // encoded URI, whatever the cookie name holds.
                        String uriString = new String(Base64.decode(uriCookie[0].getBytes(), Base64.DEFAULT));
                        keyUri = new URI(uriString);
                    }
                } catch (Exception eUri) {

                }

                HttpCookie cookie = HttpCookieParcelable.decodeCookie(value);
                store.add(keyUri, cookie);
            }
            catch (Exception e) {
                NomLog.d("NomApi", "Invalid Cookie: " + entry.getKey());
            }
        }

        List<HttpCookie> cookies = manager.getCookieStore().getCookies();
        if (NomLog.LoggingEnabled) {
            NomLog.d("NomApi", "Loaded Cookies: " + cookies.size());
        }

        return manager;
    }

    private static CookieManager cookieManager = null;

    /**
     * Null until getRequestQueue has run once.
     */
    public static synchronized CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Replaces every saved cookie with the current store contents, grouped by URI, and returns the
     * result of commit. Returns false when no cookie manager exists yet.
     */
    public static boolean persistCookieStore() {
        boolean result = false;
        CookieManager manager = getCookieManager();

        if (manager != null) {
            CookieStore store = manager.getCookieStore();
            List<HttpCookie> cookies = store.getCookies();
            if (NomLog.LoggingEnabled) {
                NomLog.d("NomApi", "Saving Cookies: " + cookies.size());
            }

            SharedPreferences preferences = appContext.getSharedPreferences(COOKIE_STORE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();

            List<URI> uris = store.getURIs();
            for (URI uri : uris) {
                // DEFAULT encoding includes line terminators, and the loader's DEFAULT decode
                // accepts them, so both flags must change together.
                String uriKey = Base64.encodeToString(uri.toString().getBytes(), Base64.DEFAULT);
                List<HttpCookie> uriCookies = store.get(uri);
                for (HttpCookie cookie : uriCookies) {
                    // There is one preference per URI and cookie name, so a later cookie with the
                    // same name under the same URI overwrites an earlier one.
                    String prefKey = uriKey +  ":" + cookie.getName();
                    String prefValue = HttpCookieParcelable.encodeCookie(cookie);
                    editor.putString(prefKey, prefValue);
                }
            }

            result = editor.commit();
        }
        return result;
    }

    // Instantiate the RequestQueue.
    private static RequestQueue requestQueueInstance = null;

    /**
     * The first call also installs the cookie manager as the default CookieHandler. HurlStack's
     * HttpURLConnection consults that handler, so every request sends and stores cookies through
     * it.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueueInstance == null) {

            cookieManager = loadNewCookieManager();
            CookieHandler.setDefault(cookieManager);

            // Instantiate the cache
            final String DISK_CACHE_DIR = "volley";
            File cacheDir = new File(appContext.getCacheDir(), DISK_CACHE_DIR);
            final int MAX_DISK_CACHE_BYTES = 100 * 1024 * 1024;  // 100 MiB
            Cache cache = new DiskBasedCache(cacheDir, MAX_DISK_CACHE_BYTES);

            BaseHttpStack httpStack = new HurlStack();
            Network network = new BasicNetwork(httpStack);

            // Instantiate the RequestQueue with the cache and network.
            requestQueueInstance = new RequestQueue(cache, network);
            // Start the queue
            requestQueueInstance.start();
        }
        return requestQueueInstance;
    }

    private static ImageLoader imageLoaderInstance = null;

    /**
     * Shares the request queue, so the first image load also triggers cookie loading and queue
     * startup.
     */
    public static synchronized ImageLoader getImageLoader() {
        if (imageLoaderInstance == null) {
            RequestQueue requestQueue = getRequestQueue();
            NomBitmapCache cache = new NomBitmapCache(appContext);
            imageLoaderInstance = new ImageLoader(requestQueue, cache);
        }
        return imageLoaderInstance;
    }

    public interface NomResponse {
        void onResponse(boolean success, JSONObject response);
    }

    public interface NomErrorResponse {
        void onErrorResponse(NomApiError error);
    }

    /**
     * A null method means POST when data is given and GET otherwise. For GET, data moves into the
     * query string and no body is sent. A response without a success key reaches nomErrorResponse
     * carrying the body, and transport failures carry the VolleyError.
     */
    public void fetch(String url, JSONObject data, Integer method, final NomResponse nomResponse, final NomErrorResponse nomErrorResponse) {
        int method_val = (method != null)? method.intValue() : ((data != null)? Request.Method.POST : Request.Method.GET);
        String requestUrl = getRestApiUrl(url);

        // Append the parameters of the query on query paramters of a get method
        JSONObject params = data;
        if (method_val == Request.Method.GET && data != null) {
            requestUrl = appendQueryParameters(requestUrl, data);
            params = null;
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (method_val, requestUrl, params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.has("success")) {
                            boolean success = response.optBoolean("success");

                            // Only successful responses update the data store, and the update
                            // happens before the caller's callback.
                            if (success) {
                                NomDataStore.processApiResponse(response);
                            }

                            if (nomResponse != null) {
                                nomResponse.onResponse(success, response);
                            }
                        }
                        else {
                            if (nomErrorResponse != null) {
                                nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (nomErrorResponse != null) {
                            nomErrorResponse.onErrorResponse(new NomApiError(null, error));
                        }
                    }
                });
        RequestQueue requestQueue = getRequestQueue();
        requestQueue.add(jsObjRequest);
    }

    /**
     * Retries at once, with no delay, on any error, including a response that lacks success.
     * retries 2 allows three requests in all. A response with success false is not retried, and
     * only the last error reaches nomErrorResponse.
     */
    public void fetchWithRetry(final int retries, final String url, final JSONObject data, final Integer method, final NomResponse nomResponse, final NomErrorResponse nomErrorResponse) {
        fetch(url, data, method, nomResponse, new NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (retries > 0) {
                    fetchWithRetry(retries - 1, url, data, method, nomResponse, nomErrorResponse);
                }
                else {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(error);
                    }
                }
            }
        });
    }
}
