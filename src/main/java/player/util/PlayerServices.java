package player.util;

import android.content.Context;

import i7.a4_2;
import i7.n_2;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;

import si.DownloadUtil;

import t8.s_2;

import u9.g_2;

import v9.o_2;
import v9.w_2;
import v9.x_2;

/**
 * Process-wide lazy singletons; each getter is static synchronized, so all of them share one class
 * lock and build each instance at most once.
 */
public class PlayerServices {
    public static n7.b_2 databaseProvider;
    public static s_2 downloadManager;
    public static o_2.a_2 httpFactory;
    public static o_2.a_2 cacheFactory;
    public static g_2 notificationChannel;

    /**
     * Wraps the upstream factory with the given cache, so reads go through the download cache
     * before the network.
     */
    public static w9.c_2.c_3 buildCacheFactory(o_2.a_2 upstreamFactory,
            w9.a_2 cache) {
        return new w9.c_2.c_3().i(cache).l(upstreamFactory).j(null).k(2);
    }

    public static a4_2 buildDefaultFactory(Context context, boolean isRandomSeek) {
        // isEnabled always returns true, so the mode here is 2 for random seek and otherwise 1; 0
        // is never reached.
        int cacheMode = isEnabled() ?
                (isRandomSeek ? 2 : 1) :
                0;
        return new n_2(context.getApplicationContext()).j(cacheMode);
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Builds the manager only once and reuses the shared database provider, download cache and
     * HTTP factory, with a fixed pool of 6 threads.
     */
    public static synchronized void initDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new s_2(
                    context,
                    getDatabaseProvider(context),
                    DownloadUtil.getDownloadCache(context),
                    getHttpFactory(context),
                    Executors.newFixedThreadPool(6)
            );
            downloadManager.y(1);
        }
    }

    /**
     * The cache layer sits on top of getHttpFactory, so both share one HTTP stack.
     */
    public static synchronized o_2.a_2 getCacheFactory(Context context) {
        if (cacheFactory == null) {
            // Only the application context is kept, so this long-lived static does not hold a
            // shorter-lived context.
            context = context.getApplicationContext();
            cacheFactory = buildCacheFactory(
                    new w_2.a_2(context, getHttpFactory(context)),
                    DownloadUtil.getDownloadCache(context));
        }
        return cacheFactory;
    }

    public static synchronized n7.b_2 getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new n7.c_2(context);
        }
        return databaseProvider;
    }

    public static synchronized s_2 getDownloadManager(Context context) {
        initDownloadManager(context);
        return downloadManager;
    }

    public static synchronized g_2 getNotificationChannel(
            Context context) {
        if (notificationChannel == null) {
            notificationChannel = new g_2(context, "downChannel");
        }
        return notificationChannel;
    }

    /**
     * Prefers Cronet; if no engine is returned, falls back to the default HTTP factory.
     */
    public static synchronized o_2.a_2 getHttpFactory(Context context) {
        if (httpFactory == null) {
            CronetEngine cronetEngine = r7.c_2.b(context.getApplicationContext(), "Example2.0Player", true);
            if (cronetEngine != null) {
                httpFactory = new r7.b_2.b_3(cronetEngine, Executors.newSingleThreadExecutor());
            }
            // Reached only when Cronet is unavailable.
            if (httpFactory == null) {
                CookieManager cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                // Replaces the JVM-wide default cookie handler, which affects every
                // HttpURLConnection in the process, not just this factory.
                CookieHandler.setDefault(cookieManager);
                httpFactory = new x_2.b_2();
            }
        }
        return httpFactory;
    }
}
