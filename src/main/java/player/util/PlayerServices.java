/*
 * Lazily builds and holds process-wide ExoPlayer services: an HTTP data source factory, a
 * cache-reading factory, a database provider, the download manager and a notification helper. Each
 * getter is synchronized on the class, creates its object on the first call, then returns the same
 * instance, ignoring any Context passed later. The download manager and the cache factory are both
 * built on getHttpFactory and take their cache from DownloadUtil.getDownloadCache, so calls in any
 * order yield one shared HTTP factory.
 */
package player.util;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.ext.cronet.CronetDataSource;
import com.google.android.exoplayer2.ext.cronet.CronetUtil;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;

import si.DownloadUtil;

public class PlayerServices {
    public static DatabaseProvider databaseProvider;
    public static DownloadManager downloadManager;
    /**
     * Null until getHttpFactory runs; every downloader and cache reader built here wraps this one
     * factory.
     */
    public static DataSource.Factory httpFactory;
    public static DataSource.Factory cacheFactory;
    public static DownloadNotificationHelper notificationChannel;

    /**
     * Reads from the cache and goes upstream on a miss; with no write sink factory, data fetched
     * upstream is not added to the cache, and after a cache error the cache is bypassed for that
     * request.
     */
    public static CacheDataSource.Factory buildCacheFactory(DataSource.Factory upstreamFactory,
            Cache cache) {
        return new CacheDataSource.Factory().setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    public static RenderersFactory buildDefaultFactory(Context context,
            boolean preferExtensionRenderer) {
        // isEnabled always returns true, so the mode here is PREFER or ON; OFF is never reached.
        int extensionRendererMode = isEnabled() ?
                (preferExtensionRenderer ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON) :
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        // The application context is used so the factory keeps no shorter-lived context alive.
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(extensionRendererMode);
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Creates the manager once, with a pool of 6 threads for downloading data; the synchronized
     * getters it calls reenter the same class lock.
     */
    public static synchronized void initDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(
                    context,
                    getDatabaseProvider(context),
                    DownloadUtil.getDownloadCache(context),
                    getHttpFactory(context),
                    Executors.newFixedThreadPool(6)
            );
            // Only one download runs at a time; the others wait in the queue.
            downloadManager.setMaxParallelDownloads(1);
        }
    }

    public static synchronized DataSource.Factory getCacheFactory(Context context) {
        if (cacheFactory == null) {
            // Switches to the application context before building, since the factory outlives the
            // caller.
            context = context.getApplicationContext();
            // DefaultDataSource serves local schemes such as file, asset and content itself and
            // passes http and https to the shared HTTP factory; the cache layer wraps both.
            cacheFactory = buildCacheFactory(
                    new DefaultDataSource.Factory(context, getHttpFactory(context)),
                    DownloadUtil.getDownloadCache(context));
        }
        return cacheFactory;
    }

    public static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        initDownloadManager(context);
        return downloadManager;
    }

    public static synchronized DownloadNotificationHelper getNotificationChannel(
            Context context) {
        if (notificationChannel == null) {
            // Notifications are posted on channel id "downChannel".
            notificationChannel = new DownloadNotificationHelper(context, "downChannel");
        }
        return notificationChannel;
    }

    public static synchronized DataSource.Factory getHttpFactory(Context context) {
        if (httpFactory == null) {
            // buildCronetEngine returns null when no Cronet provider is available on the device,
            // which leads to the fallback below.
            CronetEngine cronetEngine = CronetUtil.buildCronetEngine(context.getApplicationContext(), "Example2.0Player", true);
            if (cronetEngine != null) {
                // Cronet callbacks run on one dedicated thread.
                httpFactory = new CronetDataSource.Factory(cronetEngine, Executors.newSingleThreadExecutor());
            }
            if (httpFactory == null) {
                // The fallback installs a process-wide default cookie store that accepts cookies
                // only from the server that sent them, then uses the platform HTTP stack.
                CookieManager cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                CookieHandler.setDefault(cookieManager);
                httpFactory = new DefaultHttpDataSource.Factory();
            }
        }
        return httpFactory;
    }
}
