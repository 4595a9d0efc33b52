/*
 * Checks that a cookie persisted from NomApi's cookie store comes back with all its attributes
 * once the request queue is rebuilt. The test sets the application context, builds the queue, adds
 * an HttpOnly session cookie for one URI and persists the store. It then stops and clears the
 * static queue field by reflection, so the next getRequestQueue call builds a new queue, and reads
 * the store afterwards.
 */
package com.telsatia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CookieStoreTest {

    @Test
    public void cookiesSurvivePersistAndReload() throws Exception {
        NomApi.initApplicationContext(RuntimeEnvironment.getApplication());
        NomApi.getRequestQueue();
        HttpCookie cookie = new HttpCookie("sid", "abc123");
        cookie.setPath("/");
        cookie.setDomain("localhost.dev-server.example");
        cookie.setHttpOnly(true);
        cookie.setMaxAge(3600);
        URI uri = new URI("https://localhost.dev-server.example:8443/api/v2/session/check");
        NomApi.getCookieManager().getCookieStore().add(uri, cookie);
        assertTrue(NomApi.persistCookieStore());

        // A new process starts with no queue: the next one loads the saved cookies.
        Field queue = NomApi.class.getDeclaredField("requestQueueInstance");
        queue.setAccessible(true);
        ((com.android.volley.RequestQueue) queue.get(null)).stop();
        queue.set(null, null);
        NomApi.getRequestQueue();

        List<HttpCookie> cookies = NomApi.getCookieManager().getCookieStore().getCookies();
        assertEquals(1, cookies.size());
        HttpCookie loaded = cookies.get(0);
        assertEquals("sid", loaded.getName());
        assertEquals("abc123", loaded.getValue());
        assertEquals("/", loaded.getPath());
        assertEquals("localhost.dev-server.example", loaded.getDomain());
        assertTrue(loaded.isHttpOnly());
        // The HttpCookie constructor sets version 1, so the reloaded cookie must keep that version
        // too.
        assertEquals(1, loaded.getVersion());
    }
}
