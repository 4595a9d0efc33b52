// Part of the backend stand-in: points the app, running under Robolectric, at StandInServer the
// way a person would, through the app's own NomServer setting, after clearing what an earlier
// run in the same JVM left in the app's process-wide state.
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.telsatia.nom.NomApplication;
import com.telsatia.service.NomApi;
import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomWebSocket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AppHost {

    public static StandInServer useStandIn(NomApplication app) throws Exception {
        StandInServer server = StandInServer.running();
        // A socket handed back here is disconnected, so an earlier run's connection stays out of
        // this one.
        NomWebSocket socket = NomWebSocket.resetPrimaryWebSocket();
        if (socket != null) {
            socket.disconnect();
        }
        // The cookies go too: an earlier run's cookie names a session this server no longer knows.
        NomDataStore.resetDataStore();
        if (NomApi.getCookieManager() != null) {
            NomApi.getCookieManager().getCookieStore().removeAll();
        }
        // The image loader delivers on the main looper, and a delivery an earlier run left queued
        // there went with that run's looper and would hold back every image after it: the next
        // call makes a new loader.
        Field imageLoader = NomApi.class.getDeclaredField("imageLoaderInstance");
        imageLoader.setAccessible(true);
        imageLoader.set(null, null);
        // The file provider keeps the roots it read, and each run has a cache folder of its own.
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
        // This comes after every reset; commit() finishes the write before loadServerSetting()
        // reads it.
        app.getSharedPreferences("NomAppConfig", Context.MODE_PRIVATE).edit()
                .putString("NomServer", "localhost").commit();
        app.loadServerSetting();
        return server;
    }

    /**
     * Runs the main looper, where the app hears from the network, until the condition holds.
     */
    public static void await(BooleanSupplier condition) {
        // Thirty seconds of wall time, so a condition that never holds fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // The looper's clock moves on with real time, so delayed work comes due too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep gives network threads time to answer between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
